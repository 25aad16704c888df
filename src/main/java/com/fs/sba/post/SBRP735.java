/*
 * For one post date, finds CN pay rows in MCQ and DN rows in MAR that are status '3', pay type
 * '02' and not yet received. For each detail line of those notes in JCDD, it writes a JCBL entry,
 * applies that entry's TCBR rules to the account's MCBL balances, and rebuilds the account's HMCBL
 * snapshot for the date. Each MCQ or MAR row is then stamped with a receive date, and both selects
 * skip stamped rows. In the CN pass, a JCDM amount that differs from the MCQ amount switches each
 * line to its JCM share for the pay row. post sets G_dbprefix before C_SelMAR puts it into SQL.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.smart.db.HMCBLContent;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.MARContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.TCBRContent;
import com.fs.dev.smart.lib.JCBLCreditBalanceLibrary;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * post holds the run logic: the CN pass, then the DN pass, then a return of 0.
 */
public class SBRP735 extends SBAPost {
	/**
	 * Put directly into the SQL text of C_SelMAR in front of fn_is_custacct. post sets it from the
	 * global variable DBPREFIX, or to empty when that is not defined.
	 */
	private String G_dbprefix="";
	/**
	 * Scratch text for log messages, overwritten before each use.
	 */
	private String prg_msg1;
	private BigDecimal G_ZERO = BigDecimal.ZERO;
	/**
	 * Gap between consecutive JCBL sequence numbers on one post date.
	 */
	private BigDecimal G_1000 = ONE_THOUSAND;
	/**
	 * The six codes that isInset accepts for image and advance rules: a letter, then a signed
	 * multiplier.
	 */
	String Gr_Set_Rule ="F1,F+1,F-1,L1,L+1,L-1";
	public SBRP735() {
		super("SBRP735");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP735");
	}
	
	/**
	 * Runs the post with the connection pool turned off only when arguments are given; otherwise
	 * it prints usage. Any failure exits with 1, and an SQLException also prints its error code. A
	 * normal run exits with 0.
	 */
	public static void main(String[] args) {
		try{
			if (args.length > 0) {
				SBRP735 poster = new SBRP735();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else {
				usage();
			}
		}
		catch (SQLException e) {
			e.printStackTrace(System.err);
			System.err.println("ERROR CODE : "+e.getErrorCode());
			System.exit(1);
		}
		catch (Throwable t){
			t.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}
	public static void usage() {
		usage(SBRP735.class);
		usageInfo();
	}
	/**
	 * Appends this class's revision to the parent's version text.
	 */
	public String fetchVersion() {
		return super.fetchVersion() + SBRP735.class+ "=$Revision: 1.1 $\n";
	}
	
	public String getInformation(){
		return "Post of SBRP735";
	}

	/**
	 * The ordering keeps all pay sequences of one CN next to each other.
	 */
	private ResultSet C_SelMCQ(Connection conn, Date _date) throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from mcq ");
		knsql.append("  where s_cdreftype = 'CN' ");
		knsql.append("    and s_status    = '3' ");
		knsql.append("    and s_paytype   = '02' ");
		knsql.append("    and s_postdate  =  ?postdate ");
		knsql.append("    and s_receivedate is null ");
		knsql.append("  order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno ");
		knsql.setParameter("postdate", _date);
		return knsql.executeQuery(conn);
	}
	/**
	 * post compares the amount returned here with the MCQ amount to decide whether the CN is
	 * split.
	 */
	private BigDecimal C_SelJCDM1(Connection conn, MCQContent mcq_rec) throws Exception{
		BigDecimal result = new BigDecimal(-1);
		ResultSet rs = null;
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select s_amt ");
		knsql.append("   from jcdm ");
		knsql.append("  where s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate());
		knsql.setParameter("cdrefno", mcq_rec.getCdrefno());
		knsql.setParameter("cdreftype", mcq_rec.getCdreftype());
		rs = knsql.executeQuery(conn);
		// With no JCDM row the result stays -1. A null column returns null.
		if( rs != null && rs.next()) {
			result = rs.getBigDecimal("s_amt");
		}
		close(rs);
		return result;
	}

	/**
	 * Each row returned here becomes one JCBL entry. The same query serves both the CN and the DN
	 * pass.
	 */
	private ResultSet C_SelJCDD1(Connection conn,String _cdreftype,Date _cdrefdate,String _cdrefno) throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from jcdd ");
		knsql.append("  where s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("  order by s_subtype,s_reftype,s_refdate,s_refno ");
		knsql.setParameter("cdrefdate",_cdrefdate);
		knsql.setParameter("cdrefno",_cdrefno);
		knsql.setParameter("cdreftype",_cdreftype);
		return knsql.executeQuery(conn);
	}

	/**
	 * Matches the full key including cdseqno, so only this pay row gets PS.KNDATE. Once stamped,
	 * the row no longer meets C_SelMCQ's null receive-date test.
	 */
	private void Ex_UpdMCQ(Connection conn,MCQContent mcq_rec) throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mcq ");
		knsql.append("   set s_receivedate = ?receivedate ");
		knsql.append(" where s_cdrefdate   = ?cdrefdate ");
		knsql.append("   and s_cdrefno     = ?cdrefno ");
		knsql.append("   and s_cdreftype   = ?cdreftype ");
		knsql.append("   and s_cdseqno     = ?cdseqno "); 
		knsql.setParameter("receivedate",PS.KNDATE);
		knsql.setParameter("cdrefdate",mcq_rec.getCdrefdate());
		knsql.setParameter("cdrefno",mcq_rec.getCdrefno());
		knsql.setParameter("cdreftype",mcq_rec.getCdreftype());
		knsql.setParameter("cdseqno",mcq_rec.getCdseqno());
		knsql.executeUpdate(conn);
	}

	/**
	 * Same stamping as Ex_UpdMCQ, applied to one MAR row, which C_SelMAR then skips.
	 */
	private void Ex_UpdMAR(Connection conn,MARContent mar_rec) throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mar ");
		knsql.append("   set s_receivedate = ?receivedate ");
		knsql.append(" where s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno = ?cdrefno ");
		knsql.append("   and s_cdreftype = ?cdreftype "); 
		knsql.append("   and s_cdseqno   = ?cdseqno ");
		knsql.setParameter("receivedate",PS.KNDATE);
		knsql.setParameter("cdrefdate",mar_rec.getCdrefdate());
		knsql.setParameter("cdrefno",mar_rec.getCdrefno());
		knsql.setParameter("cdreftype",mar_rec.getCdreftype());
		knsql.setParameter("cdseqno",mar_rec.getCdseqno());
		knsql.executeUpdate(conn);
	}


	/**
	 * Clears the date's snapshot for this account and market, so each rebuild replaces the rows
	 * written by an earlier line of the same account instead of adding to them.
	 */
	private void Ex_DelHMCBL(Connection conn,JCDDContent jcdd_rec,Date _date) throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from hmcbl ");
		knsql.append(" where s_account  = ?account ");
		knsql.append("   and s_postdate = ?postdate ");
		knsql.append("   and s_xchgmkt  = ?xchgmkt ");
		knsql.setParameter("account",jcdd_rec.getAccount());
		knsql.setParameter("postdate",_date);
		knsql.setParameter("xchgmkt",jcdd_rec.getXchgmkt());  
		knsql.executeUpdate(conn);
	}

	/**
	 * Writes back five balances only; s_margbalance is not part of this update.
	 */
	private void Ex_UpdMCBL(Connection conn,MCBLContent	mcbl_rec )throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mcbl ");
		knsql.append("   set s_imgbalance       = ?imgbalance, ");
		knsql.append("       s_advbalance       = ?advbalance, ");
		knsql.append("       s_cashbalance      = ?cashbalance, ");
		knsql.append("       s_availbalance     = ?availbalance, ");
		knsql.append("       s_availmargbalance = ?availmargbalance ");
		knsql.append(" where s_custacct         = ?custacct ");
		knsql.append("   and s_custcode         = ?custcode ");
		knsql.append("   and s_account          = ?account ");
		knsql.append("   and s_xchgmkt          = ?xchgmkt ");  
		knsql.setParameter("imgbalance",mcbl_rec.getImgbalance());
		knsql.setParameter("advbalance",mcbl_rec.getAdvbalance());
		knsql.setParameter("cashbalance",mcbl_rec.getCashbalance());
		knsql.setParameter("availbalance",mcbl_rec.getAvailbalance());
		knsql.setParameter("availmargbalance",mcbl_rec.getAvailmargbalance());
		knsql.setParameter("custacct",mcbl_rec.getCustacct());
		knsql.setParameter("custcode",mcbl_rec.getCustcode());
		knsql.setParameter("account",mcbl_rec.getAccount());
		knsql.setParameter("xchgmkt",mcbl_rec.getXchgmkt());
		knsql.executeUpdate(conn);
	}

	/**
	 * Leaves out accounts for which fn_is_custacct('FUTURES', ...) returns 1. The ordering makes
	 * rows of one DN adjacent, which the prevref check in post depends on.
	 */
	private ResultSet C_SelMAR(Connection conn,Date _date) throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from mar ");
		knsql.append("  where s_cdreftype = 'DN' ");
		knsql.append("    and "+G_dbprefix+"fn_is_custacct('FUTURES',s_custacct) != 1 ");
		knsql.append("    and s_status    = '3' ");
		knsql.append("    and s_paytype   = '02' ");
		knsql.append("    and s_postdate  = ?postdate ");
		knsql.append("    and s_receivedate is null ");
		knsql.append("  order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno ");
		knsql.setParameter("postdate",_date);
		return knsql.executeQuery(conn);
	}
	/**
	 * The balance update reads only the first row; the HMCBL rebuild copies every row.
	 */
	private ResultSet C_SelMCBL(Connection conn,String _account,String _xchgmkt) throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from mcbl ");
		knsql.append("  where s_account  = ?account ");
		knsql.append("    and s_xchgmkt  = ?xchgmkt ");
		knsql.setParameter("account",_account);
		knsql.setParameter("xchgmkt",_xchgmkt);
		return knsql.executeQuery(conn);
	}
	/**
	 * Returns max(s_seqno) + 1000 for the date. When the date has no rows, max is null and the
	 * start value is built. For example, a max of 5000 gives 6000.
	 */
	private BigDecimal sbrp735_1_gen_jcbl_seqno_cashbal(Connection conn,Date _date)throws Exception {
		ResultSet	rs;
		BigDecimal _seqno = this.G_ZERO;
		  KnSQL knsql = new KnSQL(this);
		  knsql.append(" select max(s_seqno) s_seqno ");
		  knsql.append("   from jcbl ");
		  knsql.append("  where s_postdate = ?postdate "); 
		  knsql.setParameter("postdate",_date);
		  rs = knsql.executeQuery(conn);
		if ( rs!=null && rs.next() ){
			_seqno = rs.getBigDecimal("s_seqno");
			if ( _seqno == null ){
				// The start value is the date as yyyyMMdd followed by 1000 padded to eight digits,
				// so it ends in 00001000.
				_seqno = new BigDecimal(bformat.formatDate(_date, "yyyyMMdd" )+bformat.formatDecimal(this.G_1000, "00000000"));
			}else{
				_seqno = _seqno.add(this.G_1000);
			}
		}
		close(rs);
		return _seqno;
	}
	/**
	 * Sums the JCM pay amounts linked to one MCQ pay sequence (type '02') for one JCDD line's
	 * reference and sequence. With no matching rows, SQL sum gives NULL and this returns null.
	 */
	private BigDecimal C_SelMCQ2(Connection conn,JCDDContent jcdd_rec,int _cdseqno) throws Exception{
		ResultSet rs;
		BigDecimal result = BigDecimal.ZERO;
		  KnSQL knsql = new KnSQL(this);
		  knsql.append(" select sum(b.s_payamt) s_payamt ");
		  knsql.append("   from mcq a,jcm b ");
		  knsql.append("  where a.s_cdrefdate = ?cdrefdate "); 
		  knsql.append("    and a.s_cdrefno   = ?cdrefno ");
		  knsql.append("    and a.s_cdreftype = ?cdreftype ");
		  knsql.append("    and a.s_cdseqno   = ?cdseqno ");
		  knsql.append("    and a.s_paytype   = '02' ");
		  knsql.append("    and b.s_refdate   = ?refdate ");
		  knsql.append("    and b.s_refno     = ?refno ");
		  knsql.append("    and b.s_reftype   = ?reftype ");  
		  knsql.append("    and b.s_seqno     = ?seqno ");
		  knsql.append("    and a.s_cdrefdate = b.s_cdrefdate ");
		  knsql.append("    and a.s_cdrefno   = b.s_cdrefno ");
		  knsql.append("    and a.s_cdreftype = b.s_cdreftype ");
		  knsql.append("    and a.s_cdseqno   = b.s_cdseqno ");
		  knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
		  knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
		  knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
		  knsql.setParameter("cdseqno", _cdseqno);
		  knsql.setParameter("refdate",jcdd_rec.getRefdate());
		  knsql.setParameter("refno", jcdd_rec.getRefno());
		  knsql.setParameter("reftype", jcdd_rec.getReftype());
		  knsql.setParameter("seqno", jcdd_rec.getSeqno());
		  rs = knsql.executeQuery(conn);
		if ( rs!=null && rs.next()) {
			result = rs.getBigDecimal("s_payamt");
		}
		close(rs);
		return result;
	}
	/**
	 * Loads the account and market's first MCBL row, or builds a zero-balance one from the JCBL
	 * identity. It applies the rules, then updates the existing row or inserts the new one.
	 */
	public void sbrp735_1_post_update_MCBL_cashbal(Connection conn,JCBLContent jcbl_rec,Date _pdate) throws Exception{
	    ResultSet	rs_mcbl;
	    HashMap margin_hash;
	    boolean found_mcbl = true;
	    MCBLContent	mcbl_rec = new MCBLContent();
	    mcbl_rec.init(getGlobal());
		rs_mcbl = C_SelMCBL(conn,jcbl_rec.getAccount(),jcbl_rec.getXchgmkt());
        if ( rs_mcbl!=null && rs_mcbl.next() ){
        	mcbl_rec.fetchResult(rs_mcbl);
        } else{
        	found_mcbl = false;
        	mcbl_rec.setCustacct(jcbl_rec.getCustacct());
            mcbl_rec.setCustcode(jcbl_rec.getCustcode());
            mcbl_rec.setAccount(jcbl_rec.getAccount());
            mcbl_rec.setXchgmkt(jcbl_rec.getXchgmkt());
            mcbl_rec.setImgbalance(G_ZERO);
            mcbl_rec.setAdvbalance(G_ZERO);
            mcbl_rec.setCashbalance(G_ZERO);
            mcbl_rec.setAvailbalance(G_ZERO);
            mcbl_rec.setMargbalance(G_ZERO);
            mcbl_rec.setAvailmargbalance(G_ZERO);
        }
        // The result set is closed before the balance work, which runs more statements on the same
        // connection.
        close(rs_mcbl);
        // The returned map holds the same two objects that were passed in, now changed in place.
        margin_hash = sbrp735_1_post_cash_margin_balance(conn,jcbl_rec,mcbl_rec);
        jcbl_rec = (JCBLContent) margin_hash.get("jcbl_rec");
        mcbl_rec = (MCBLContent) margin_hash.get("mcbl_rec");
        if (found_mcbl){
        	Ex_UpdMCBL(conn,mcbl_rec);    
        } else {
        	prg_msg1 = "Account "+jcbl_rec.getAccount();
        	log(prg_msg1);
        	mcbl_rec.insert(conn);
        }
	}
	/**
	 * Rule strings start with a letter, and the characters from position 1 on are parsed as a
	 * signed multiplier. Rules are read from jcbl_rec and applied to mcbl_rec in place.
	 */
	public HashMap sbrp735_1_post_cash_margin_balance(Connection conn,JCBLContent jcbl_rec,MCBLContent mcbl_rec) throws Exception {
		BigDecimal r_matcashamt   = G_ZERO;
		BigDecimal r_matavailamt  = G_ZERO;
		BigDecimal r_matavailmargamt = G_ZERO;
		// jcbl_rec is the object that is inserted later, so the cleared available rules are also
		// stored in JCBL.
		if ( fsutil.eq(jcbl_rec.getCbreftype(),"QR") && fsutil.eq(jcbl_rec.getReftype(),"DC") ){
			jcbl_rec.setAvailrule(null);
			jcbl_rec.setAvailmargrule(null);
		}
		// Image and advance rules outside Gr_Set_Rule are ignored. Null or empty rules also leave
		// the balance unchanged.
		if ( jcbl_rec.getImgrule()!=null && jcbl_rec.getImgrule().length()!=0  ){
			if ( butil.isInset(jcbl_rec.getImgrule(), Gr_Set_Rule) ){
				// The characters from 1 on ("+1" or "-1" of "F+1", "L-1" or "F-1", "1" of "F1")
				// are parsed as the signed multiplier. The amount times that
				// multiplier is added to the balance, so 500 under "L-1" lowers it by 500.
				mcbl_rec.setImgbalance(mcbl_rec.getImgbalance().add(jcbl_rec.getAmt().multiply(new BigDecimal(jcbl_rec.getImgrule().substring(1)))));
			}
		}
		if ( jcbl_rec.getAdvrule()!=null && jcbl_rec.getAdvrule().length()!=0) {
			if ( butil.isInset(jcbl_rec.getAdvrule(), Gr_Set_Rule) ){
				mcbl_rec.setAdvbalance(mcbl_rec.getAdvbalance().add(jcbl_rec.getAmt().multiply(new BigDecimal(jcbl_rec.getAdvrule().substring(1)))));
				// Holds the signed advance amount; a cash rule, if present, overwrites it.
				r_matcashamt = jcbl_rec.getAmt().multiply(new BigDecimal(jcbl_rec.getAdvrule().substring(1)));
			}
		}
		// The cash rule is not checked against Gr_Set_Rule. It must be at least two characters
		// long, because the substring(1,2) sign test needs position 1.
		if ( jcbl_rec.getCashrule()!=null && jcbl_rec.getCashrule().length()!=0 ){
			if ( !fsutil.eq(jcbl_rec.getCashrule().substring(1,2),"-")) {
				r_matcashamt  = jcbl_rec.getAmt();
			} else {
				r_matcashamt  = jcbl_rec.getAmt();
				// A debit is capped at the current cash balance. For example, amount 500 with cash
				// 300 under "F-1" debits 300 and leaves cash at 0. A credit ('+' or no sign in
				// position 1, as in "F1") is applied in full.
				if ( fsutil.gt(r_matcashamt,mcbl_rec.getCashbalance()) ) { 
					r_matcashamt = mcbl_rec.getCashbalance(); 
				}
			}
			mcbl_rec.setCashbalance(mcbl_rec.getCashbalance().add(r_matcashamt.multiply(new BigDecimal(jcbl_rec.getCashrule().substring(1)))));
		}
		// With 'F' first, the available balance absorbs the amount first and the rest goes to the
		// margin balance. Example: amount 500, available 300, "F-1" with margin rule "L-1" leaves
		// available at 0 and lowers the margin balance by 200.
		if ( jcbl_rec.getAvailrule()!=null && jcbl_rec.getAvailrule().length()!=0 ){
			if ( fsutil.eq(jcbl_rec.getAvailrule().substring(0,1),"F") ){
				if ( !fsutil.eq(jcbl_rec.getAvailrule().substring(1,2),"-"))  {
					r_matavailamt  = jcbl_rec.getAmt();
				} else {
					r_matavailamt  = jcbl_rec.getAmt();
					if ( fsutil.gt(r_matavailamt,mcbl_rec.getAvailbalance()) ){
						r_matavailamt = mcbl_rec.getAvailbalance();
					}
				}
				mcbl_rec.setAvailbalance(mcbl_rec.getAvailbalance().add(r_matavailamt.multiply(new BigDecimal(jcbl_rec.getAvailrule().substring(1)))));
				// Zero for a credit, since the whole amount went to the available balance.
				r_matavailmargamt = jcbl_rec.getAmt().subtract(r_matavailamt);
				if ( jcbl_rec.getAvailmargrule()!=null && jcbl_rec.getAvailmargrule().length()!=0 ){
					mcbl_rec.setAvailmargbalance(mcbl_rec.getAvailmargbalance().add(r_matavailmargamt.multiply(new BigDecimal(jcbl_rec.getAvailmargrule().substring(1)))));
				}
			} else {
				// A margin rule that is not a debit takes the whole amount, which leaves 0 for the
				// available balance.
				if ( jcbl_rec.getAvailmargrule()!=null && jcbl_rec.getAvailmargrule().length()!=0 && !fsutil.eq(jcbl_rec.getAvailmargrule().substring(1,2),"-") ){
			    	r_matavailmargamt  = jcbl_rec.getAmt();
				} else {
					r_matavailmargamt = mcbl_rec.getAvailmargbalance();
			        if ( fsutil.gt(r_matavailmargamt,jcbl_rec.getAmt()) ){ 
			        	r_matavailmargamt = jcbl_rec.getAmt(); 
			        }
				}
				if ( jcbl_rec.getAvailmargrule()!=null && jcbl_rec.getAvailmargrule().length()!=0 ){
					mcbl_rec.setAvailmargbalance(mcbl_rec.getAvailmargbalance().add(r_matavailmargamt.multiply(new BigDecimal(jcbl_rec.getAvailmargrule().substring(1)))));
				}
			    // The available balance gets whatever the margin step did not take.
			    r_matavailamt  = jcbl_rec.getAmt().subtract(r_matavailmargamt);
			    mcbl_rec.setAvailbalance(mcbl_rec.getAvailbalance().add(r_matavailamt.multiply(new BigDecimal(jcbl_rec.getAvailrule().substring(1)))));
			}
		}
		// Null margin balances become zero before the record is updated or inserted.
		if ( mcbl_rec.getMargbalance() == null ){
			mcbl_rec.setMargbalance(G_ZERO);
		}
		if ( mcbl_rec.getAvailmargbalance() == null ) {
			mcbl_rec.setAvailmargbalance(G_ZERO);
		}
		HashMap _hash = new HashMap();
		_hash.put("jcbl_rec", jcbl_rec);
		_hash.put("mcbl_rec", mcbl_rec);
		return _hash;
	}
	
	/**
	 * Defaults the post date to PS.KNDATE when none is given. The MCQ, JCDD and MAR records are
	 * reused across rows through fetchResult. The finally block closes any result set still open
	 * when an exception ends the loop.
	 */
	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
		log("Post with user id ["+userid+"]  branch ["+userbranch+"]");
		log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");
		if (getPostdate() == null) {
			setPostdate(PS.KNDATE);
		}
		int flag_split = 0;
		BigDecimal jcdm_amt = new BigDecimal(-1);
		ResultSet rs_jcdd = null;
		ResultSet rs_mar = null;
		ResultSet rs_mcq = null;
		MCQContent mcq_rec = new MCQContent();
		mcq_rec.init(getGlobal());
		JCDDContent jcdd_rec = new JCDDContent();
		jcdd_rec.init(getGlobal());
		MARContent mar_rec = new MARContent();
		mar_rec.init(getGlobal());
		// Must run before C_SelMAR, which puts this prefix into its SQL.
		G_dbprefix = (String) GlobalVariable.getVariable("DBPREFIX");
		if (G_dbprefix==null) 
			G_dbprefix = "";
		log("Process JCBL for CN ...");
		try {
		rs_mcq = C_SelMCQ(conn,getPostdate());
		while ( rs_mcq.next() ){
		    mcq_rec.fetchResult(rs_mcq);
			// The split state is reset for each MCQ row, so one CN's result does not carry over to
			// the next.
			flag_split = 0;
			jcdm_amt = new BigDecimal(-1);
			jcdm_amt = C_SelJCDM1(conn,mcq_rec);
			// C_SelJCDM1 returns -1 when no JCDM row exists, so a missing row, like a null s_amt,
			// leaves the flag at 0 and the full detail amount is posted.
			if ( jcdm_amt!=null && !fsutil.eq(jcdm_amt,new BigDecimal(-1)) && !fsutil.eq(jcdm_amt,mcq_rec.getAmt()) ) { 
				// For example, JCDM 1000 against MCQ 400 sets the split, so each line posts only
				// its JCM share for this pay sequence.
				flag_split = 1; 
			}	
			// Every JCDD line of the CN is posted for this MCQ row, with the row's cdseqno passed
			// along so a split line can find its share.
			rs_jcdd = C_SelJCDD1(conn,mcq_rec.getCdreftype(),mcq_rec.getCdrefdate(),mcq_rec.getCdrefno());
			while ( rs_jcdd.next() ){
			      jcdd_rec.fetchResult(rs_jcdd);
			      sbrp735_1_ProcessJCBL(conn,jcdd_rec,getPostdate(),flag_split,mcq_rec.getCdseqno());
			}
		    rs_jcdd.close();
		    // Stamped only after all its lines are posted; an exception part-way leaves the row
		    // unstamped.
		    Ex_UpdMCQ(conn,mcq_rec);
		}
		prg_msg1 = "Process JCBL for DN ...";
		log(prg_msg1);
		// The DN pass always posts the full JCDD amount, because the split flag stays 0 for every
		// MAR row; so a DN's lines are posted once, for its first MAR row of the date.
		flag_split = 0; 
		// A fresh detail record for the DN pass.
		jcdd_rec = new JCDDContent();
		jcdd_rec.init(getGlobal());
		String prevref = null;
		rs_mar = C_SelMAR(conn,getPostdate());
		while ( rs_mar.next() ){
		    mar_rec.fetchResult(rs_mar);
		    // Key of the DN. Because of C_SelMAR's ordering, equal keys come in a row, so
		    // comparing with the previous row is enough.
		    String ref = mar_rec.getCdreftype()+"-"+mar_rec.getCdrefdate()+"-"+mar_rec.getCdrefno();
		    if ( !ref.equals(prevref) ){
		    rs_jcdd = C_SelJCDD1(conn,mar_rec.getCdreftype(),mar_rec.getCdrefdate(),mar_rec.getCdrefno());
		    while ( rs_jcdd.next() ){
		    	jcdd_rec.fetchResult(rs_jcdd);
		    	// The line's own cdseqno is passed, but with the split flag at 0 it does not
		    	// affect the amount.
		    	sbrp735_1_ProcessJCBL(conn,jcdd_rec,getPostdate(),flag_split,jcdd_rec.getCdseqno());
		    }
		    rs_jcdd.close();
		    }
		    prevref = ref;
		    // Every MAR row is stamped, including later rows of a DN whose lines were already
		    // posted.
		    Ex_UpdMAR(conn,mar_rec);
		}
		} finally {
			close(rs_jcdd);
			close(rs_mar);
			close(rs_mcq);
		}
		log("End for Process.");
		log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");
		return 0;
	}
	/**
	 * The JCBL step updates MCBL first, so the snapshot taken next shows balances after this line.
	 */
	public void sbrp735_1_ProcessJCBL(Connection conn,JCDDContent jcdd_rec,Date _pdate,int flag_split,int _cdseqno) throws Exception {
		sbrp735_1_post_create_JCBL(conn, jcdd_rec, _pdate, flag_split, _cdseqno);
		sbrp735_1_Gen_HMCBLByAccount(conn, jcdd_rec, _pdate);
	}
	/**
	 * Replaces the date's HMCBL rows for the line's account and market with copies of every
	 * current MCBL row for them. Each copy is built through retain and stamped with the post date.
	 */
	public void sbrp735_1_Gen_HMCBLByAccount(Connection conn,JCDDContent jcdd_rec,Date _pdate ) throws Exception {
		MCBLContent mcbl_rec  = new MCBLContent();
		mcbl_rec.init(getGlobal());
		HMCBLContent hmcbl_rec;
		hmcbl_rec = new HMCBLContent();
		hmcbl_rec.init(getGlobal());
		Ex_DelHMCBL(conn,jcdd_rec,_pdate);
		ResultSet rs_mcbl = C_SelMCBL(conn,jcdd_rec.getAccount(),jcdd_rec.getXchgmkt());
		while ( rs_mcbl.next() ){
		     mcbl_rec.fetchResult(rs_mcbl);  
		     // A new object for each row, so no values from the previous copy remain.
		     hmcbl_rec = new HMCBLContent();
		     hmcbl_rec.init(getGlobal());
		     hmcbl_rec.retain(mcbl_rec); 
		     hmcbl_rec.setPostdate(_pdate); 
		     hmcbl_rec.insert(conn);
		}
		rs_mcbl.close();
	}
	/**
	 * Returns 1 both when it skips a line and when it writes one. A split line with no JCM amount
	 * is skipped with no JCBL row and no balance change.
	 */
	public int sbrp735_1_post_create_JCBL(Connection conn,JCDDContent jcdd_rec,Date _pdate,int flag_split,int _cdseqno)throws Exception {
		JCBLContent jcbl_rec = new JCBLContent();
		jcbl_rec.init(getGlobal());
		BigDecimal tmp_amt  = G_ZERO;
		
		if ( flag_split == 1 ){
			tmp_amt = new BigDecimal(-1);
			tmp_amt = C_SelMCQ2(conn,jcdd_rec,_cdseqno);
			// A null sum means no JCM rows match this line and pay sequence.
			if ( tmp_amt==null || fsutil.eq(tmp_amt,new BigDecimal(-1)) ) { return 1; }
			jcbl_rec.setAmt(tmp_amt);
		} else{ 
			jcbl_rec.setAmt(jcdd_rec.getAmt());
		}

		prg_msg1 = "===========================================================================================";
		log(prg_msg1);
		prg_msg1 = "Account : "+jcdd_rec.getAccount()+" Refer : "+jcdd_rec.getReftype()+"-"+jcdd_rec.getRefdate()+"-"+jcdd_rec.getRefno();
		log(prg_msg1);
		prg_msg1 = "Seqno : "+jcdd_rec.getSeqno()+" Amount : "+jcbl_rec.getAmt()+" Flag Split : "+flag_split;
		log(prg_msg1);
		TCBRContent tcbr_rec;
		JCBLCreditBalanceLibrary jcblib = new JCBLCreditBalanceLibrary(getGlobal());
		// The rule is looked up by the line's reference type, both transaction types and the
		// subtype, with "0" as the last argument. When no rule is found, the missing key is logged
		// and abort() is called.
		tcbr_rec = jcblib.find_CBrule(conn,jcdd_rec.getReftype(),jcdd_rec.getTranstype1(),jcdd_rec.getTranstype2(),jcdd_rec.getSubtype(),"0");
		if ( tcbr_rec.getCbreftype() == null ){
			prg_msg1 = "Not Found CBrule ["+jcdd_rec.getReftype()+"-"+jcdd_rec.getTranstype1()+"-"+jcdd_rec.getTranstype2()+"-"+jcdd_rec.getSubtype()+"] in TCBR.";
			log(prg_msg1);
			abort();
		}
		jcbl_rec.setCustacct(jcdd_rec.getCustacct());
		jcbl_rec.setCustcode(jcdd_rec.getCustcode());
		jcbl_rec.setAccount(jcdd_rec.getAccount());
		jcbl_rec.setSubtype(jcdd_rec.getSubtype());
		// The credit-balance reference is set to the line's own reference.
		jcbl_rec.setCbreftype(jcdd_rec.getReftype());
		jcbl_rec.setCbrefdate(jcdd_rec.getRefdate());
		jcbl_rec.setCbrefno(jcdd_rec.getRefno());
		jcbl_rec.setReftype(jcdd_rec.getReftype());
		jcbl_rec.setRefdate(jcdd_rec.getRefdate());
		jcbl_rec.setRefno(jcdd_rec.getRefno());
		jcbl_rec.setCdreftype(jcdd_rec.getCdreftype());
		jcbl_rec.setCdrefdate(jcdd_rec.getCdrefdate());
		jcbl_rec.setCdrefno(jcdd_rec.getCdrefno());
		jcbl_rec.setTranstype1(jcdd_rec.getTranstype1());
		jcbl_rec.setTranstype2(jcdd_rec.getTranstype2());
		jcbl_rec.setSubtype(jcdd_rec.getSubtype());
		jcbl_rec.setDuedate(_pdate);
		jcbl_rec.setPostdate(_pdate);
		jcbl_rec.setXchgmkt(jcdd_rec.getXchgmkt());
		jcbl_rec.setReposttype(null);
		jcbl_rec.setRepostdate(null);
		jcbl_rec.setRepostno(null);
		// These copied rules drive sbrp735_1_post_cash_margin_balance.
		jcbl_rec.setImgrule(tcbr_rec.getImgrule());
		jcbl_rec.setAdvrule(tcbr_rec.getAdvrule());
		jcbl_rec.setCashrule(tcbr_rec.getCashrule());
		jcbl_rec.setAvailrule(tcbr_rec.getAvailrule());
		jcbl_rec.setMargrule(tcbr_rec.getMargrule());
		jcbl_rec.setAvailmargrule(tcbr_rec.getAvailmargrule());
		// The sequence query reads rows already in JCBL, so each entry must be inserted before the
		// next line asks for a sequence.
		jcbl_rec.setSeqno(sbrp735_1_gen_jcbl_seqno_cashbal(conn,_pdate));
		jcbl_rec.setGendate(null);
		// Balances are applied before the insert, so any rules cleared there are saved as cleared.
		sbrp735_1_post_update_MCBL_cashbal(conn,jcbl_rec,_pdate);
		jcbl_rec.setHavestock("0");
		prg_msg1 = "**Ins JCBL ["+jcbl_rec.getReftype()+"-"+bformat.formatDate(jcbl_rec.getRefdate(),"yyyyMMdd")+"-"+jcbl_rec.getRefno()+"] Amt ["+jcbl_rec.getAmt()+"]";
		log(prg_msg1);
		// After this insert, the entry's seqno becomes the date's maximum for the next line.
		jcbl_rec.insert(conn);
		return 1;
	}
}
