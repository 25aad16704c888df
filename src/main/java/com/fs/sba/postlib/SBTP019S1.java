/*
 * Settles paytype '60' credit-note (CN) and debit-note (DN) documents against customer cash, and
 * writes the resulting payment, ledger and overdue-interest rows. Callers run initial first, which
 * fixes PS, the SBTP019S2 helper, G_Effdate and G_Postintonly, and then mainpost_CashBalance. That
 * method makes two passes. Open mcq rows drive CN settlement, and open jcdm rows are then paid
 * from each account's mcbl cash balance. Each settled jcdd line is staged in a temporary tjcdd
 * table and turned into a JCBL row, while the keep_JRPD and keep_JRCQ fields carry the current
 * payment reference from sbtp019_1_Gen_JRPD_JRCQ to sbtp019_1_Gen_JRPM_JCQ.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JOIContent;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.JRPDContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.TCBRContent;
import com.fs.dev.smart.db.TCBSContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.JCBLCreditBalanceLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Types;
import java.util.HashMap;

/**
 * The fields below change while a run walks through documents: the cached cash-balance key, the
 * running JCBL sequence and the current payment reference. Two runs interleaved on one instance
 * would therefore mix that state.
 */
public class SBTP019S1 extends SBAPostUnit {

	/**
	 * Both libraries are first built without a global bean; initial replaces them with instances
	 * built from getGlobal() before any posting work uses them.
	 */
	private AccountLibrary       alib    = new AccountLibrary();
	private JCBLCreditBalanceLibrary jcblib = new JCBLCreditBalanceLibrary();
	/**
	 * Shared generator for every new reference number made here: the JOI and DN references in the
	 * overdue step and the RV/PV payment references.
	 */
	private GenerateRefer  grefer = GenerateRefer.getInstance();

	/**
	 * Stays null until initial runs. sbtp019_1_create_JCBL_cashbal calls it in non-repost mode to
	 * update mcbl, so posting before initial ends in a NullPointerException.
	 */
	private SBTP019S2 sbtp019_2   = null;
	
	private BigDecimal  G_zero = BigDecimal.ZERO;	
	
	/**
	 * Scratch buffer that every dumpLog message is built in before it is written; its value has no
	 * meaning between calls.
	 */
	private String G_msg = "";

	/**
	 * Key (custacct, custcode, account, xchgmkt) of the account whose mcbl balance is currently
	 * held in mainpost_CashBalance's l_cashbalance. While consecutive documents share this key,
	 * they draw down one running balance instead of rereading mcbl.
	 */
	private String temp_custacct = "";
	private String temp_custcode  = "";
	private String temp_account   = "";
	private String temp_xchgmkt   = "";
	
	/**
	 * Effective date taken from the "effdate" property by prepareTCC2. When set, a DN line whose
	 * due date lies after PS.KNDATE is posted with this date instead of the run's posting date, in
	 * JCBL, JRPM and JCQ alike.
	 */
	private Date G_Effdate = null;
	/**
	 * Current payment reference, reused across calls. sbtp019_1_Gen_JRPD_JRCQ starts a new
	 * reference only when the cdrefer changes, and sbtp019_1_Gen_JRPM_JCQ reads the header keys
	 * back from here and from keep_JRCQ.
	 */
	private JRPDContent keep_JRPD = new JRPDContent();		
	private JRCQContent keep_JRCQ = new JRCQContent();
	/**
	 * Running JCBL sequence for a normal (non-repost) run. mainpost_CashBalance seeds it from
	 * sbtp019_1_genjcblseqno, and each inserted JCBL takes the current value and then adds
	 * ONE_THOUSAND.
	 */
	private BigDecimal Gr_jcbl_seqno = BigDecimal.ZERO;	
	  
	/**
	 * Posting mode copied from the "postintonly" property. "2" switches the CN and DN selections
	 * to transtype1 '8' / transtype2 '0' rows; any other value uses the cash-account filters.
	 */
	private String G_Postintonly  = "0";
	
	/**
	 * Both are captured once, when the object is built. Every JCQ written by this instance gets
	 * this edit date and time, and the step log lines print this same date.
	 */
	private String G_current = (String.valueOf(BeanUtility.getCurrentDate()));
	private Time   G_time    = BeanUtility.getCurrentTime();

	/**
	 * Builds the unit with no global bean; setGlobalBean receives null here.
	 */
	public SBTP019S1() {
		this(null);
	}

	/**
	 * Registers the unit under the name "SBTP019S1" and attaches the given global bean, which the
	 * init(getGlobal()) calls on every content object later rely on.
	 */
	public SBTP019S1(GlobalBean global) {
		super("SBTP019S1");
		setGlobalBean(global);
	}

	/**
	 * Runs the stored procedure p_caloverdue for one DN document and its payment reference, then
	 * returns every row of the p_overdue temporary table. sbtp019_1_GenCB_overdue reads each row
	 * as type, from-date, to-date, rate, interest amount, day count and error code, then closes
	 * the result set and drops the table.
	 */
	private ResultSet C_ExpOverDue(Connection conn, 
                                   String _custacct,
	                               String _custcode,
	                               String _cdreftype,
	                               Date   _cdrefdate,
	                               String _cdrefno,
	                               Date   _rprefdate,
	                               String _rprefno,
	                               String _transtype1,
	                               String _transtype2,
	                               Date   _duedate,
	                               Date   _effdate,
	                               BigDecimal _amt,
	                               BigDecimal _remainamt) throws Exception {
			//------------------------------------------------------
			//-- Call procedure to find date/amount array by month
			//------------------------------------------------------
			CallableStatement cstmt = conn.prepareCall("{ call p_caloverdue(?,?,?,?,?,?,?,?,?,?,?,?,?) }");
			// The thirteen placeholders are bound by position, so this order must match the
			// procedure's parameter list exactly; swapping two setters of the same type would pass
			// values silently to the wrong argument.
			cstmt.setString (1, _custacct);
			cstmt.setString (2, _custcode);
			cstmt.setString (3, _cdreftype);
			cstmt.setDate   (4, _cdrefdate);
			cstmt.setString (5, _cdrefno);
			cstmt.setDate   (6, _rprefdate);
			cstmt.setString (7, _rprefno);
			cstmt.setString (8, _transtype1);
			cstmt.setString (9, _transtype2);
			cstmt.setDate   (10, _duedate);
			cstmt.setDate   (11, _effdate);
			cstmt.setBigDecimal (12, _amt);
			cstmt.setBigDecimal (13, _remainamt);
			
			// Each argument is traced under its parameter position, so a log can be matched
			// against the procedure signature when its results look wrong.
			Trace.info("1 ==" + _custacct);
			Trace.info("2 ==" + _custcode);
			Trace.info("3 ==" + _cdreftype);
			Trace.info("4 ==" + _cdrefdate);
			Trace.info("5 ==" + _cdrefno);
			Trace.info("6 ==" + _rprefdate);
			Trace.info("7 ==" + _rprefno);
			Trace.info("8 ==" + _transtype1);
			Trace.info("9 ==" + _transtype2);
			Trace.info("10 =="+ _duedate);
			Trace.info("11 =="+ _effdate);
			Trace.info("12 =="+ _amt);
			Trace.info("13 =="+ _remainamt); 
			
	        KnSQL knsql = new KnSQL(this);
	        // The table is created empty just before the call runs, so whatever the later select
	        // returns can only have come from the procedure run; its columns match the order in
	        // which sbtp019_1_GenCB_overdue reads them.
	        TemporaryTable t = createTemporaryTable("p_overdue");
	        t.addSchema("inttype", Types.CHAR, 2);
	        t.addSchema("fdate", Types.DATE);
	        t.addSchema("tdate", Types.DATE);
	        t.addSchema("intrate", Types.DECIMAL, 16, 6);
	        t.addSchema("intamt", Types.DECIMAL, 20, 6);
	        t.addSchema("diffday", Types.INTEGER);
	        t.addSchema("errorcode", Types.INTEGER);
	        // create returns the table name actually made on this connection, and the select below
	        // must use that returned name rather than the literal "p_overdue".
	        String p_overdue =t.create(conn);
	 
	        // The statement runs and is closed before the select; the result set returned below is
	        // still open, and the caller owns closing it.
	        cstmt.execute();
	        cstmt.close();
	            
	        knsql.clear();
	        knsql.append("select * from " + p_overdue + " ");
	        
	        return knsql.executeQuery(conn);
	}

	/**
	 * Returns every jcdd line of one cdrefer, ordered by subtype, reftype, refdate and refno. Both
	 * settlement passes consume the lines in this order, so a partial amount is spread over lower
	 * subtypes first.
	 */
	private ResultSet C_SelJCDD1(Connection conn, 
                                 String _cdreftype,
	                             Date   _cdrefdate,
	                             String _cdrefno) throws Exception {
		KnSQL knsql = new KnSQL(this);
		
		knsql.append("select * ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.append(" order by s_subtype,s_reftype,s_refdate,s_refno ");

		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno", _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);

		return knsql.executeQuery(conn);
    }

	/**
	 * Selects the open DN documents for the second pass. An account filter is added only when the
	 * "account" property is set, and a due-date cutoff only when "duedate" is set; a null property
	 * therefore widens the selection.
	 */
	private ResultSet C_SelJCDM1(Connection conn) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from jcdm ");
        knsql.append(" where s_cdreftype   = 'DN' ");
        if (getAccount() != null) {
            knsql.append(" and s_account = ?s_account ");
            knsql.setParameter("s_account", getAccount());
        }         
        // Outside mode "2" only transtype2 below 'I' or transtype1 '9', '5' or 'L' qualify,
        // restricted to non-'5' customer types with an ALLCASH account; when PS.USEINDEXFUTURES is
        // "1", FUTURES accounts of any customer type are also accepted.
        if (!fsutil.eq(G_Postintonly,"2")) {
            knsql.append(" and (s_transtype2 < 'I' or s_transtype1 in ('9', '5', 'L')) ");
            if (fsutil.eq(PS.USEINDEXFUTURES, "1")) {
                knsql.append(" and ((s_custtype <> '5' and " +
                     getDBPrefix() + "fn_is_custacct('ALLCASH',s_custacct) = '1') or ");
                knsql.append("      (" + getDBPrefix() + "fn_is_custacct('FUTURES',s_custacct) = '1')) ");
            }
            else {
                knsql.append(" and s_custtype <> '5' ");
                knsql.append(" and " + getDBPrefix() + "fn_is_custacct('ALLCASH',s_custacct) = '1' ");
            }
        }
        else {
            knsql.append(" and s_transtype1  = '8' ");
            knsql.append(" and s_transtype2  = '0' ");
        }
        // Only documents already due by the "duedate" property are taken; without the property
        // every due date qualifies.
        if (getDuedate() != null) {
            knsql.append(" and s_duedate    <= ?s_duedate ");
            knsql.setParameter("s_duedate", getDuedate());
        }
        // Documents whose remainamt has reached zero drop out here, and Ex_UpdJCDM writes the
        // reduced remainamt back, so a DN fully settled in one run is not selected again in the
        // next.
        knsql.append(" and s_remainamt > 0 ");
        knsql.append(" and s_paytype   = '60' ");        
        // The first four sort keys are the same four fields as the cached cash-balance key, so all
        // documents of one account arrive together and share one mcbl read and one running
        // balance.
        knsql.append(" order by s_custacct,s_custcode,s_account,s_xchgmkt,s_duedate,s_cdrefdate,s_transtype2,s_cdrefno ");
        return knsql.executeQuery(conn);
    }

	/**
	 * Looks up the jcdm header for a cdrefer. The CN pass uses only the first row and aborts when
	 * there is none.
	 */
	private ResultSet C_SelJCDM2(Connection conn, 
                                 String _cdreftype,
                                 Date   _cdrefdate,
                                 String _cdrefno) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from jcdm ");
        knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
        knsql.append("   and s_cdreftype = ?s_cdreftype ");
        knsql.append("   and s_cdrefno   = ?s_cdrefno ");
        knsql.setParameter("s_cdrefdate", _cdrefdate);
        knsql.setParameter("s_cdreftype", _cdreftype);
        knsql.setParameter("s_cdrefno", _cdrefno);
        return knsql.executeQuery(conn);
    }

	/**
	 * Sums s_payamt over the jrpd lines of one payment reference for one referenced item. With no
	 * matching rows, SQL sum yields NULL, so the method returns null rather than zero, and
	 * sbtp019_1_getDN_payamt skips such a null.
	 */
	private BigDecimal C_SelJRPD1(Connection conn,
                                  String _rpreftype,
	                              Date   _rprefdate,
	                              String _rprefno,
	                              String _reftype,
	                              Date   _refdate,
	                              String _refno,
	                              int    _seqno) throws Exception {

	    BigDecimal result = BigDecimal.ZERO;
	    
	    KnSQL knsql = new KnSQL(this);
        knsql.append("select sum(s_payamt) sumpayamt ");
        knsql.append("  from jrpd ");
        knsql.append(" where s_rprefdate = ?s_rprefdate ");
        knsql.append("   and s_rpreftype = ?s_rpreftype ");
        knsql.append("   and s_rprefno   = ?s_rprefno ");		
		knsql.append("   and s_refdate   = ?s_refdate ");
		knsql.append("   and s_reftype   = ?s_reftype ");
		knsql.append("   and s_refno     = ?s_refno ");
		knsql.append("   and s_seqno     = ?s_seqno ");
        knsql.setParameter("s_rprefdate", _rprefdate);
        knsql.setParameter("s_rpreftype", _rpreftype);
        knsql.setParameter("s_rprefno", _rprefno);
		knsql.setParameter("s_reftype", _reftype);
        knsql.setParameter("s_refdate", _refdate);
        knsql.setParameter("s_refno", _refno);
        knsql.setParameter("s_seqno", _seqno);
        ResultSet rs = knsql.executeQuery(conn);
        if (rs!=null && rs.next()) {
            result = rs.getBigDecimal("sumpayamt");
        }
        rs.close();     
		return result;
	}

	/**
	 * Lists the payment references (rpreftype, rprefdate, rprefno) recorded in jrpm against one
	 * cdrefer; sbtp019_1_getDN_payamt sums jrpd across all of them.
	 */
	private ResultSet C_SelJRPM1(Connection conn, 
                                 String _cdreftype,
                                 Date   _cdrefdate,
                                 String _cdrefno) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_rpreftype,s_rprefdate,s_rprefno ");
        knsql.append("  from jrpm ");
        knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
        knsql.append("   and s_cdreftype = ?s_cdreftype ");
        knsql.append("   and s_cdrefno   = ?s_cdrefno ");
        knsql.setParameter("s_cdrefdate", _cdrefdate);
        knsql.setParameter("s_cdreftype", _cdreftype);
        knsql.setParameter("s_cdrefno", _cdrefno);
		return knsql.executeQuery(conn);
    }

	/**
	 * Returns the account's s_cashbalance from mcbl, or zero when the account has no row. A row
	 * whose column is NULL yields null, which the later comparisons in mainpost_CashBalance
	 * receive as is.
	 */
	private BigDecimal C_SelMCBL(Connection conn, 
                                 String _custacct,
                                 String _custcode,
                                 String _account,
                                 String _xchgmkt) throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_cashbalance ");
        knsql.append("  from mcbl ");		
        knsql.append(" where s_custacct = ?s_custacct ");
        knsql.append("   and s_custcode = ?s_custcode ");
        knsql.append("   and s_account  = ?s_account ");
        knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
        knsql.setParameter("s_custacct", _custacct);
        knsql.setParameter("s_custcode", _custcode);
        knsql.setParameter("s_account", _account);
        knsql.setParameter("s_xchgmkt", _xchgmkt);
        ResultSet rs = knsql.executeQuery(conn);
        if (rs!=null && rs.next()) {
            result = rs.getBigDecimal("s_cashbalance");
        }
        rs.close();
        return result;
    }

	/**
	 * Selects the CN mcq rows that drive the first pass. The account filter and the mode-"2"
	 * versus cash-account filters follow the same rules as C_SelJCDM1, except that outside mode
	 * "2" transtype2 below 'I' is only accepted together with transtype1 '1'.
	 */
	private ResultSet C_SelMCQ1(Connection conn, Date _pdate) throws Exception {		
        KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
        knsql.append("  from mcq ");
        knsql.append(" where s_cdreftype   = 'CN' ");
        if (getAccount() != null) {        	
        	knsql.append(" and s_account = ?s_account ");
        	knsql.setParameter("s_account", getAccount());        	
		}         
		if (!fsutil.eq(G_Postintonly,"2")) {
			knsql.append("   and ((s_transtype1 = '1' and s_transtype2 < 'I') or s_transtype1 in ('9','5','L')) ");	        
	        if (fsutil.eq(PS.USEINDEXFUTURES, "1")) {
	            knsql.append(" and ((s_custtype <> '5' and " +
	               getDBPrefix() + "fn_is_custacct('ALLCASH',s_custacct) = '1') or ");
	            knsql.append("      (" + getDBPrefix() + "fn_is_custacct('FUTURES',s_custacct) = '1')) ");
	        }
	        else {
	            knsql.append(" and s_custtype <> '5' ");
                knsql.append(" and " + getDBPrefix() + "fn_is_custacct('ALLCASH',s_custacct) = '1' ");
	        }
		}
		else {
		    knsql.append("   and s_transtype1 = '8' ");
            knsql.append("   and s_transtype2 = '0' ");
		}
		// Status '0' with no printdate marks an unprocessed row. Ex_UpdMCQ sets status '3' and a
		// printdate, so a row handled once is not selected on a later run.
		knsql.append("   and s_status    = '0' ");
		knsql.append("   and s_paytype   = '60' ");
		knsql.append("   and s_printdate is null ");
		// Only rows settled on or before the posting date are taken; in interest-only mode this is
		// the interest due date that mainpost_CashBalance computed.
		knsql.append("   and s_settledate <= ?s_settledate ");

		knsql.append(" order by s_custacct,s_custcode,s_account,s_transtype1,s_cdrefdate,s_transtype2,s_cdrefno ");

		knsql.setParameter("s_settledate", _pdate);

		return knsql.executeQuery(conn);
    }

	/**
	 * Sums b.s_payamt from jcm for one referenced item, counting only jcm rows whose cdrefer and
	 * cdseqno join to an mcq row with paytype '60'. Like the other sum queries, no match yields
	 * null, which sbtp019_1_getCN_payamt turns into zero.
	 */
	private BigDecimal C_SelMCQ3(Connection conn,
                                 String _cdreftype,
                                 Date   _cdrefdate,
                                 String _cdrefno,
                                 int    _cdseqno,
                                 String _reftype,
                                 Date   _refdate,
                                 String _refno,
                                 int    _seqno) throws Exception {

        BigDecimal result = BigDecimal.ZERO;
        
        KnSQL knsql = new KnSQL(this);
        knsql.append("select sum(b.s_payamt) sumpayamt ");
        knsql.append("  from mcq a,jcm b ");
        knsql.append(" where a.s_cdreftype = ?s_cdreftype ");
        knsql.append("   and a.s_cdrefdate = ?s_cdrefdate ");
        knsql.append("   and a.s_cdrefno   = ?s_cdrefno ");
        knsql.append("   and a.s_cdseqno   = ?s_cdseqno ");
        knsql.append("   and a.s_paytype   = '60' ");
        knsql.append("   and b.s_reftype   = ?s_reftype ");
        knsql.append("   and b.s_refdate   = ?s_refdate ");
        knsql.append("   and b.s_refno     = ?s_refno ");
        knsql.append("   and b.s_seqno     = ?s_seqno ");
        knsql.append("   and a.s_cdreftype = b.s_cdreftype ");
        knsql.append("   and a.s_cdrefdate = b.s_cdrefdate ");
        knsql.append("   and a.s_cdrefno   = b.s_cdrefno ");
        knsql.append("   and a.s_cdseqno   = b.s_cdseqno ");
        knsql.setParameter("s_cdreftype", _cdreftype);
        knsql.setParameter("s_cdrefdate", _cdrefdate);
        knsql.setParameter("s_cdrefno", _cdrefno);
        knsql.setParameter("s_cdseqno", _cdseqno);
        knsql.setParameter("s_reftype", _reftype);
        knsql.setParameter("s_refdate", _refdate);
        knsql.setParameter("s_refno", _refno);
        knsql.setParameter("s_seqno", _seqno);
        ResultSet rs = knsql.executeQuery(conn);
        if (rs!=null && rs.next()) {
            result = rs.getBigDecimal("sumpayamt");
        }
        rs.close();
        
        return result;
	}

	/**
	 * Reads the tcbs setup row for a reftype, transtype pair and subtype; find_CB_gendate uses
	 * only the first row.
	 */
	private ResultSet C_SelTCBS(Connection conn,
                                String _cbreftype,
                                String _transtype1,
                                String _transtype2,
                                String _subtype) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from tcbs ");
		knsql.append(" where s_cbreftype   = ?s_cbreftype ");
		knsql.append("   and s_transtype1  = ?s_transtype1 ");
		knsql.append("   and s_transtype2  = ?s_transtype2 ");
		knsql.append("   and s_subtype     = ?s_subtype ");
		knsql.setParameter("s_cbreftype", _cbreftype);
		knsql.setParameter("s_transtype1", _transtype1);
		knsql.setParameter("s_transtype2", _transtype2);
		knsql.setParameter("s_subtype", _subtype);
		return knsql.executeQuery(conn);
    }

	/**
	 * Returns all staged lines in tjcdd, in the same subtype/reftype/refdate/refno order as
	 * C_SelJCDD1, for conversion into JCBL rows.
	 */
	private ResultSet C_SelTJCDD1(Connection conn) throws Exception {
		String tjcdd = getTableName(conn, "tjcdd");
    	
		KnSQL knsql = new KnSQL(this);
		
		knsql.append("select * ");		
		knsql.append("  from " + tjcdd + " ");
		knsql.append(" order by s_subtype,s_reftype,s_refdate,s_refno ");

		return knsql.executeQuery(conn);
    }

	/**
	 * Finds an already staged tjcdd line for the same cdrefer and the same referenced item.
	 * sbtp019_1_insertTJCDD uses the first hit to decide between merging and inserting.
	 */
	private ResultSet C_SelTJCDD2(Connection conn, 
                                  String _cdreftype,
	                              Date   _cdrefdate,
	                              String _cdrefno,
	                              String _reftype,
	                              Date   _refdate,
	                              String _refno) throws Exception {
		String tjcdd = getTableName(conn, "tjcdd");
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_cdseqno,s_subtype,s_amt ");
        knsql.append("  from " + tjcdd + " ");
        knsql.append(" where s_cdreftype = ?s_cdreftype ");
        knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
        knsql.append("   and s_cdrefno   = ?s_cdrefno ");
        knsql.append("   and s_reftype   = ?s_reftype ");
        knsql.append("   and s_refdate   = ?s_refdate ");
        knsql.append("   and s_refno     = ?s_refno ");
        knsql.setParameter("s_cdreftype", _cdreftype);
        knsql.setParameter("s_cdrefdate", _cdrefdate);
        knsql.setParameter("s_cdrefno", _cdrefno);
        knsql.setParameter("s_reftype", _reftype);
        knsql.setParameter("s_refdate", _refdate);
        knsql.setParameter("s_refno", _refno);
        return knsql.executeQuery(conn);
    }

	/**
	 * Creates the empty tjcdd work table with jcdd's columns and adds an index. It must run before
	 * any staging call, and mainpost_CashBalance drops the table at the end of the run.
	 */
	private void createTempJCDD(Connection conn) throws Exception {
		boolean informix = KN0001.isINFORMIX(conn);
		String tjcdd = getTableName(conn, "tjcdd");

		// create temp jcdd
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		// The two SQL dialects put the target table in different places: "select ... into table
		// from" elsewhere, and a trailing "into temp ... with no log" on Informix.
		if (!informix)
			knsql.append("into " + tjcdd + " ");
		knsql.append("  from jcdd ");
		// The condition is never true, so only the column structure of jcdd is copied and the new
		// table starts with no rows.
		knsql.append(" where 1<>1 ");
		if (informix)
			knsql.append(" into temp " + tjcdd + " with no log");
		knsql.executeUpdate(conn);
		
		// create index
		knsql.clear();
		// The indexed columns are the six keys that C_SelTJCDD2 filters on; it runs once for every
		// line staged.
		knsql.append("create index idx1_tjcdd on " + tjcdd + "(s_cdrefno,s_refno,s_cdreftype,s_reftype,s_cdrefdate,s_refdate) ");
		knsql.executeUpdate(conn);
	}

	/**
	 * Clears tjcdd between the CN and DN passes, so the DN pass's JCBL step does not post the CN
	 * lines a second time.
	 */
	private void deleteTJCDD(Connection conn) throws Exception {
		String tjcdd = getTableName(conn, "tjcdd");
		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from " + tjcdd + " ");
		knsql.executeUpdate(conn);
	}

	/**
	 * Copies every column of the given jcdd line into tjcdd unchanged, including the amt and
	 * remainamt values set by the caller; the staged amt is what later becomes the JCBL amount.
	 */
	private void Ex_InsTJCDD1(Connection conn, JCDDContent Lr_JCDD) throws Exception {
		String tjcdd = getTableName(conn, "tjcdd");
		KnSQL knsql = new KnSQL(this);

		knsql.append("insert into " + tjcdd + " ( ");
		knsql.append("   s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_subtype,s_transtype1,s_transtype2, ");
		knsql.append("   s_custtype,s_custacct,s_custcode,s_account,s_reftype,s_refdate,s_refno, ");
		knsql.append("   s_seqno,s_sharecode,s_duedate,s_unit,s_price,s_amt,s_taxamt,s_remainamt,s_dueremainamt, ");
		knsql.append("   s_chqpassremainamt,s_editdate,s_edittime,s_xchgmkt,s_trxbranch,s_trxmktid,s_trxsettleid, ");
		knsql.append("   s_trxteamid,s_buyamt,s_sellamt,s_costamt,s_intamt,s_instflag,s_instdate) ");
		knsql.append("values (");
		knsql.append("   ?s_cdreftype,?s_cdrefdate,?s_cdrefno,?s_cdseqno,?s_subtype,?s_transtype1,?s_transtype2, ");
		knsql.append("   ?s_custtype,?s_custacct,?s_custcode,?s_account,?s_reftype,?s_refdate,?s_refno, ");
		knsql.append("   ?s_seqno,?s_sharecode,?s_duedate,?s_unit,?s_price,?s_amt,?s_taxamt,?s_remainamt,?s_dueremainamt, ");
		knsql.append("   ?s_chqpassremainamt,?s_editdate,?s_edittime,?s_xchgmkt,?s_trxbranch,?s_trxmktid,?s_trxsettleid, ");
		knsql.append("   ?s_trxteamid,?s_buyamt,?s_sellamt,?s_costamt,?s_intamt,?s_instflag,?s_instdate) ");

		knsql.setParameter("s_cdreftype", Lr_JCDD.getCdreftype());
		knsql.setParameter("s_cdrefdate", Lr_JCDD.getCdrefdate());
		knsql.setParameter("s_cdrefno", Lr_JCDD.getCdrefno());
		knsql.setParameter("s_cdseqno", Lr_JCDD.getCdseqno());
		knsql.setParameter("s_subtype", Lr_JCDD.getSubtype());
		knsql.setParameter("s_transtype1", Lr_JCDD.getTranstype1());
		knsql.setParameter("s_transtype2", Lr_JCDD.getTranstype2());		
		knsql.setParameter("s_custtype", Lr_JCDD.getCusttype());
		knsql.setParameter("s_custacct", Lr_JCDD.getCustacct());
		knsql.setParameter("s_custcode", Lr_JCDD.getCustcode());
		knsql.setParameter("s_account", Lr_JCDD.getAccount());
		knsql.setParameter("s_reftype", Lr_JCDD.getReftype());
		knsql.setParameter("s_refdate", Lr_JCDD.getRefdate());
		knsql.setParameter("s_refno", Lr_JCDD.getRefno());

		knsql.setParameter("s_seqno", Lr_JCDD.getSeqno());
		knsql.setParameter("s_sharecode", Lr_JCDD.getSharecode());
		knsql.setParameter("s_duedate", Lr_JCDD.getDuedate());
		knsql.setParameter("s_unit", Lr_JCDD.getUnit());
		knsql.setParameter("s_price", Lr_JCDD.getPrice());
		knsql.setParameter("s_amt", Lr_JCDD.getAmt());
		knsql.setParameter("s_taxamt", Lr_JCDD.getTaxamt());
		knsql.setParameter("s_remainamt", Lr_JCDD.getRemainamt());

		knsql.setParameter("s_dueremainamt", Lr_JCDD.getDueremainamt());
		knsql.setParameter("s_chqpassremainamt", Lr_JCDD.getChqpassremainamt());
		knsql.setParameter("s_editdate", Lr_JCDD.getEditdate());
		knsql.setParameter("s_edittime", Lr_JCDD.getEdittime());
		knsql.setParameter("s_xchgmkt", Lr_JCDD.getXchgmkt());
		knsql.setParameter("s_trxbranch", Lr_JCDD.getTrxbranch());
		knsql.setParameter("s_trxmktid", Lr_JCDD.getTrxmktid());
		knsql.setParameter("s_trxsettleid", Lr_JCDD.getTrxsettleid());

		knsql.setParameter("s_trxteamid", Lr_JCDD.getTrxteamid());
		knsql.setParameter("s_buyamt", Lr_JCDD.getBuyamt());
		knsql.setParameter("s_sellamt", Lr_JCDD.getSellamt());
		knsql.setParameter("s_costamt", Lr_JCDD.getCostamt());
		knsql.setParameter("s_intamt", Lr_JCDD.getIntamt());
		knsql.setParameter("s_instflag", Lr_JCDD.getInstflag());
		knsql.setParameter("s_instdate", Lr_JCDD.getInstdate());

		knsql.executeUpdate(conn);
	}

	/**
	 * Writes the new remainamt of a single jcdd line, addressed by its cdrefer plus cdseqno. Both
	 * passes call it for every line they reach, even when nothing was settled on that line.
	 */
	private void Ex_UpdJCDD(Connection conn,
                            BigDecimal _remainamt,
	                        String     _cdreftype,
	                        Date       _cdrefdate,
	                        String     _cdrefno,
	                        int        _cdseqno) throws Exception {
		KnSQL knsql = new KnSQL(this);
		
		knsql.append("update jcdd ");
		knsql.append("   set s_remainamt    = ?s_remainamt ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdseqno   = ?s_cdseqno ");
		knsql.setParameter("s_remainamt", _remainamt);
		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno", _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);
		knsql.setParameter("s_cdseqno", _cdseqno);
		knsql.executeUpdate(conn);
	}

	/**
	 * Sets the due date on every jcdd line of the cdrefer, because no cdseqno is in the condition;
	 * used with Ex_UpdJCDM2 when a DN is posted with G_Effdate.
	 */
	private void Ex_UpdJCDD2(Connection conn, 
                             Date   _duedate,
	                         String _cdreftype,
	                         Date   _cdrefdate,
                             String _cdrefno) throws Exception {
		KnSQL knsql = new KnSQL(this);
		
		knsql.append("update jcdd ");
		knsql.append("   set s_duedate   = ?s_duedate ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.setParameter("s_duedate", _duedate);
		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno", _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);
		knsql.executeUpdate(conn);
	}

	/**
	 * Stores the header's reduced remainamt and stamps the same posting date into both s_postdate
	 * and s_cheqpostdate.
	 */
	private void Ex_UpdJCDM(Connection conn,
                            BigDecimal _remainamt,
                            Date       _pdate,
                            String     _cdreftype,
	                        Date       _cdrefdate,
	                        String     _cdrefno) throws Exception {
	    KnSQL knsql = new KnSQL(this);
		
		knsql.append("update jcdm ");
		knsql.append("   set s_remainamt    = ?s_remainamt, ");
		knsql.append("       s_postdate     = ?pdate, ");
		knsql.append("       s_cheqpostdate = ?pdate ");
		knsql.append(" where s_cdrefdate    = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno      = ?s_cdrefno ");
		knsql.append("   and s_cdreftype    = ?s_cdreftype ");
		knsql.setParameter("s_remainamt", _remainamt);
		knsql.setParameter("pdate", _pdate);
		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno", _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);
		knsql.executeUpdate(conn);
	}

	/**
	 * Moves the jcdm header's due date to match its lines; paired with Ex_UpdJCDD2.
	 */
	private void Ex_UpdJCDM2(Connection conn, 
                             Date   _duedate,
	                         String _cdreftype,
	                         Date   _cdrefdate,
	                         String _cdrefno) throws Exception {
        KnSQL knsql = new KnSQL(this);
        
		knsql.append("update jcdm ");
		knsql.append("   set s_duedate   = ?s_duedate ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.setParameter("s_duedate", _duedate);
		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno", _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);
		knsql.executeUpdate(conn);
	}

	/**
	 * Links every paytype '60' mcq row of a CN to the new payment reference and moves it to status
	 * '3' with postdate and printdate set to the posting date, which takes it out of C_SelMCQ1's
	 * later selections.
	 */
	private void Ex_UpdMCQ(Connection conn,
                           String _rpreftype,
	                       Date   _rprefdate,
	                       String _rprefno,
	                       Date   _pdate,
	                       String _cdreftype,
	                       Date   _cdrefdate,
	                       String _cdrefno) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("update mcq ");
        knsql.append("   set s_rpreftype = ?s_rpreftype, ");
        knsql.append("       s_rprefdate = ?s_rprefdate, ");
        knsql.append("       s_rprefno   = ?s_rprefno, ");
        knsql.append("       s_postdate  = ?pdate, ");
        knsql.append("       s_status    = '3', ");
        knsql.append("       s_printdate = ?pdate ");
        knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
        knsql.append("   and s_cdrefno   = ?s_cdrefno ");
        knsql.append("   and s_cdreftype = ?s_cdreftype ");
        knsql.append("   and s_paytype   = '60' ");
        knsql.setParameter("s_rprefdate", _rprefdate);
        knsql.setParameter("s_rprefno", _rprefno);
        knsql.setParameter("s_rpreftype", _rpreftype);
        knsql.setParameter("pdate", _pdate);
        knsql.setParameter("s_cdrefdate", _cdrefdate);
        knsql.setParameter("s_cdrefno", _cdrefno);
        knsql.setParameter("s_cdreftype", _cdreftype);
        knsql.executeUpdate(conn);
    }

	/**
	 * Overwrites the amount and subtype of one staged tjcdd line, addressed by cdrefer and the
	 * cdseqno found earlier by C_SelTJCDD2.
	 */
	private void Ex_UpdTJCDD1(Connection conn, 
                              BigDecimal _amt,
	                          String     _subtype,
	                          String     _cdreftype,
	                          Date       _cdrefdate,
	                          String     _cdrefno,
	                          int        _cdseqno) throws Exception {
		String tjcdd = getTableName(conn, "tjcdd");
        KnSQL knsql = new KnSQL(this);
        knsql.append("update " + tjcdd + " ");
        knsql.append("   set s_amt       = ?s_amt, ");
        knsql.append("       s_subtype   = ?s_subtype ");
        knsql.append(" where s_cdreftype = ?s_cdreftype ");
        knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
        knsql.append("   and s_cdrefno   = ?s_cdrefno ");
        knsql.append("   and s_cdseqno   = ?s_cdseqno ");
        knsql.setParameter("s_amt", _amt);
        knsql.setParameter("s_subtype", _subtype);
        knsql.setParameter("s_cdreftype", _cdreftype);
        knsql.setParameter("s_cdrefdate", _cdrefdate);
        knsql.setParameter("s_cdrefno", _cdrefno);
        knsql.setParameter("s_cdseqno", _cdseqno);
        knsql.executeUpdate(conn);
	}
	
	/**
	 * Copies the "effdate" and "postintonly" properties into G_Effdate and G_Postintonly. It runs
	 * only from initial, so properties set after initial do not affect the run; a missing
	 * postintonly becomes "0".
	 */
	private void prepareTCC2(Connection conn) throws Exception {	  
	  G_Effdate = null ;
	   
	  if (getEffdate() != null)
	  	G_Effdate = getEffdate();
	
	  if (getPostintonly()!=null)
		  G_Postintonly = getPostintonly();
	  else
		  G_Postintonly = "0";
	}

	/**
	 * Computes the date that monthly interest-only posting uses in place of the given posting
	 * date. It starts from the last day of the given date's month and shapes the result by two CB
	 * settings: a day number (CBMONTHINTCNDUE60) and a status code (CBMONTHDUESTATUS60), each read
	 * for the date PS.KNDATE.
	 */
	private Date sbtp019_1_find_interest_duedate(Connection conn, Connection refconn, Date _date) throws Exception {
		String CB_MonthIntCNDue60 = null;
		String CB_MonthDueStatus60 = null;	  
		Date _pdate = null;
		Date _duedate = null;
        int jmonth = 0;
        int jyear = 0;
		
        
		// A missing or empty setting falls back to "1", for both the day and the status. A
		// non-numeric day value makes Integer.parseInt throw NumberFormatException in the branches
		// that parse it.
		CB_MonthIntCNDue60 = dblib.getTCC2String(conn, "CBMONTHINTCNDUE60","CB", PS.KNDATE);
		if ((CB_MonthIntCNDue60 == null) || fsutil.eq(CB_MonthIntCNDue60, ""))
		   CB_MonthIntCNDue60 = "1";
			   
		CB_MonthDueStatus60 = dblib.getTCC2String(conn, "CBMONTHDUESTATUS60", "CB", PS.KNDATE); 
		if ((CB_MonthDueStatus60 == null) || fsutil.eq(CB_MonthDueStatus60, ""))
		   CB_MonthDueStatus60 = "1";
			   
		// All branches work from this month-end date. For example, with a nonzero day "5" and
		// status "0", the next branch takes the month of the date one getDimTime step after month
		// end and builds day 5 of that month with fsutil.makeDate.
		_pdate = fsutil.getLastDateOfMonth(_date);
	  
	    if ((!fsutil.eq(CB_MonthIntCNDue60, "0")) && fsutil.eq(CB_MonthDueStatus60, "0")) { // maturity date + 
		    _duedate = dblib.getDimTime(refconn, _pdate, +1);
		    jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));
		    jyear = BeanUtility.getYearFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));
		    _duedate = fsutil.makeDate(jyear,jmonth, Integer.parseInt(CB_MonthIntCNDue60));

	    } else if ((!fsutil.eq(CB_MonthIntCNDue60, "0")) && butil.isInset( CB_MonthDueStatus60, "1,3")) { // morning + 
		    // Status "1" or "3" with a nonzero day: same month and day as the status "0" case,
		    // then one getDimTime step back followed by one step forward, the reverse of the "2,4"
		    // order below.
		    _duedate = dblib.getDimTime(refconn, _pdate, +1);
		    jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));
		    jyear = BeanUtility.getYearFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));
		    _duedate = fsutil.makeDate(jyear, jmonth, Integer.parseInt(CB_MonthIntCNDue60));
		    _duedate = dblib.getDimTime(refconn, _duedate, -1);
		    _duedate = dblib.getDimTime(refconn, _duedate, +1);
	    	
	    } else if ((!fsutil.eq(CB_MonthIntCNDue60, "0")) && butil.isInset(CB_MonthDueStatus60, "2,4")) { // afternoon + 
		    // Status "2" or "4" with a nonzero day: the built date is stepped forward and then
		    // back with getDimTime. The first month lookup here goes through conn, while the other
		    // branches use refconn.
		    _duedate = dblib.getDimTime(conn, _pdate, +1);
		    jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));
		    jyear = BeanUtility.getYearFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));
		    _duedate = fsutil.makeDate(jyear, jmonth, Integer.parseInt(CB_MonthIntCNDue60));
		    _duedate = dblib.getDimTime(refconn, _duedate, +1);
		    _duedate = dblib.getDimTime(refconn, _duedate, -1);
	    	
	    } else if ((!fsutil.eq(CB_MonthIntCNDue60, "0")) && fsutil.eq(CB_MonthDueStatus60,"5")) { // fix date + xx 
	    	// Status "5": the month end itself is moved by the configured day count through
	    	// getDimTime, rather than being used to build a calendar day.
	    	_duedate = fsutil.getLastDateOfMonth(_pdate);
		    _duedate = dblib.getDimTime(refconn, _duedate, Integer.parseInt(CB_MonthIntCNDue60));
	    
	    } else if (fsutil.eq(CB_MonthIntCNDue60, "0") && fsutil.eq(CB_MonthDueStatus60, "0")) { // maturity date + ;
	    	// With day "0", status "0" keeps the month end as is, while "1,3" and "2,4" apply the
	    	// same step pairs directly to the month end.
	    	_duedate = fsutil.getLastDateOfMonth(_pdate);
	    } else if (fsutil.eq(CB_MonthIntCNDue60, "0") && butil.isInset(CB_MonthDueStatus60, "1,3")) { // morning + ;
	    	_duedate = _pdate;
		    _duedate = dblib.getDimTime(refconn, _duedate, -1);
		    _duedate = dblib.getDimTime(refconn, _duedate, +1);
	    	
	    } else if (fsutil.eq(CB_MonthIntCNDue60, "0") && butil.isInset(CB_MonthDueStatus60, "2,4")) { // afternoon + ;
	    	_duedate = _pdate;
		    _duedate = dblib.getDimTime(refconn, _duedate, +1);
		    _duedate = dblib.getDimTime(refconn, _duedate, -1);
	    	
	    } else if (fsutil.eq(CB_MonthIntCNDue60, "0") && fsutil.eq(CB_MonthDueStatus60,"5")) { // fix date + 0;
	    	_duedate = fsutil.getLastDateOfMonth(_pdate);
			_duedate = dblib.getDimTime(refconn, _duedate, Integer.parseInt(CB_MonthIntCNDue60));	    	
	    } else {
	       // Any other status value falls back to the plain month-end date.
	       _duedate = fsutil.getLastDateOfMonth(_pdate);
	    }
	    
	    return _duedate;
	}

	/**
	 * Raises overdue interest on a DN that was paid after its due date. It asks p_caloverdue for
	 * interest periods, writes a JOI row and a jcdd line for each period that carries interest,
	 * and groups all those lines under one new DN reference with a jcdm header. Only
	 * sbtp019_1_Gen_JRPM_JCQ calls it, and only for DN documents whose JRPM effdate is after the
	 * jcdm due date.
	 */
	private void sbtp019_1_GenCB_overdue(Connection conn, Connection refconn,
			                             JCDMContent Lr_JCDM, 
			                             JRPMContent Lr_JRPM,
			                             BigDecimal _amt, 
			                             BigDecimal _remainamt,
			                             Date _pdate) throws Exception {
		HashMap Lra_JOI[] = new HashMap[10000];
		BigDecimal _sumamt = G_zero;
		String k_cdreftype = null;
		Date k_cdrefdate = null;
		String k_cdrefno = null;
		JCDDContent Lr_JCDD_NEW = new JCDDContent();
		Lr_JCDD_NEW.init(getGlobal());
		JCDMContent Lr_JCDM_NEW = new JCDMContent();
		Lr_JCDM_NEW.init(getGlobal());
		int i = 0;
		int icount = 1;
		JOIContent Lr_JOI = new JOIContent();
		Lr_JOI.init(getGlobal());
		String CALOVDPERMONTH = "";
		Date _duedate = null;

		// A missing or empty CALOVDPERMONTH setting counts as "0".
		CALOVDPERMONTH = dblib.getTCC2String(conn, "CALOVDPERMONTH", "CASH", PS.KNDATE);
		if ((CALOVDPERMONTH == null) || fsutil.eq(CALOVDPERMONTH, ""))
			CALOVDPERMONTH = "0";

		// check overdue
		G_msg = "*** OverDue ***";
		dumpLog(G_msg);
		// With "0", interest runs from the document's own due date; any other value starts it at
		// the first day of the posting month, so each month's run charges only that month.
		if (fsutil.eq(CALOVDPERMONTH, "0"))
			_duedate = Lr_JCDM.getDuedate();
		else
			_duedate = fsutil.getFirstDateOfMonth(_pdate);
		  
		G_msg = "CDrefer [" + Lr_JCDM.getCdreftype() +
		                "-" + bformat.formatDate(Lr_JCDM.getCdrefdate(), "yyyyMMdd") +
		                "-" + Lr_JCDM.getCdrefno() +
		                "] RPrefer [" + Lr_JRPM.getRpreftype() +
		                "-" + bformat.formatDate(Lr_JRPM.getRprefdate(), "yyyyMMdd") +
		                "-" + Lr_JRPM.getRprefno() + "][" + 
		                _duedate + "][" + Lr_JRPM.getEffdate() + 
		                "][" + _amt + "][" + _remainamt + "]"; 
        dumpLog(G_msg);

		// Cal Int per Month
		ResultSet rs_overdue = C_ExpOverDue(conn, Lr_JCDM.getCustacct(),
				                            Lr_JCDM.getCustcode(),
                                            Lr_JCDM.getCdreftype(),
                                            Lr_JCDM.getCdrefdate(),
                                            Lr_JCDM.getCdrefno(),
						                    Lr_JRPM.getRprefdate(),
                                            Lr_JRPM.getRprefno(),
						                    Lr_JCDM.getTranstype1(),
                                            Lr_JCDM.getTranstype2(),
                                            _duedate,
						                    Lr_JRPM.getEffdate(),
                                            _amt,
                                            _remainamt);

		// Each procedure row is copied into the next map slot. The slot index advances only when
		// the interest amount is positive, so a zero-interest row is overwritten by the next one;
		// for example rows with interest 120, 0 and 80 leave slots 1 and 2 holding 120 and 80,
		// with icount at 3.
		while (rs_overdue.next()) {
			dumpLog("RCC Ovd [" + rs_overdue.getString(1) + "][" + 
			                      rs_overdue.getDate(2) + "][" + 
			                      rs_overdue.getDate(3) + "][" +
			                      rs_overdue.getBigDecimal(4) + "][" + 
			                      rs_overdue.getBigDecimal(5) + "][" +
			                      rs_overdue.getInt(6) + "][" + 
			                      rs_overdue.getInt(7) + "]");
			
			// Slot numbering starts at 1, not 0, which the insert loop below relies on when it
			// runs from 1 to icount - 1.
			Lra_JOI[icount] = new HashMap();
			Lra_JOI[icount].put("rectype", rs_overdue.getString(1));
			Lra_JOI[icount].put("fdate", rs_overdue.getDate(2));
			Lra_JOI[icount].put("tdate", rs_overdue.getDate(3));
			Lra_JOI[icount].put("intrate", rs_overdue.getBigDecimal(4));
			Lra_JOI[icount].put("intamt", rs_overdue.getBigDecimal(5));
			Lra_JOI[icount].put("diffday", rs_overdue.getInt(6));
			Lra_JOI[icount].put("errcode", rs_overdue.getInt(7));
			
			// keep the row only when it carries interest
			if (fsutil.gt( (BigDecimal)Lra_JOI[icount].get("intamt"), G_zero ))
				icount++;
		}
		rs_overdue.close();
		
		// The work table is dropped once its rows are copied. A failure here is only printed, so
		// posting of the interest rows continues.
		try {
			TemporaryTable t = createTemporaryTable("p_overdue");
			t.drop(conn);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// When every row had zero interest, icount is still 1, this loop does not run, _sumamt
		// stays zero and no DN reference or header is created.
		for (i = 1; i <= (icount - 1); i++) {
			// insert JOI refer
			Lr_JOI = new JOIContent();
			Lr_JOI.init(getGlobal());
			Lr_JOI.setReftype((String) Lra_JOI[i].get("rectype"));
			Lr_JOI.setRefdate(_pdate);
			// Each interest period gets its own new reference of the row's type, dated on the
			// posting date.
			Lr_JOI.setRefno(grefer.generateRefNo("#####", Lr_JOI.getReftype(),String.valueOf(_pdate)));
			
			Lr_JOI.setSeqno(1);
			Lr_JOI.setCdreftype(Lr_JCDM.getCdreftype());
			Lr_JOI.setCdrefdate(Lr_JCDM.getCdrefdate());
			Lr_JOI.setCdrefno(Lr_JCDM.getCdrefno());
			Lr_JOI.setRpreftype(Lr_JRPM.getRpreftype());
			Lr_JOI.setRprefdate(Lr_JRPM.getRprefdate());
			Lr_JOI.setRprefno(Lr_JRPM.getRprefno());
			Lr_JOI.setCustacct(Lr_JRPM.getCustacct());
			Lr_JOI.setCustcode(Lr_JRPM.getCustcode());
			Lr_JOI.setAccount(Lr_JRPM.getAccount());
			// The principal recorded on every period is the document's remainamt as it stood
			// before this run's payment, passed in by mainpost_CashBalance.
			Lr_JOI.setPrincipleamt(new BigDecimal(bformat.formatDecimal(_remainamt, "##################")));
			Lr_JOI.setFromdate((Date) Lra_JOI[i].get("fdate"));
			Lr_JOI.setTodate((Date) Lra_JOI[i].get("tdate"));
			Lr_JOI.setIntdays((Integer) Lra_JOI[i].get("diffday"));
			Lr_JOI.setIntamt(new BigDecimal(bformat.formatDecimal((BigDecimal) Lra_JOI[i].get("intamt"), "#################0")));
			
			if ( Lr_JOI.getIntamt() == null)
				 Lr_JOI.setIntamt(G_zero);
			
			Lr_JOI.setIntrate(new BigDecimal(bformat.formatDecimal((BigDecimal) Lra_JOI[i].get("intrate"), "#####")));
			Lr_JOI.setTrxbranch(Lr_JCDM.getTrxbranch());
			Lr_JOI.setTrxmktid(Lr_JCDM.getTrxmktid());
			Lr_JOI.setTrxteamid(Lr_JCDM.getTrxteamid());
			Lr_JOI.insert(conn);

			G_msg = "--------------------------------------------------";
			dumpLog(G_msg);
			G_msg = "create JOIrefer [" + Lr_JOI.getReftype() + "-" +
			                            bformat.formatDate(Lr_JOI.getRefdate(), "yyyyMMdd")+ "-" +
			                            Lr_JOI.getRefno() + "]"; 
	        dumpLog(G_msg);
			G_msg = "Amt [" + Lr_JOI.getPrincipleamt() + "] date [" +
						      Lr_JOI.getFromdate() + "-" + Lr_JOI.getTodate() + "]"; 
	        dumpLog(G_msg);
			G_msg = "Day [" + Lr_JOI.getIntdays() + "] intamt [" + Lr_JOI.getIntamt() + "]"; 
	        dumpLog(G_msg);
			G_msg = "intrate [" + Lr_JOI.getIntrate() + "]"; 
	        dumpLog(G_msg);

			// insert JCDD
			Lr_JCDD_NEW = new JCDDContent();
			Lr_JCDD_NEW.init(getGlobal());
			// The DN reference is generated on the first period only and kept in the k_ fields, so
			// all interest lines share one new cdrefer and are told apart by cdseqno 1, 2, 3, and
			// so on.
			if (i == 1) {
				k_cdreftype = "DN";
				k_cdrefdate = _pdate;
				k_cdrefno = grefer.generateRefNo("#####", "DN", String.valueOf(_pdate));
			}
			Lr_JCDD_NEW.setCdreftype(k_cdreftype);
			Lr_JCDD_NEW.setCdrefdate(k_cdrefdate);
			Lr_JCDD_NEW.setCdrefno(k_cdrefno);
			Lr_JCDD_NEW.setCdseqno(i);
			Lr_JCDD_NEW.setSubtype("1");
			
			// Accounts matching PS.FUTURES_ACCTYPE get transtype1 '8', the same value that mode
			// "2" of C_SelJCDM1 selects; others get '1'. transtype2 is always '9' here.
			if (butil.isInset(Lr_JCDM.getCustacct(), PS.FUTURES_ACCTYPE)) {
				Lr_JCDD_NEW.setTranstype1("8");
			}
			else {
				Lr_JCDD_NEW.setTranstype1("1");
			}
			
			Lr_JCDD_NEW.setTranstype2("9");
			Lr_JCDD_NEW.setCusttype(Lr_JCDM.getCusttype());
			Lr_JCDD_NEW.setCustacct(Lr_JCDM.getCustacct());
			Lr_JCDD_NEW.setCustcode(Lr_JCDM.getCustcode());
			Lr_JCDD_NEW.setAccount(Lr_JCDM.getAccount());
			Lr_JCDD_NEW.setReftype(Lr_JOI.getReftype());
			Lr_JCDD_NEW.setRefdate(Lr_JOI.getRefdate());
			Lr_JCDD_NEW.setRefno(Lr_JOI.getRefno());
			Lr_JCDD_NEW.setSeqno(Lr_JOI.getSeqno());
			Lr_JCDD_NEW.setSharecode(null);
			// The new interest line is due on the posting date and starts fully unpaid: remainamt,
			// dueremainamt and chqpassremainamt all equal its amount.
			Lr_JCDD_NEW.setDuedate(_pdate);
			Lr_JCDD_NEW.setUnit(G_zero);
			Lr_JCDD_NEW.setPrice(G_zero);
			Lr_JCDD_NEW.setAmt(new BigDecimal(bformat.formatDecimal(Lr_JOI.getIntamt(),"##################")));
			Lr_JCDD_NEW.setTaxamt(G_zero);
			Lr_JCDD_NEW.setRemainamt(new BigDecimal(bformat.formatDecimal(Lr_JCDD_NEW.getAmt(), "##################")));
			Lr_JCDD_NEW.setDueremainamt(new BigDecimal(bformat.formatDecimal(Lr_JCDD_NEW.getAmt(), "##################")));
			Lr_JCDD_NEW.setChqpassremainamt(new BigDecimal(bformat.formatDecimal(Lr_JCDD_NEW.getAmt(), "##################")));
			Lr_JCDD_NEW.setEditdate(null);
			Lr_JCDD_NEW.setEdittime(null);
			Lr_JCDD_NEW.setXchgmkt("1");
			// Branch, market, team and settlement ids come from the account's trade information,
			// looked up again for every period.
			TRXContent edata = alib.getTrxInfo(conn, Lr_JCDM.getAccount(),Lr_JCDM.getXchgmkt());
			Lr_JCDD_NEW.setTrxbranch(edata.getTrxbranch());
			Lr_JCDD_NEW.setTrxmktid(edata.getTrxmktid());
			Lr_JCDD_NEW.setTrxteamid(edata.getTrxteamid());
			Lr_JCDD_NEW.setTrxsettleid(edata.getTrxsettleid());
			Lr_JCDD_NEW.setBuyamt(G_zero);
			Lr_JCDD_NEW.setSellamt(G_zero);
			Lr_JCDD_NEW.setCostamt(G_zero);
			Lr_JCDD_NEW.setIntamt(G_zero);
			Lr_JCDD_NEW.setInstflag(null);
			Lr_JCDD_NEW.setInstdate(null);
			Lr_JCDD_NEW.insert(conn);

			G_msg = "create Overdue JCDD amt [" + Lr_JCDD_NEW.getAmt() + "]"; 
	        dumpLog(G_msg);
			// The running total becomes the header amount below; with periods of 120 and 80 the
			// new jcdm carries 200.
			_sumamt = _sumamt.add(Lr_JCDD_NEW.getAmt());
		}
		
		// The header is written only when some interest was charged. It copies transtype, customer
		// and due date from the last jcdd line built in the loop, and paytype from the paid
		// document.
		if (fsutil.gt(_sumamt, G_zero)) {

			// insert JCDM
			Lr_JCDM_NEW = new JCDMContent();
			Lr_JCDM_NEW.init(getGlobal());
			Lr_JCDM_NEW.setCdreftype(k_cdreftype);
			Lr_JCDM_NEW.setCdrefdate(k_cdrefdate);
			Lr_JCDM_NEW.setCdrefno(k_cdrefno);
			Lr_JCDM_NEW.setTranstype1(Lr_JCDD_NEW.getTranstype1());
			Lr_JCDM_NEW.setTranstype2(Lr_JCDD_NEW.getTranstype2());
			Lr_JCDM_NEW.setSubtype("1");
			Lr_JCDM_NEW.setCusttype(Lr_JCDD_NEW.getCusttype());
			Lr_JCDM_NEW.setCustacct(Lr_JCDD_NEW.getCustacct());
			Lr_JCDM_NEW.setCustcode(Lr_JCDD_NEW.getCustcode());
			Lr_JCDM_NEW.setAccount(Lr_JCDD_NEW.getAccount());
			Lr_JCDM_NEW.setDuedate(Lr_JCDD_NEW.getDuedate());
			Lr_JCDM_NEW.setAmt(new BigDecimal(bformat.formatDecimal(_sumamt,"##################")));
			Lr_JCDM_NEW.setTaxamt(G_zero);
			Lr_JCDM_NEW.setRemainamt(new BigDecimal(bformat.formatDecimal(Lr_JCDM_NEW.getAmt(), "##################")));
			Lr_JCDM_NEW.setDueremainamt(new BigDecimal(bformat.formatDecimal(Lr_JCDM_NEW.getAmt(), "##################")));
			Lr_JCDM_NEW.setChqpassremainamt(new BigDecimal(bformat.formatDecimal(Lr_JCDM_NEW.getAmt(), "##################")));
			Lr_JCDM_NEW.setTaxreftype(null);
			Lr_JCDM_NEW.setTaxrefdate(null);
			Lr_JCDM_NEW.setTaxrefno(null);
			Lr_JCDM_NEW.setCaptaxreftype(null);
			Lr_JCDM_NEW.setCaptaxrefdate(null);
			Lr_JCDM_NEW.setCaptaxrefno(null);
			Lr_JCDM_NEW.setTaxtype(null);
			Lr_JCDM_NEW.setPostdate(null);
			Lr_JCDM_NEW.setCheqpostdate(null);
			Lr_JCDM_NEW.setPaytype(Lr_JCDM.getPaytype());
			Lr_JCDM_NEW.setOldpaytype(Lr_JCDM.getOldpaytype());
			Lr_JCDM_NEW.setUserid(Lr_JCDM.getUserid());
			Lr_JCDM_NEW.setUserbranch(Lr_JCDM.getUserbranch());
			Lr_JCDM_NEW.setEditdate(null);
			Lr_JCDM_NEW.setEdittime(null);
			Lr_JCDM_NEW.setRemark(null);
			Lr_JCDM_NEW.setReposttype(null);
			Lr_JCDM_NEW.setRepostdate(null);
			Lr_JCDM_NEW.setRepostno(null);
			Lr_JCDM_NEW.setXchgmkt("1");
			TRXContent edata = alib.getTrxInfo(conn, Lr_JCDD_NEW.getAccount(),Lr_JCDD_NEW.getXchgmkt());
			Lr_JCDM_NEW.setTrxbranch(edata.getTrxbranch());
			Lr_JCDM_NEW.setTrxmktid(edata.getTrxmktid());
			Lr_JCDM_NEW.setTrxteamid(edata.getTrxteamid());
			Lr_JCDM_NEW.setTrxsettleid(edata.getTrxsettleid());
			Lr_JCDM_NEW.setBuyamt(G_zero);
			Lr_JCDM_NEW.setSellamt(G_zero);
			Lr_JCDM_NEW.setCostamt(G_zero);
			Lr_JCDM_NEW.setIntamt(G_zero);
			Lr_JCDM_NEW.setInstflag(null);
			Lr_JCDM_NEW.setInstdate(null);
			Lr_JCDM_NEW.insert(conn);

			G_msg = "create Overdue JCDM refer [" + Lr_JCDM.getCdreftype() + "-" +
			                                        bformat.formatDate(Lr_JCDM.getCdrefdate(), "yyyyMMdd")+ "-" +
			                                        Lr_JCDM.getCdrefno() + "]"; 
	        dumpLog(G_msg);
			G_msg = "Amt [" + Lr_JCDM_NEW.getAmt() + "]"; 
	        dumpLog(G_msg);
			G_msg = "--------------------------------------------------";
			dumpLog(G_msg);
		}

	}

	/**
	 * Returns the amount paid through mcq/jcm on one CN line's referenced item, or zero when the
	 * sum query finds nothing and returns null.
	 */
	private BigDecimal sbtp019_1_getCN_payamt (Connection conn, 
            String _cdreftype,
            Date   _cdrefdate,
            String _cdrefno,
            int    _cdseqno,
            String _reftype,
            Date   _refdate,
            String _refno,
            int    _seqno) throws Exception {

        BigDecimal _result = G_zero;

        BigDecimal _payamt = C_SelMCQ3 (conn, 
                _cdreftype, 
                _cdrefdate, 
                _cdrefno, 
                _cdseqno,
                _reftype, 
                _refdate, 
                _refno, 
                _seqno);

        if (_payamt != null) {
        	_result = _payamt;
        }

        return _result;
	}

	/**
	 * Stages one settled jcdd line in tjcdd, merging it with an earlier line for the same cdrefer
	 * and referenced item, so each item becomes a single JCBL row. A first occurrence is inserted
	 * as given.
	 */
	private void sbtp019_1_insertTJCDD(Connection conn, JCDDContent Lr_JCDD) throws Exception {
	
	String _oldsubtype = null;
	
	BigDecimal _oldamt = G_zero;
	BigDecimal _updamt = G_zero;
	String _updsubtype = null;
	int _cdseqno = 0;
	
	// Gen JCDD for Tempory
	
	ResultSet rs_tjcdd = C_SelTJCDD2(conn, 
            Lr_JCDD.getCdreftype(), 
            Lr_JCDD.getCdrefdate(),
            Lr_JCDD.getCdrefno(), 
            Lr_JCDD.getReftype(),
            Lr_JCDD.getRefdate(), 
            Lr_JCDD.getRefno());
	
	
	// An existing staged line with the same subtype simply accumulates: old 300 plus new 100 is
	// updated to 400.
	if (rs_tjcdd != null && rs_tjcdd.next()) {
		 _cdseqno = rs_tjcdd.getInt("s_cdseqno");
		 _oldsubtype = rs_tjcdd.getString("s_subtype");
		 _oldamt = rs_tjcdd.getBigDecimal("s_amt");  
		 if (! fsutil.eq(_oldsubtype, Lr_JCDD.getSubtype())) {
			 
             G_msg = "Change Subtype"+
                      " cdrefer[" + Lr_JCDD.getCdreftype() + "-" +
                                    bformat.formatDate(Lr_JCDD.getCdrefdate(), "yyyyMMdd")+ "-" +
                                    Lr_JCDD.getCdrefno() + "]" + 
                      " refer[" +   Lr_JCDD.getReftype() + "-" +
                                    bformat.formatDate(Lr_JCDD.getRefdate(), "yyyyMMdd")+ "-" +
                                    Lr_JCDD.getRefno() + "]";
             dumpLog(G_msg);
             G_msg = "oldsubtype["+ _oldsubtype + "]"+
        	         " oldamt["    + _oldamt     + "]" + 
        	         " newsubtype" + Lr_JCDD.getSubtype() +"]" +
        	         " newamt["    + Lr_JCDD.getAmt() + "]";
             dumpLog(G_msg);
			 
			// When the subtypes differ, the two amounts net against each other: equal amounts
			// leave 0 under subtype "1". Old 300 under "0" against new 100 under "1" leaves 200
			// under "0", while old 100 against new 300 leaves 200 under "1".
			if (fsutil.eq(_oldamt, Lr_JCDD.getAmt())) { // Old amt = New amt
			    _updsubtype = "1";
			    _updamt = G_zero;
			} else {
				if (fsutil.gt(_oldamt, Lr_JCDD.getAmt())) { // Old amt > New amt
				    _updamt = _oldamt.subtract(Lr_JCDD.getAmt());
				    _updsubtype = _oldsubtype;
				} else { // Old amt < New amt
				    _updamt = Lr_JCDD.getAmt().subtract(_oldamt);
				    _updsubtype = Lr_JCDD.getSubtype();
				}
			}
			
			G_msg = "UpdJCDD1 (case many subtype) subtype["+ _updsubtype + "]"+
	                " amt["    + _updamt     + "]"; 
	        dumpLog(G_msg);
		} else {
			_updamt = Lr_JCDD.getAmt().add(_oldamt);
			_updsubtype = Lr_JCDD.getSubtype();
		}
		
		G_msg = "Upd JCDD1 ["+ Lr_JCDD.getReftype() + "]" +
	                   	       "[" + Lr_JCDD.getRefdate() + "]" +
	                   	       "[" + Lr_JCDD.getRefno() + "]";
		 dumpLog(G_msg); 
		Ex_UpdTJCDD1(conn, _updamt, _updsubtype, 
				Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(),
				Lr_JCDD.getCdrefno(), _cdseqno);
		
	} else {
		 G_msg = "Ins JCDD1 ["+ Lr_JCDD.getReftype() + "]" +
		 	     "[" + Lr_JCDD.getRefdate() + "]" +
		 	     "[" + Lr_JCDD.getRefno() + "]";
		 dumpLog(G_msg); 
		// First occurrence: the whole jcdd line, including the amt set by the caller, is copied
		// into tjcdd.
		Ex_InsTJCDD1(conn, Lr_JCDD);	    
	}
    rs_tjcdd.close();
	}
	/**
	 * Turns every line staged in tjcdd into a JCBL row through sbtp019_1_create_JCBL_cashbal,
	 * passing an empty seqno. _msg only labels the log ("CN" or "DN"), and the start and end
	 * markers both print the date captured when the object was built.
	 */
	private void sbtp019_1_post_tempJCDD2JCBL(Connection conn, Connection refconn, 
			                                  Date _pdate, String _msg) throws Exception {
	    JCDDContent Lr_JCDD = new JCDDContent();
		Lr_JCDD.init(getGlobal());
		JCBLContent Lr_JCBL = new JCBLContent();
		Lr_JCBL.init(getGlobal());

		G_msg = "#- Step 3.5 "+
                "Insert JCBL"+
		        "   Since [" + G_current +"]";
        dumpLog(G_msg);
   		
   		G_msg = "Begin Create JCBL for " + _msg; 
   		dumpLog(G_msg);
   		
		ResultSet rs_tjcdd = C_SelTJCDD1(conn);
		
		while (rs_tjcdd.next()) {
				Lr_JCDD.fetchResult(rs_tjcdd);
				G_msg = "Account [" + Lr_JCDD.getAccount() + "]" +
				        " reftype[" + Lr_JCDD.getReftype() + "]" +
				        " refdate[" + Lr_JCDD.getRefdate() +"]"; 
       	 		dumpLog(G_msg);
       	 		G_msg = "Amt [" + Lr_JCDD.getAmt() + "]"; 
	       		dumpLog(G_msg);

				// The returned row is kept only in a local variable; the work that counts is what
				// create_JCBL_cashbal inserts and updates itself.
				Lr_JCBL = sbtp019_1_create_JCBL_cashbal(conn, refconn, Lr_JCDD, _pdate, "");
		}
  	     rs_tjcdd.close();

		G_msg = "#- Step 3.5 "+
                "Insert JCBL"+
		        "   Til [" + G_current +"]";
        dumpLog(G_msg);
	}

	/**
	 * Adds up jrpd payments on one referenced item across every payment reference that jrpm
	 * records for the cdrefer. Null sums, where a reference has no matching jrpd line, are
	 * skipped, so the result is zero when nothing matches.
	 */
	protected BigDecimal sbtp019_1_getDN_payamt (Connection conn, 
            String _cdreftype,
            Date   _cdrefdate,
            String _cdrefno,
            String _reftype,
            Date   _refdate,
            String _refno,
            int    _seqno) throws Exception {

        BigDecimal _result = G_zero;

        String l_rpreftype = null;
        Date l_rprefdate  = null;
        String l_rprefno   = null;  
        BigDecimal _payamt = G_zero;

        ResultSet rs_jrpm = C_SelJRPM1(conn, 
                _cdreftype, 
                _cdrefdate, 
                _cdrefno);

        while (rs_jrpm.next()) {
        	l_rpreftype = rs_jrpm.getString("s_rpreftype");
        	l_rprefdate = rs_jrpm.getDate("s_rprefdate");
        	l_rprefno = rs_jrpm.getString("s_rprefno");
        	_payamt = C_SelJRPD1(conn, 
                    l_rpreftype,
                    l_rprefdate, 
                    l_rprefno,
                    _reftype, 
                    _refdate, 
                    _refno, 
                    _seqno);
        	if (_payamt != null) {
        		_result = _result.add(_payamt);
        	}
        }
        rs_jrpm.close();

        return _result;
	}
	
	/**
	 * Appends this class and its revision marker to the parent's version text.
	 */
	@Override
	public String fetchVersion() {
	    return String.valueOf(super.fetchVersion()) + SBTP019S1.class +
	           "=$Revision: FS-20131218-103040 $\n";
    }

	/**
	 * Sets the JCBL's gendate by moving _cbeffdate by the tcbs genday count through getDimTime,
	 * using the first matching tcbs row. With no row, gendate is left as it was; the same JCBL
	 * object is returned either way.
	 */
	public JCBLContent find_CB_gendate(Connection conn, Connection refconn, String _reftype, String _transtype1,
                            	       String _transtype2, String _subtype, Date _cbeffdate,
                            	       JCBLContent Lr_JCBL) throws Exception {

		TCBSContent Lr_TCBS  = new TCBSContent();
        Lr_TCBS.init(getGlobal());

        Date _gendate = null;
		ResultSet rs_tcbs = C_SelTCBS(conn, _reftype, _transtype1, 
				_transtype2, _subtype);

		if (rs_tcbs != null && rs_tcbs.next()) {
			Lr_TCBS.fetchResult(rs_tcbs);
            _gendate = dblib.getDimTime(refconn, _cbeffdate, Lr_TCBS.getGenday());
            Lr_JCBL.setGendate(_gendate);
		}
    	rs_tcbs.close();
		return Lr_JCBL;
	}

	/**
	 * Optional account filter for both selections; null means every account.
	 */
	public String getAccount() {
       return getProperty("account");
    }
    /**
     * Optional due-date cutoff for the DN selection; null means no cutoff.
     */
    public Date getDuedate() {
       return getDateProperty("duedate");
    }
    /**
     * Read once, by prepareTCC2, into G_Effdate.
     */
    public Date getEffdate() {
       return getDateProperty("effdate");
    }
    /**
     * Read once, by prepareTCC2, into G_Postintonly.
     */
    public String getPostintonly() {
       return getProperty("postintonly");
    }

    /**
     * Must run before mainpost_CashBalance. It stores PS, rebuilds the libraries with the global
     * bean, and builds and initialises the SBTP019S2 helper with this unit's program name, user
     * and branch. It then freezes the effdate and postintonly properties into fields.
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
       PS = _ps;	  
	   alib  = new AccountLibrary(getGlobal());
	   jcblib = new JCBLCreditBalanceLibrary(getGlobal());
	   
	   sbtp019_2 = new SBTP019S2(getGlobal());
	   // The helper is linked to this unit before its own initial runs.
	   sbtp019_2.obtain(this);
	   sbtp019_2.setProgname(getProgname());
	   sbtp019_2.setUserid(getUserid());
	   sbtp019_2.setUserbranch(getUserbranch());
	   sbtp019_2.initial(conn, _ps);
	   prepareTCC2(conn);
     }

    /**
     * Runs one posting: CN documents from mcq first, then due DN documents from jcdm, staging
     * settled lines in tjcdd and turning them into JCBL rows after each pass. _postintonly here is
     * the caller's argument and decides which reftypes are processed, while the selections use
     * G_Postintonly taken from the properties.
     */
    public void mainpost_CashBalance(Connection conn, Connection refconn,
    								 Date _pdate, 
                                     String Temp_RefType, 
                                     String _postintonly) throws Exception {

      // Generate seqno for a normal (non-repost) run
      if(PS.KN_REPOST == 0 )      
        Gr_jcbl_seqno = sbtp019_1_genjcblseqno(_pdate);
      
      // The work table must exist before deleteTJCDD and the staging calls below; it is dropped
      // only after the DN pass.
      createTempJCDD(conn);
      
      MCQContent Lr_MCQ = new MCQContent();
      Lr_MCQ.init(getGlobal());
      
      JCDMContent Lr_JCDM = new JCDMContent();
      Lr_JCDM.init(getGlobal());
      
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());

	  // Initial Data
	  if (fsutil.eq(_postintonly, "1")) {
	      // In monthly interest mode ("1"), _pdate is replaced by the interest due date, which
	      // then serves as the mcq settle-date cutoff and as the posting date of every row written
	      // in this run.
	      Trace.info("Postdate that send to function = " + _pdate);
			   
		  // Monthly Interest
		  _pdate = sbtp019_1_find_interest_duedate(conn, refconn, _pdate);
				   
		  Trace.info("Monthly Interest find JCDM using date = " + _pdate);
	  } // monthly interest
	    
	  // The table was just created, so this clear guarantees the CN pass starts from an empty
	  // stage.
	  deleteTJCDD(conn);
	  // Clearing the cache key forces the first document to read its account's cash balance from
	  // mcbl.
	  temp_custacct = null;
	  temp_custcode  = null;
	  temp_account   = null;
	  temp_xchgmkt   = null;
	  
	  BigDecimal TotalGenAmt = G_zero;
	  BigDecimal TotalAmt    = G_zero;
	  String payfull_flag    = null;
	  BigDecimal l_cashbalance = G_zero;
	  BigDecimal tmpamt = G_zero;
	  BigDecimal keep_remain  = G_zero;
	
	  ResultSet rs_jcdd = null;
	  ResultSet rs_jcdm = null;

	  // CN pass: each qualifying mcq row identifies one CN document, whose jcdm header and jcdd
	  // lines are then settled.
	  ResultSet rs_mcq = C_SelMCQ1(conn, _pdate);
	  while (rs_mcq.next()) {
	  	Lr_MCQ.fetchResult(rs_mcq);
	  	TotalGenAmt = G_zero; // Initial Total Gen

		dumpLog(" ");
		G_msg = "Found Cdrefer [" + Lr_MCQ.getCdreftype() + "-" +
		                            bformat.formatDate(Lr_MCQ.getCdrefdate(), "yyyyMMdd")+ "-" +
		                            Lr_MCQ.getCdrefno() +
		                            " Account [" + Lr_MCQ.getAccount() + "]"; 
		dumpLog(G_msg);
			   
		// Read JCDM ( check for full paid)
		rs_jcdm = C_SelJCDM2 (conn,
		        Lr_MCQ.getCdreftype(),
                Lr_MCQ.getCdrefdate(),
		        Lr_MCQ.getCdrefno());
		
		      // A missing jcdm header is logged and passed to abort().
		      if (rs_jcdm!=null && rs_jcdm.next()) {
		          Lr_JCDM.fetchResult(rs_jcdm);
		          TotalAmt = Lr_JCDM.getRemainamt().min(Lr_MCQ.getAmt());
		  }
		  else {
		      G_msg = "Not Found CDrefer ["+ Lr_MCQ.getCdreftype() +
		                              "-" + Lr_MCQ.getCdrefdate() +
		                              "-" + Lr_MCQ.getCdrefno() + "] in JCDM.";
		              dumpLog(G_msg);
		      abort();
		  }
		  rs_jcdm.close();
		  G_msg = "JCDM Remain Amt = ["+ Lr_JCDM.getRemainamt() +"]";
		  dumpLog(G_msg);
		  // The payment counts as full when the mcq amount equals the jcdm amount. Otherwise it is
		  // partial, and a header whose remainamt is already zero is skipped without any update.
		  if (!fsutil.eq(Lr_MCQ.getAmt(), Lr_JCDM.getAmt())) { 
		     payfull_flag = "0";
		     if ( fsutil.eq(Lr_JCDM.getRemainamt(), G_zero) ) continue; // Amt = 0 skip	
		  } else {
		    payfull_flag = "1";
		  }
		       
		  // Each Cdrefer Get Cash Balance 
		  if ((temp_custacct==null && temp_custcode==null && temp_account==null && temp_xchgmkt==null) ||
			          !fsutil.eq(temp_custacct,Lr_JCDM.getCustacct()) ||
			          !fsutil.eq(temp_custcode,Lr_JCDM.getCustcode()) ||
			          !fsutil.eq(temp_account,Lr_JCDM.getAccount()) ||
			          !fsutil.eq(temp_xchgmkt,Lr_JCDM.getXchgmkt())) {
		      // Read  account cash balance
		       l_cashbalance = C_SelMCBL(conn, 
		                                 Lr_JCDM.getCustacct(), 
		                                 Lr_JCDM.getCustcode(),
		                                 Lr_JCDM.getAccount(), 
		                                 Lr_JCDM.getXchgmkt());
		      // Remember the key, so the next document of the same account keeps this balance
		      // instead of rereading mcbl. In this pass the balance is only logged; line amounts
		      // come from the paid sums.
		      temp_custacct = Lr_JCDM.getCustacct();
		      temp_custcode  = Lr_JCDM.getCustcode();
		      temp_account   = Lr_JCDM.getAccount();
		      temp_xchgmkt   = Lr_JCDM.getXchgmkt();
		  }
		  // TotalAmt is the amount still to allocate over this document's lines. In the partial
		  // case, the loop stops once it reaches zero.
		  TotalAmt = Lr_JCDM.getRemainamt() ;
		  G_msg = "Chk MCQ,JCDM AMT = ["+ Lr_MCQ.getAmt() +
		            "]["+ Lr_JCDM.getAmt() +"]"; 
		  dumpLog(G_msg);
		  G_msg = "Chk Cashbalance = ["+ l_cashbalance +"]"; 
		  dumpLog(G_msg);
		  // The lines are read in subtype/reftype/refdate/refno order, so in a partial payment
		  // earlier lines are served first.
		  rs_jcdd = C_SelJCDD1(conn,
		                  Lr_MCQ.getCdreftype(),
		                  Lr_MCQ.getCdrefdate(),
		                  Lr_MCQ.getCdrefno());
		  while (rs_jcdd.next()){
		  	  Lr_JCDD.fetchResult(rs_jcdd);
		      G_msg = "Read Refer ["+ Lr_JCDD.getReftype() +"-"+ 
		                              Lr_JCDD.getRefdate() +"-"+
		                              Lr_JCDD.getRefno() + "]"; 
		              dumpLog(G_msg);
		      // Unless the mode argument is "0" or "2", only lines with reftype IN, IP, EN or EP
		      // are processed; others are skipped without any update.
		      if (!(butil.isInset(_postintonly, "0,2")) && !(butil.isInset(Lr_JCDD.getReftype(), "IN,IP,EN,EP"))) {
		          continue; // cursor forward
		      }
			       
		      if (fsutil.eq(payfull_flag, "0")) { // partial payment
		          // Partial payment: the line is credited with what mcq/jcm actually paid on its
		          // item, capped by what is left to allocate. For example, 300 paid with TotalAmt
		          // 800 gives amt 300; the line's remainamt drops by 300 and TotalAmt falls to
		          // 500.
		          tmpamt = sbtp019_1_getCN_payamt (conn, Lr_JCDD.getCdreftype(),
		                                           Lr_JCDD.getCdrefdate(),
		                                           Lr_JCDD.getCdrefno(),
		                                           Lr_MCQ.getCdseqno(),
		                                           Lr_JCDD.getReftype(),
		                                           Lr_JCDD.getRefdate(),
		                                           Lr_JCDD.getRefno(),
		                                           Lr_JCDD.getSeqno());
		          // The cap keeps the lines from absorbing more than the document's remaining
		          // amount; a negative result is raised to zero just below.
		          Lr_JCDD.setAmt(tmpamt.min(TotalAmt));
		          
		          if (fsutil.lt(Lr_JCDD.getAmt(), G_zero))
		              Lr_JCDD.setAmt(G_zero);
		
		          Lr_JCDD.setRemainamt(Lr_JCDD.getRemainamt().subtract(Lr_JCDD.getAmt()));
		          keep_remain = Lr_JCDD.getAmt();
		      } else {
		          // Full payment: everything still open on the line is settled and its remainamt
		          // becomes zero, while amt keeps the line's own amount for staging.
		          keep_remain = Lr_JCDD.getRemainamt();
		          Lr_JCDD.setRemainamt(G_zero);
		      }
		      // Only a positive amount is staged, so lines with nothing to post create no JCBL.
		      if (fsutil.gt(Lr_JCDD.getAmt(), G_zero)) {
		          G_msg = "Create JCBL with amt = ["+ Lr_JCDD.getAmt() +"]"; 
		          dumpLog(G_msg);
		          sbtp019_1_insertTJCDD(conn, Lr_JCDD);
		      } else {
		          G_msg = "Not Create JCBL Balance is zero.";
		          dumpLog(G_msg);
		      }
			   
		      // Every line reduces TotalAmt by what it settled, whether or not it was staged.
		      TotalAmt = TotalAmt.subtract(keep_remain);
		      G_msg = "Update JCDD RemainAmt ["+ Lr_JCDD.getRemainamt() +"]"; 
		      dumpLog(G_msg);
		      // The line's new remainamt is written back even when it did not change.
		      Ex_UpdJCDD(conn, 
		                 Lr_JCDD.getRemainamt(),
		                 Lr_JCDD.getCdreftype(),
		                 Lr_JCDD.getCdrefdate(),
		                 Lr_JCDD.getCdrefno(),
		                 Lr_JCDD.getCdseqno());
			   
		      // A payment detail is written only for a positive settled amount, and amt is set to
		      // that amount first, because sbtp019_1_Gen_JRPD_JRCQ takes the paid amount from it.
		      if (fsutil.gt(keep_remain, G_zero)) {
		          Lr_JCDD.setAmt(keep_remain);
		          G_msg = "Gen JRPD,JRCQ with ["+ Lr_JCDD.getReftype() +"-"+
		                                          bformat.formatDate(Lr_JCDD.getRefdate(), "yyyyMMdd") +"-"+
		                                          Lr_JCDD.getRefno() +
		                                          "] Amt ["+ Lr_JCDD.getAmt() + "]"; 
		          dumpLog(G_msg);
		                  
		          sbtp019_1_Gen_JRPD_JRCQ(conn, refconn, Lr_JCDD, _pdate);			          
		      }
			   
		      TotalGenAmt = TotalGenAmt.add(keep_remain);
		          
		      // CONDITION TO EXIT...
		      if (fsutil.eq(TotalAmt, G_zero) && fsutil.eq(payfull_flag, "0")) {
		          break; // partial payment fully allocated
		      }
		  }
		  rs_jcdd.close();

	      // The header drops by the total settled across its lines and is stamped with the posting
	      // date even when nothing was settled.
	      Lr_JCDM.setRemainamt(Lr_JCDM.getRemainamt().subtract(TotalGenAmt));
	      G_msg = "Update JCDM RemainAmt ["+ Lr_JCDM.getRemainamt() +"]"; 
	      dumpLog(G_msg);
	      Ex_UpdJCDM(conn, 
	    		     Lr_JCDM.getRemainamt(), _pdate,
                     Lr_JCDM.getCdreftype(),
                     Lr_JCDM.getCdrefdate(),
                     Lr_JCDM.getCdrefno());
		  // TotalGenAmt can only be positive after some line settled a positive amount, which
		  // already ran sbtp019_1_Gen_JRPD_JRCQ for this cdrefer. So keep_JRPD and keep_JRCQ hold
		  // this document's payment reference when the header is written. The zero amounts mean no
		  // overdue base is passed.
		  if (fsutil.gt(TotalGenAmt, G_zero)) {
		      Lr_JCDM.setAmt(TotalGenAmt);
		      G_msg = "Gen JRPM,JCQ of ["+ Lr_JCDM.getCdreftype() +"-"+
		                                   bformat.formatDate(Lr_JCDM.getCdrefdate(), "yyyyMMdd") +"-"+
		                                   Lr_JCDM.getCdrefno() +
		                                   "] with Amt ["+ Lr_JCDM.getAmt() +"]"; 
		      dumpLog(G_msg);
		      		  
		      sbtp019_1_Gen_JRPM_JCQ(conn, refconn, Lr_JCDM, G_zero, G_zero, _pdate);
		  }
	  }
      rs_mcq.close();
	  
	  // Insert JCBL from tempory
	  sbtp019_1_post_tempJCDD2JCBL(conn, refconn, _pdate, "CN");	  
	  // Removes the CN lines just posted, so the DN pass stages only its own lines.
	  deleteTJCDD(conn);
	
	  // The DN pass starts with a fresh mcbl read, since the CN step may have changed the
	  // balances.
	  temp_custacct = null;
	  temp_custcode  = null;
	  temp_account   = null;
	  temp_xchgmkt   = null;
	   
	  BigDecimal keep_jcdmamt = G_zero;
	  BigDecimal keep_jcdmremamt = G_zero;
	  BigDecimal keep_remain2 = G_zero;
	  
      // DN pass: each open, due DN document is paid from its account's running cash balance.
      rs_jcdm = C_SelJCDM1(conn);
	  while (rs_jcdm.next()) {
	  	
	  	Lr_JCDM.fetchResult(rs_jcdm);
	  	// The amount and remainamt from before this run are kept for the overdue step, because the
	  	// header fields are overwritten below.
	  	keep_jcdmamt = Lr_JCDM.getAmt();
	  	keep_jcdmremamt = Lr_JCDM.getRemainamt();
	  	//Initial Total Gen
	  	TotalGenAmt = G_zero; 

		dumpLog(" ");
		G_msg = "Found Cdrefer [" + Lr_JCDM.getCdreftype() + "-" + 
		                            bformat.formatDate(Lr_JCDM.getCdrefdate(), "yyyyMMdd")+ "-" +
		                            Lr_JCDM.getCdrefno() +
		                            " Account [" + Lr_JCDM.getAccount() + "]"; 
		dumpLog(G_msg);

		if ((temp_custacct==null && temp_custcode==null && temp_account==null && temp_xchgmkt==null) ||
	           !fsutil.eq(temp_custacct,Lr_JCDM.getCustacct()) ||
	           !fsutil.eq(temp_custcode,Lr_JCDM.getCustcode()) ||
	           !fsutil.eq(temp_account,Lr_JCDM.getAccount()) ||
	           !fsutil.eq(temp_xchgmkt,Lr_JCDM.getXchgmkt())) {
		    	// Read  account cash balance
		    	l_cashbalance = C_SelMCBL(conn, 
                                          Lr_JCDM.getCustacct(),
                                          Lr_JCDM.getCustcode(),
                                          Lr_JCDM.getAccount(), 
                                          Lr_JCDM.getXchgmkt());
	    	temp_custacct = Lr_JCDM.getCustacct();
	    	temp_custcode  = Lr_JCDM.getCustcode();
	    	temp_account   = Lr_JCDM.getAccount();
	    	temp_xchgmkt   = Lr_JCDM.getXchgmkt();
		}
		    
		//	Chk JCDM Amt vs. Remain
        TotalAmt = Lr_JCDM.getRemainamt() ;
    	G_msg = "Chk JCDM AMT,RemainAmt = ["+ Lr_JCDM.getAmt() + 
                "]["+ Lr_JCDM.getRemainamt() +"]"; 
        dumpLog(G_msg);
        
        // Here "full" means nothing has been paid yet (amt equals remainamt). A partly paid
        // document whose remainamt is zero is skipped.
        if (!fsutil.eq(Lr_JCDM.getAmt(), Lr_JCDM.getRemainamt())) { 
        	payfull_flag = "0";
        	if ( fsutil.eq(Lr_JCDM.getRemainamt(), G_zero) ) continue; // Amt = 0 skip
        } else {
        	payfull_flag = "1";
        }    
        
        G_msg = "Chk Cashbalance = ["+ l_cashbalance +"]"; 
        dumpLog(G_msg);
        // With no positive cash balance, the document is skipped entirely: no line or header is
        // updated and no payment rows are written.
        if (fsutil.gt(l_cashbalance, G_zero)) {
            rs_jcdd = C_SelJCDD1(conn,
                    Lr_JCDM.getCdreftype(),
                    Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdrefno());
           
            while (rs_jcdd.next()) {
                Lr_JCDD.fetchResult(rs_jcdd);
                
                G_msg = "Read Refer ["+ Lr_JCDD.getReftype() +"-"+
                                        bformat.formatDate(Lr_JCDD.getRefdate(), "yyyyMMdd")+ "-"+
                                        Lr_JCDD.getRefno() + "]"; 
                dumpLog(G_msg);
    			G_msg = "Before Amt ["+ Lr_JCDD.getAmt() +
    			        "] Remainamt ["+ Lr_JCDD.getRemainamt() + "]"; 
    			dumpLog(G_msg);

    			// The same reftype filter as the CN pass applies to the mode argument.
    			if (!(butil.isInset(_postintonly,"0,2"))&&
                     !butil.isInset(Lr_JCDD.getReftype(),"IN,IP,EN,EP")) {
    			   continue;
    			}
    			
                // On a partial document, lines with nothing left open are skipped; on a full one
                // every line is processed.
                if ( !((fsutil.eq(payfull_flag, "0") && fsutil.gt(Lr_JCDD.getRemainamt(), G_zero)) ||
    			     fsutil.eq(payfull_flag, "1")) ) {
                	continue;
                }

    			if (fsutil.eq(payfull_flag,"0")) {
			    	// Remain
					tmpamt = Lr_JCDD.getRemainamt() ;
					G_msg = "Temp Amt ["+ tmpamt +"]"; 
					dumpLog(G_msg);
						 
					// The line gets the least of the cash left, its own remainamt and the
					// document's TotalAmt. For example, cash 1000 with a line remain of 600 and
					// TotalAmt 900 gives 600, leaving cash 400 and TotalAmt 300; a next line with
					// remain 500 then gets 300 and keeps 200 open.
					Lr_JCDD.setAmt(l_cashbalance.min(tmpamt));
					Lr_JCDD.setAmt(Lr_JCDD.getAmt().min(TotalAmt));
					     
					l_cashbalance = l_cashbalance.subtract(Lr_JCDD.getAmt());
					      
					keep_remain = Lr_JCDD.getAmt() ;
						  
					// A line paid in full drops to zero; otherwise the paid part is subtracted
					// from its remainamt.
					if (fsutil.gt(Lr_JCDD.getRemainamt(), Lr_JCDD.getAmt())) 
	    				Lr_JCDD.setRemainamt(Lr_JCDD.getRemainamt().subtract(Lr_JCDD.getAmt()));
 		            else 
	    				Lr_JCDD.setRemainamt(G_zero);
			    } 
    			else if(fsutil.eq(Lr_JCDD.getSubtype(), G_zero)) { // fullflag = 1
		    		// zero subtype: give the amount back to the cash balance
		    		keep_remain = G_zero ;
		    		// No payment detail follows for such a line (keep_remain is zero), but its
		    		// amount is still staged into tjcdd below if positive.
		    		l_cashbalance = l_cashbalance.add(Lr_JCDD.getAmt());
		    	} 
                else { // subtype > 0...ger Amt and Remain
		    		// Pays as much of the line amount as the cash allows. For example, cash 250
		    		// against amt 400 and remain 400 leaves remain 150, amt 250 and keep_remain
		    		// 400 - 150 = 250, and cash drops to 0.
		    		keep_remain2 = Lr_JCDD.getRemainamt() ;
		    		Lr_JCDD.setRemainamt(Lr_JCDD.getAmt().subtract(l_cashbalance.min(Lr_JCDD.getAmt())));
		    		Lr_JCDD.setAmt(l_cashbalance.min(Lr_JCDD.getAmt()));
		    		keep_remain = keep_remain2.subtract(Lr_JCDD.getRemainamt());
		    		l_cashbalance = l_cashbalance.subtract(Lr_JCDD.getAmt());
			    }
            
	            // Positive amounts are staged for JCBL; a zero amount is logged only.
	            if (fsutil.gt(Lr_JCDD.getAmt(), G_zero)) {
	            	G_msg = "Create JCBL with amt = ["+ Lr_JCDD.getAmt() +"]"; 
	            	dumpLog(G_msg);
		            
	            	sbtp019_1_insertTJCDD(conn, Lr_JCDD);	           		
	    	    }
	            else {
	            	G_msg = "Not Create JCBL Balance is zero."; 
	            	dumpLog(G_msg);
	            }
	            
	            // The document's open amount drops by what this line settled; in the partial case,
	            // reaching zero ends the loop.
	            TotalAmt = TotalAmt.subtract(keep_remain);

	            G_msg = "Update JCDD remain ["+ Lr_JCDD.getRemainamt() +"]"; 
	            dumpLog(G_msg);
	            Ex_UpdJCDD(conn, 
		                   Lr_JCDD.getRemainamt(), 
		                   Lr_JCDD.getCdreftype(),
		                   Lr_JCDD.getCdrefdate(),
		                   Lr_JCDD.getCdrefno(),
		                   Lr_JCDD.getCdseqno());
	            
	    		if (fsutil.gt(keep_remain, G_zero)) {
	    			Lr_JCDD.setAmt(keep_remain);
	    			G_msg = "Gen JRPD,JRCQ with ["+ Lr_JCDD.getReftype() +"-"+
                                                    bformat.formatDate(Lr_JCDD.getRefdate(), "yyyyMMdd")+ 
                                                    "-"+ Lr_JCDD.getRefno() +
                                                    "] Amt ["+ Lr_JCDD.getAmt() + "]"; 
	        	    dumpLog(G_msg);
                    
	                sbtp019_1_Gen_JRPD_JRCQ(conn, refconn, Lr_JCDD, _pdate);            	
	    		} 
	   			TotalGenAmt = TotalGenAmt.add(keep_remain);
	   					
	    		// CONDITION TO EXIT...
	    		if ( fsutil.eq(TotalAmt, G_zero) && fsutil.eq(payfull_flag, "0") ) {
	    			break; // partial payment fully allocated
	    		}
	    	} // repeat Ger For
	    		   			
	        rs_jcdd.close();

	        // As in the CN pass, the header is reduced and stamped, here only for documents that
	        // had cash to work with.
	        Lr_JCDM.setRemainamt(Lr_JCDM.getRemainamt().subtract(TotalGenAmt));
		    G_msg = "Update JCDM RemainAmt ["+ Lr_JCDM.getRemainamt() +"]"; 
		    dumpLog(G_msg);
		    Ex_UpdJCDM(conn, 
			           Lr_JCDM.getRemainamt(),
			           _pdate,
	                   Lr_JCDM.getCdreftype(),
	                   Lr_JCDM.getCdrefdate(),
	                   Lr_JCDM.getCdrefno());
		    if (fsutil.gt(TotalGenAmt, G_zero)) {
                Lr_JCDM.setAmt(TotalGenAmt);
	    		G_msg = "Gen JRPM,JCQ of ["+ Lr_JCDM.getCdreftype() +"-"+
                bformat.formatDate(Lr_JCDM.getCdrefdate(), "yyyyMMdd") +"-"+
		        Lr_JCDM.getCdrefno() +
                "] with Amt ["+ Lr_JCDM.getAmt() +"]"; 
		        dumpLog(G_msg);
                // Passing the pre-run amounts lets sbtp019_1_Gen_JRPM_JCQ raise overdue interest
                // when the payment date falls after the due date.
                sbtp019_1_Gen_JRPM_JCQ(conn, refconn, Lr_JCDM, keep_jcdmamt, keep_jcdmremamt, _pdate);	
		    }
        }
      } // while read JCDM
      rs_jcdm.close();
      
	  // Insert JCBL from tempory
	  sbtp019_1_post_tempJCDD2JCBL(conn, refconn, _pdate, "DN");
      		  
      // Drops the work table created at the start of the run; the next run recreates it through
      // createTempJCDD.
      TemporaryTable t = createTemporaryTable("tjcdd");
      t.drop(conn);
	} // end DN

/**
 * Builds the JCBL row for one staged jcdd line, using the cash-balance rule from TCBR. In a normal
 * run it also sets gendate, updates mcbl through SBTP019S2 and inserts the row. In repost mode the
 * row is only built and returned, with its seqno taken from _seqno or a new sequence.
 */
public JCBLContent sbtp019_1_create_JCBL_cashbal (Connection conn, Connection refconn,
                                		          JCDDContent Lr_JCDD,
                                		          Date _pdate,
                                		          String _seqno) throws Exception {

	  JCBLContent Lr_JCBL = new JCBLContent();
	  Lr_JCBL.init(getGlobal());
	
	  TCBRContent Lr_TCBR = new TCBRContent();
	  Lr_TCBR.init(getGlobal());
	  
	  // The rule is looked up by reftype, both transtypes and subtype, with "0" as the last
	  // selector.
	  Lr_TCBR = jcblib.find_CBrule(conn,Lr_JCDD.getReftype(), 
	                               Lr_JCDD.getTranstype1(), 
			                       Lr_JCDD.getTranstype2(), 
	                               Lr_JCDD.getSubtype(), 
	                               "0");
	
	  // A missing rule (no cbreftype) is logged and passed to abort().
	  if (Lr_TCBR.getCbreftype() ==null) {
	      G_msg = "Not Found CBrule ["+ Lr_JCDD.getReftype() +"-"+ 
	                                    Lr_JCDD.getTranstype1() +"-"+ 
	                                    Lr_JCDD.getTranstype2() +"-"+ 
	                                    Lr_JCDD.getSubtype() + "] in TCBR."; 
	      dumpLog(G_msg);
	      abort();
	  }
	  Lr_JCBL.setCustacct(Lr_JCDD.getCustacct());
	  Lr_JCBL.setCustcode(Lr_JCDD.getCustcode());
	  Lr_JCBL.setAccount(Lr_JCDD.getAccount());
	  Lr_JCBL.setSubtype(Lr_JCDD.getSubtype());
	  Lr_JCBL.setCbreftype(Lr_JCDD.getReftype());
	  Lr_JCBL.setCbrefdate(Lr_JCDD.getRefdate());
	  Lr_JCBL.setCbrefno(Lr_JCDD.getRefno());
	  Lr_JCBL.setReftype(Lr_JCDD.getReftype());
	  Lr_JCBL.setRefdate(Lr_JCDD.getRefdate());
	  Lr_JCBL.setRefno(Lr_JCDD.getRefno());
	  Lr_JCBL.setCdreftype(Lr_JCDD.getCdreftype());
	  Lr_JCBL.setCdrefdate(Lr_JCDD.getCdrefdate());
	  Lr_JCBL.setCdrefno(Lr_JCDD.getCdrefno());
	  Lr_JCBL.setTranstype1(Lr_JCDD.getTranstype1());
	  Lr_JCBL.setTranstype2(Lr_JCDD.getTranstype2());
	  Lr_JCBL.setSubtype(Lr_JCDD.getSubtype());
	  Lr_JCBL.setAmt(Lr_JCDD.getAmt());

	  // A DN line due after PS.KNDATE, in a run with G_Effdate set, is posted on G_Effdate, and
	  // the due date of the whole document, header and every line, is moved to match. Otherwise
	  // due date and post date are the posting date.
	  if (fsutil.gt(Lr_JCDD.getDuedate(),PS.KNDATE)
              && (fsutil.eq(Lr_JCDD.getCdreftype(),"DN"))
		      && G_Effdate != null ) {
          Lr_JCBL.setDuedate(G_Effdate);  
          Lr_JCBL.setPostdate(G_Effdate);
	      // Update JCDM and JCDD due date
          Ex_UpdJCDM2(conn, 
                      Lr_JCBL.getDuedate(),
                      Lr_JCDD.getCdreftype(),
	                  Lr_JCDD.getCdrefdate(),
	                  Lr_JCDD.getCdrefno());
          Ex_UpdJCDD2(conn, 
                      Lr_JCBL.getDuedate(),
                      Lr_JCDD.getCdreftype(),
	                  Lr_JCDD.getCdrefdate(),
	                  Lr_JCDD.getCdrefno());
	  } else {
		  Lr_JCBL.setDuedate(_pdate);
		  Lr_JCBL.setPostdate(_pdate);
	  }
	  
	  Lr_JCBL.setXchgmkt(Lr_JCDD.getXchgmkt());
	  Lr_JCBL.setReposttype(null);
	  Lr_JCBL.setRepostdate(null);
	  Lr_JCBL.setRepostno(null);
	  Lr_JCBL.setImgrule(Lr_TCBR.getImgrule());
	  Lr_JCBL.setAdvrule(Lr_TCBR.getAdvrule());
	  Lr_JCBL.setCashrule(Lr_TCBR.getCashrule());
	  Lr_JCBL.setAvailrule(Lr_TCBR.getAvailrule());
	  Lr_JCBL.setMargrule(Lr_TCBR.getMargrule());
	  Lr_JCBL.setAvailmargrule(Lr_TCBR.getAvailmargrule());
	  
      // Repost mode makes the seqno from _seqno (or a fresh sbtp019_1_genjcblseqno when null). A
      // normal run hands out the running sequence and steps it by ONE_THOUSAND, so successive rows
      // are spaced that far apart.
      if (PS.KN_REPOST != 0) {
          if(_seqno != null)
            Lr_JCBL.setSeqno(new BigDecimal(_seqno));
          else
            Lr_JCBL.setSeqno(sbtp019_1_genjcblseqno(_pdate));
      } else {
        Lr_JCBL.setSeqno(Gr_jcbl_seqno);
		Gr_jcbl_seqno = Gr_jcbl_seqno.add(ONE_THOUSAND);
      }
      // Gendate is counted from the jcdd line's due date, not from the post date set above.
      if (PS.KN_REPOST == 0) {
          Lr_JCBL = find_CB_gendate(conn, refconn, 
        		                    Lr_JCDD.getReftype(),
                                    Lr_JCDD.getTranstype1(), 
                                    Lr_JCDD.getTranstype2(),
                                    Lr_JCDD.getSubtype(), 
                                    Lr_JCDD.getDuedate(), 
                                    Lr_JCBL);
          
          // Update MCBL
          HashMap upd_hash = sbtp019_2.post_update_MCBL_cashbal(conn, Lr_JCBL, _pdate);
          
          // The mcbl update must run before the insert, because it supplies the have_stock value
          // stored on the row.
          Lr_JCBL.setHavestock((String)upd_hash.get("have_stock"));
          G_msg = "**Ins JCBL ["+ Lr_JCBL.getReftype() +"-"+Lr_JCBL.getRefdate()+"-"+Lr_JCBL.getRefno()+"] Amt [" + 
                  Lr_JCBL.getAmt() + "]";  
          dumpLog(G_msg);
		  Lr_JCBL.insert(conn);
      }
	  return Lr_JCBL;
	} // end procedure

public void sbtp019_1_Gen_JRPD_JRCQ(Connection conn, Connection refconn, JCDDContent Lr_JCDD, Date _pdate) throws Exception {

  // JRPD must be group by Cdrefer		  
  // amt = sum of payamt
  if ( keep_JRCQ.getCdreftype()==null && 
       keep_JRCQ.getCdrefdate()==null  && 
       keep_JRCQ.getCdrefno()==null ||
       !fsutil.eq(Lr_JCDD.getCdreftype(),keep_JRCQ.getCdreftype()) ||
       !fsutil.eq(Lr_JCDD.getCdrefdate(),keep_JRCQ.getCdrefdate()) ||
       !fsutil.eq(Lr_JCDD.getCdrefno(),keep_JRCQ.getCdrefno())) {
	
	  // The comparison above runs against keep_JRCQ before it is overwritten below, so it sees the
	  // cdrefer of the previous call; all fields null, as on the very first call, also starts a
	  // new reference.
	  if (fsutil.eq(Lr_JCDD.getCdreftype(), "DN"))
	      keep_JRPD.setRpreftype("RV");
	  else
	      keep_JRPD.setRpreftype("PV");
	  keep_JRPD.setRprefdate(_pdate);
	  keep_JRPD.setRprefno(grefer.generateRefNo("#####", keep_JRPD.getRpreftype(),String.valueOf(keep_JRPD.getRprefdate())));
	  keep_JRPD.setRpseqno(0);
  }
  keep_JRPD.setRpseqno(keep_JRPD.getRpseqno()+1);

  keep_JRPD.setReftype(Lr_JCDD.getReftype());
  keep_JRPD.setRefdate(Lr_JCDD.getRefdate());
  keep_JRPD.setRefno(Lr_JCDD.getRefno());
  keep_JRPD.setSeqno(Lr_JCDD.getSeqno());
  keep_JRPD.setPayamt(Lr_JCDD.getAmt());
  keep_JRPD.setPaidamt(G_zero);
  keep_JRPD.setReturnamt(G_zero);
  keep_JRPD.setXchgmkt(Lr_JCDD.getXchgmkt());
  
  // Trade ids are looked up per call from the line's account and market.
  TRXContent edata = alib.getTrxInfo(conn, Lr_JCDD.getAccount(),Lr_JCDD.getXchgmkt());
  keep_JRPD.setTrxbranch(edata.getTrxbranch());
  keep_JRPD.setTrxmktid(edata.getTrxmktid());
  keep_JRPD.setTrxteamid(edata.getTrxteamid());
  keep_JRPD.setTrxsettleid(edata.getTrxsettleid());
  
  // Ins jrpd
  keep_JRPD.insert(conn);
	
  // Ins JRCQ
  keep_JRCQ.setRpreftype(keep_JRPD.getRpreftype());
  keep_JRCQ.setRprefdate(keep_JRPD.getRprefdate());
  keep_JRCQ.setRprefno(keep_JRPD.getRprefno());
  // jrcq ties the payment reference back to the document and item, with the settled amount as
  // matamt.
  keep_JRCQ.setPaytype("60");
  keep_JRCQ.setCdreftype(Lr_JCDD.getCdreftype());
  keep_JRCQ.setCdrefdate(Lr_JCDD.getCdrefdate());
  keep_JRCQ.setCdrefno(Lr_JCDD.getCdrefno());
  keep_JRCQ.setReftype(Lr_JCDD.getReftype());
  keep_JRCQ.setRefdate(Lr_JCDD.getRefdate());
  keep_JRCQ.setRefno(Lr_JCDD.getRefno());
  keep_JRCQ.setSeqno(Lr_JCDD.getSeqno());
  keep_JRCQ.setMatamt(Lr_JCDD.getAmt());
  keep_JRCQ.setSharecode(Lr_JCDD.getSharecode());
  
  keep_JRCQ.insert(conn);
}

/**
 * Writes the jrpm header and the JCQ entry for a document settled in this run, taking the
 * reference from keep_JRPD and the cdrefer from keep_JRCQ; it therefore relies on
 * sbtp019_1_Gen_JRPD_JRCQ having just run for the same document. Then it marks a CN's mcq rows as
 * processed, or checks a DN for overdue interest.
 */
public void sbtp019_1_Gen_JRPM_JCQ (Connection conn, Connection refconn,
                                    JCDMContent Lr_JCDM, BigDecimal _amt, 
                                    BigDecimal _remainamt, Date _pdate) 
                                    throws Exception {
	// local var
	JRPMContent Lr_JRPM = new JRPMContent();
	Lr_JRPM.init(getGlobal());
	
	// Gen JRPM refer
	Lr_JRPM.setRpreftype(keep_JRPD.getRpreftype());
    Lr_JRPM.setRprefdate(keep_JRPD.getRprefdate());
	Lr_JRPM.setRprefno(keep_JRPD.getRprefno());
	// The cdrefer comes from keep_JRCQ rather than from Lr_JCDM, so both headers match the payment
	// lines just written.
	Lr_JRPM.setCdreftype(keep_JRCQ.getCdreftype());
	Lr_JRPM.setCdrefdate(keep_JRCQ.getCdrefdate());
	Lr_JRPM.setCdrefno(keep_JRCQ.getCdrefno());	
	Lr_JRPM.setTranstype1(Lr_JCDM.getTranstype1());
	Lr_JRPM.setTranstype2(Lr_JCDM.getTranstype2());
	Lr_JRPM.setCusttype(Lr_JCDM.getCusttype());
	Lr_JRPM.setCustacct(Lr_JCDM.getCustacct());
	Lr_JRPM.setCustcode(Lr_JCDM.getCustcode());
	Lr_JRPM.setAccount(Lr_JCDM.getAccount());		
	Lr_JRPM.setDuepostflag("1");
	// The caller has already set the header's amt to the total settled this run, so payamt and the
	// JCQ amounts equal that total, not the document's original amount.
	Lr_JRPM.setPayamt(Lr_JCDM.getAmt());
	Lr_JRPM.setUserid("9999999999");
	Lr_JRPM.setUserbranch("00");
	Lr_JRPM.setPrintflag("0");
	Lr_JRPM.setXchgmkt(Lr_JCDM.getXchgmkt());
	// Same effective-date rule as the JCBL: G_Effdate for a DN due after PS.KNDATE when it is set,
	// the posting date otherwise.
	if (fsutil.gt(Lr_JCDM.getDuedate(),PS.KNDATE) 
              && fsutil.eq(Lr_JCDM.getCdreftype(),"DN")
              && G_Effdate != null ) {
          Lr_JRPM.setEffdate(G_Effdate);
	} else {
          Lr_JRPM.setEffdate(_pdate);
	}
	Lr_JRPM.setTrxbranch(keep_JRPD.getTrxbranch());
	Lr_JRPM.setTrxmktid(keep_JRPD.getTrxmktid());
	Lr_JRPM.setTrxsettleid(keep_JRPD.getTrxsettleid());
	Lr_JRPM.setTrxteamid(keep_JRPD.getTrxteamid());
	
	// Ins JRPM
	Lr_JRPM.insert(conn);
	
	// Gen JCQ refer
	JCQContent Lr_JCQ = new JCQContent();
	Lr_JCQ.init(getGlobal());
	Lr_JCQ.setRpreftype(keep_JRPD.getRpreftype());
	Lr_JCQ.setRprefdate(keep_JRPD.getRprefdate());
	Lr_JCQ.setRprefno(keep_JRPD.getRprefno());
	Lr_JCQ.setPaytype("60");
	Lr_JCQ.setCusttype(Lr_JCDM.getCusttype());
	Lr_JCQ.setCustacct(Lr_JCDM.getCustacct());
	Lr_JCQ.setCustcode(Lr_JCDM.getCustcode());
	Lr_JCQ.setAccount(Lr_JCDM.getAccount());
	if (fsutil.gt(Lr_JCDM.getDuedate(),PS.KNDATE) 
              && fsutil.eq(Lr_JCDM.getCdreftype(), "DN")
              && G_Effdate != null ) {
           Lr_JCQ.setEffdate(G_Effdate);
	} else {
		Lr_JCQ.setEffdate(_pdate);
	}
	   
	// Settle and clearing dates both follow the chosen effective date.
	Lr_JCQ.setSettledate(Lr_JCQ.getEffdate());
	Lr_JCQ.setClearingdate(Lr_JCQ.getEffdate());
	Lr_JCQ.setRetrycur(0);
	Lr_JCQ.setTotalamt(Lr_JCDM.getAmt());
	Lr_JCQ.setUseamt(Lr_JCDM.getAmt());
	Lr_JCQ.setPostflag("1");
	Lr_JCQ.setPostdate(null);
	Lr_JCQ.setCdreftype(keep_JRCQ.getCdreftype());
	Lr_JCQ.setCdrefdate(keep_JRCQ.getCdrefdate());
	Lr_JCQ.setCdrefno(keep_JRCQ.getCdrefno());
	Lr_JCQ.setUserid("9999999999");
	Lr_JCQ.setUserbranch("00");
	Lr_JCQ.setTrxbranch(keep_JRPD.getTrxbranch());
	Lr_JCQ.setTrxmktid(keep_JRPD.getTrxmktid());
	Lr_JCQ.setTrxsettleid(keep_JRPD.getTrxsettleid());
	Lr_JCQ.setTrxteamid(keep_JRPD.getTrxteamid());
	Lr_JCQ.setEditdate(FsUtility.strToDate(G_current,"yyyy-MM-dd"));
	Lr_JCQ.setEdittime(G_time);
	// Receive information must be loaded for the account before getReceiveInfo is read, which is
	// why these two calls come in this order.
	alib.loadRecPayInfo(conn, Lr_JCQ.getAccount());
	Lr_JCQ.setClearbankcode(alib.getReceiveInfo("TRADE").getClearbankcode());
	Lr_JCQ.insert(conn, refconn, null, null);
	
	// Update MCQ for credit notes
	if (fsutil.eq(Lr_JRPM.getCdreftype(), "CN")) {
		// Marking the CN's mcq rows here keeps them out of later runs of the first pass.
		Ex_UpdMCQ (conn,
			       Lr_JRPM.getRpreftype(),
                   Lr_JRPM.getRprefdate(),
			       Lr_JRPM.getRprefno(),
                   _pdate,
			       Lr_JRPM.getCdreftype(), 
			       Lr_JRPM.getCdrefdate(),
                   Lr_JRPM.getCdrefno());
	}
	// Interest is raised only when the effective payment date is after the document's due date, so
	// a payment on or before the due date creates no overdue rows.
	if (fsutil.eq(Lr_JCDM.getCdreftype(), "DN") 
              && fsutil.gt(Lr_JRPM.getEffdate(), Lr_JCDM.getDuedate())) {
		sbtp019_1_GenCB_overdue (conn, refconn,
			                    Lr_JCDM, Lr_JRPM, 
                                _amt, _remainamt,
                                _pdate);
	}
} // end procedure

/**
 * Builds a sequence base from the current date and time at the moment of the call, whatever date
 * is passed in. The digits are yyyyMMdd, then HHmmss, then ONE_THOUSAND formatted to ten digits,
 * all joined into one BigDecimal.
 */
public BigDecimal sbtp019_1_genjcblseqno (Date _pdate) throws Exception {

		BigDecimal _seqno = G_zero;
		Time _time = null;
		String _txttime = "";
		String _txttime1 = "";
		String _sseqno = "";

		_pdate = BeanUtility.getCurrentDate();
		_time  = BeanUtility.getCurrentTime();
		_txttime = _time.toString();
		// java.sql.Time prints as hh:mm:ss, so these three substrings drop the colons; for example
		// "14:05:09" becomes "140509".
		_txttime1 = _txttime.substring(0, 2) + _txttime.substring(3, 5) + _txttime.substring(6, 8);
		// Joined as text, not added, so the date and time digits sit above the ten-digit part that
		// the per-row ONE_THOUSAND steps advance.
		_sseqno = bformat.formatDate(_pdate,"yyyyMMdd") + _txttime1 + bformat.formatDecimal(ONE_THOUSAND, "0000000000");

		_seqno = new BigDecimal(_sseqno);

		return _seqno;
	}

/**
 * Limits both selections to one account; takes effect only for queries built after this call.
 */
public void setAccount(String _account) {
          setProperty("account", _account);
        }
/**
 * Stored directly in the property map, so a null is stored as is and getDuedate then returns it,
 * leaving the cutoff off.
 */
public void setDuedate(Date _duedate) {
         	getProperties().put("duedate", _duedate);
        }
/**
 * Parses the text with butil.parseSQLDate and stores the result through the Date setter.
 */
public void setDuedate(String duedate) {
		setDuedate(butil.parseSQLDate(duedate));
        }
/**
 * Stored in the property map, but only copied into G_Effdate when initial runs, so this must be
 * set before initial.
 */
public void setEffdate(Date _effdate) {
         	getProperties().put("effdate", _effdate);
        }
        
public void setEffdate(String effdate) {
 		setEffdate(butil.parseSQLDate(effdate));
        }
/**
 * Like effdate, read into G_Postintonly only by initial; setting it afterwards does not change the
 * current run's selection mode.
 */
public void setPostintonly(String _postintonly) {
          setProperty("postintonly", _postintonly);
        }
}
