/*
 * Posts a day's stock trading transactions from the jtr table, then generates customer
 * credit/debit notes and short-sell receive notes. post first builds and initialises the three
 * sub-posts, loads TCC2 settings into fields, and reads the margin rate for the posting date. It
 * then walks the jtr rows in customer and share order. Each row goes to SBTP011S1 together with
 * the previously processed row and the flags returned for that row, so per-customer state is
 * carried from row to row. After the loop, the CN/DN and short-sell steps each run once for the
 * posting date, and the count of jtr rows read is returned.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JTRContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.postlib.SBTP011S1;
import com.fs.sba.postlib.SBTP011S6;
import com.fs.sba.postlib.SBTP011S7;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Stock Post for Stock Trading Transaction
 */
public class SBTP011 extends SBAPost {
	/**
	 * Sub-posts created by setSubPost; they stay null until post calls it, so the other steps
	 * depend on post's order of calls.
	 */
	private SBTP011S1 sbtp011_1 = null;
	private SBTP011S6 sbtp011_6 = null;
	private SBTP011S7 sbtp011_7 = null;

	/**
	 * TCC2 value for PS.KNDATE, loaded by sbtp011s_prepareTCC2 and passed unchanged to every row.
	 */
	private String Gr_CBMargRateFlag = null;
	/**
	 * Stays "0" unless the TCC2 setting holds a non-empty value; a null or empty setting falls
	 * back to "0".
	 */
	private String G_MATSTOCKBYSHAREID = "0";
	/**
	 * True only when a jbodc table exists in the posting database.
	 */
	private boolean G_CBF2L = false;

	// Constructor
	public SBTP011() {
		super("SBTP011");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTP011");
	}

	// Main Post
	public static void main(String[] args) {
		// Any argument triggers a post with a non-pooled connection. An SQLException also prints
		// its vendor error code, any failure exits with status 1, and success exits with 0.
		try {
			if (args.length > 0) {
				SBTP011 poster = new SBTP011();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	// Main Usage
	public static void usage() {
		usage(SBTP011.class);
		usageInfo();
	}

	// Selects the day's JTR rows of markets 1, 2 and 9, ordered by share id
	// when stock matching by share id is enabled
	private ResultSet C_SelJTR1(final Connection conn, final String _branch,
			final Date _pdate) throws Exception {
		KnSQL knsql = getKnSQL();

		// Share-id ordering needs both the setting "1" and the jbodc table. The join with tst
		// sorts by b.s_shareid instead of share code, so each customer's rows for the same share
		// id sit next to each other.
		if (fsutil.eq(G_MATSTOCKBYSHAREID, "1") && G_CBF2L) {
			knsql.append("select a.* ");
			knsql.append("  from jtr a,tst b ");
			knsql.append(" where a.s_refdate   = ?s_refdate ");
			knsql.append("   and a.s_xchgmkt in ('1','2','9') ");
			knsql.append("   and a.s_sharecode = b.s_sharecode ");
			// Postflag "0" limits the query to the given branch; any other value selects every
			// branch.
			if (fsutil.eq(getPostflag(), "0")) {
				knsql.append(" and a.s_trxbranch = ?s_trxbranch ");
				knsql.setParameter("s_trxbranch", _branch);
			}
			// Sorting by branch, account and customer first keeps each customer's rows consecutive
			// for the row-by-row processing in post.
			knsql.append(" order by a.s_trxbranch,a.s_custacct,a.s_custcode, ");
			knsql
					.append("          b.s_shareid,a.s_directmatch desc,s_purpose,a.s_refno ");
		} else {
			knsql.append("select * ");
			knsql.append("  from jtr ");
			knsql.append(" where s_refdate = ?s_refdate ");
			knsql.append("   and s_xchgmkt in ('1','2','9') ");
			if (fsutil.eq(getPostflag(), "0")) {
				knsql.append(" and s_trxbranch = ?s_trxbranch ");
				knsql.setParameter("s_trxbranch", _branch);
			}
			knsql.append(" order by s_trxbranch,s_custacct,s_custcode, ");
			knsql
					.append("          s_sharecode,s_directmatch desc,s_purpose,s_refno ");
		}

		// s_refdate is always bound, while s_trxbranch is bound only in branch mode.
		knsql.setParameter("s_refdate", _pdate);
		return knsql.executeQuery(conn);
	}

	// ------------------------------------------------------------
	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBTP011.class + "=$Revision: 1.1 $\n";
	}

	public String getInformation() {
		return "Post of SBTP011";
	}

	// ============================================================
	public int post(final Connection conn, final Connection refconn,
			final String userid, final String userbranch) throws Exception {
		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		// Counts jtr rows read and is returned as the post result; it stays 0 when the day has no
		// rows.
		int rowinsert = 0;
		// Must run first so the sub-posts exist and have received PS, postflag, user id and
		// branch.
		setSubPost(conn);
		// These hold the flags computed for the previous row and are fed back into check_change.
		// They start null, so the first row sees no prior values.
		String cust_share_net  = null;
		String cust_net_acct   = null;
		String shortsell_flag  = null;
		String sameday_flag    = null;
		String sellbefore_flag = null;
		String sell2before_flag= null;
		String sell3before_flag= null;
		String autogencndn     = null;
		String acct_share_match= null;
		String refer_inflag    = null;
		BigDecimal margin_rate = null;
		BigDecimal smargin_rate = null;
		String    vat_flag     = null;
		
		// Lr_JTR and Lr_JTR43 both hold the current row. Keep_JTR holds the previous one and is
		// still empty while the first row is checked.
		JTRContent      Lr_JTR = new JTRContent();
		Lr_JTR.init(getGlobal());
		JTRContent Keep_JTR = new JTRContent();
		Keep_JTR.init(getGlobal());
		JTRContent   Lr_JTR43 = new JTRContent();
		Lr_JTR43.init(getGlobal());

		// Must run before C_SelJTR1, whose query choice reads G_MATSTOCKBYSHAREID and G_CBF2L.
		sbtp011s_prepareTCC2 (conn) ;

		StockLibrary stlib= new StockLibrary(getGlobal());
		// Margin rate of share code "000SET" on the posting date, read once and passed unchanged
		// to every row.
		final BigDecimal TODAY_MARGINRATE = stlib.getSharemarginRate(conn, "000SET",PS.KNDATE);		
		// -------------------------------------------------------------------

		log("Program running in Step Post Stock Trading Transaction");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		HashMap chk_hash=new HashMap(); 
		ResultSet rs_jtr = C_SelJTR1(conn, getUserbranch(), PS.KNDATE);
		try {
		while( rs_jtr.next() ){
			rowinsert++;
			Lr_JTR.fetchResult(rs_jtr);
			Lr_JTR43.fetchResult(rs_jtr);

			// check_change returns the current row's flags in a map. The casts below expect
			// Strings, except the two margin rates as BigDecimal, and an absent key leaves that
			// variable null.
			chk_hash =sbtp011_1.check_change(conn, refconn, 
							    Keep_JTR, Lr_JTR, cust_share_net, cust_net_acct, shortsell_flag,							
								sameday_flag, sellbefore_flag ,sell2before_flag, sell3before_flag,
								autogencndn, acct_share_match, refer_inflag, margin_rate, 
								smargin_rate, vat_flag, TODAY_MARGINRATE, PS.KNDATE,
								Gr_CBMargRateFlag);
            
            cust_share_net  =(String)chk_hash.get("cust_share_net");
            cust_net_acct   =(String)chk_hash.get("cust_net_acct");
            shortsell_flag  =(String)chk_hash.get("shortsell_flag");
            sameday_flag    =(String)chk_hash.get("sameday_flag");
            sellbefore_flag =(String)chk_hash.get("sellbefore_flag");
            sell2before_flag=(String)chk_hash.get("sell2before_flag");
            sell3before_flag=(String)chk_hash.get("sell3before_flag");
            autogencndn     =(String)chk_hash.get("autogencndn");
            acct_share_match=(String)chk_hash.get("acct_share_match");
            refer_inflag    =(String)chk_hash.get("refer_inflag");
            margin_rate     =(BigDecimal)chk_hash.get("margin_rate");
            smargin_rate    =(BigDecimal)chk_hash.get("smargin_rate");
            vat_flag        =(String)chk_hash.get("vat_flag");

			// Posts the current row with the flags just computed, so check_change must come before
			// it.
			sbtp011_1.mainposttrade_customer(conn, refconn, 
           			     Keep_JTR, Lr_JTR, Lr_JTR43, cust_share_net, cust_net_acct, shortsell_flag,
   						 sameday_flag, sellbefore_flag ,sell2before_flag, sell3before_flag,
	        			 autogencndn, acct_share_match, refer_inflag, margin_rate, smargin_rate, 
	        			 vat_flag, TODAY_MARGINRATE, PS.KNDATE,
	        			 Gr_CBMargRateFlag);

   			// Copied only after posting, so on the next iteration Keep_JTR is the row just
   			// handled.
   			Keep_JTR.fetchResult(rs_jtr);
		}
		} finally {
        // Closed even if a row throws; then the CN/DN and short-sell steps do not run.
        rs_jtr.close();
		}
		// ----------------------------------------------------------------------------------
		// Generate Credit / Debit Note Data
		// ----------------------------------------------------------------------------------
		log("Program running in Step Generate CN/DN Transaction");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		//call SBTP011S6(generate CN/DN)

		sbtp011_6.maingencustcndn(conn, refconn, PS.KNDATE, "", "", "", "1", null, null,null);
		// ----------------------------------------------------------------------------------
		// - Short sell Receive Note Data
		// ----------------------------------------------------------------------------------
		log("Program running in Step Generate Short Receive Note Transaction");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		// call SBTP011S7(generate short receive note)
		sbtp011_7.main_gendeposit_shortsell(conn, PS.KNDATE,"","","");

		// ----------------------------------------------------------------------------------
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		return rowinsert;
	}

// Loads the TCC2 settings used by this post
public void sbtp011s_prepareTCC2(Connection conn) throws Exception {
		
	G_CBF2L = dblib.isTableExists(conn, "jbodc");
		
	Gr_CBMargRateFlag= dblib.getTCC2String (conn,"CBMARGRATEFLAG","CB", PS.KNDATE);

	G_MATSTOCKBYSHAREID = dblib.getTCC2String(conn, "MATSTOCKBYSHAREID",
			"TRADE", PS.KNDATE);
	
    // An unset value falls back to "0", which keeps the share-code ordering in C_SelJTR1.
    if (G_MATSTOCKBYSHAREID == null  || fsutil.eq(G_MATSTOCKBYSHAREID, "")) {
         G_MATSTOCKBYSHAREID = "0";                                          
    } 
  
}

	// ============================== ==============================
	// Set Sub Post Program
	// ============================== ==============================
	public void setSubPost(Connection conn) throws Exception {
		// Set SBTP011S1
		sbtp011_1 = new SBTP011S1(getGlobal());
		// Each sub-post gets this post through obtain, plus its postflag, user id and branch,
		// before initial(conn, PS) runs.
		sbtp011_1.obtain(this);
		sbtp011_1.setPostflag(getPostflag());
		sbtp011_1.setUserid(getUserid());
		sbtp011_1.setUserbranch(getUserbranch());
		sbtp011_1.initial(conn, PS);

		// Set SBTP011S6
		sbtp011_6 = new SBTP011S6(getGlobal());
		sbtp011_6.obtain(this);
		sbtp011_6.setPostflag(getPostflag());
		sbtp011_6.setUserid(getUserid());
		sbtp011_6.setUserbranch(getUserbranch());
		sbtp011_6.initial(conn, PS);

		// Set SBTP011S7
		sbtp011_7 = new SBTP011S7(getGlobal());
		sbtp011_7.obtain(this);
		sbtp011_7.setPostflag(getPostflag());
		sbtp011_7.setUserid(getUserid());
		sbtp011_7.setUserbranch(getUserbranch());
		sbtp011_7.initial(conn, PS);
	}

	// ============================== ==============================
}
