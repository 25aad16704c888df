/*
 * Runs a balance post in up to four logged steps through three sub-posts: next-balance generation
 * with SBTP016S4, the MCBL update with SBTP016S3, trade to credit balance with SBTP016S1, and
 * HMCBL generation with SBTP016S3. post builds the sub-posts and reads the MONTHINTLASTDATE
 * setting, then runs the steps in that order. With postintonly "0", every step runs for the
 * posting date. Otherwise the first two steps are skipped, and the last two run only when a date
 * check on the month's last date matches the posting date.
 */
package com.fs.sba.post;

import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBTP016S1;
import com.fs.sba.postlib.SBTP016S3;
import com.fs.sba.postlib.SBTP016S4;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stock Trading Main Pylon Post for Trading Program package
 */
public class SBTP016 extends SBAPost {

	private SBTP016S1 sbtp016_1   = null;
	private SBTP016S3 sbtp016_3   = null;
	private SBTP016S4 sbtp016_4   = null;

	/**
	 * Replaced by the TCC2 setting in sbtp016s_prepareTCC2; a null or empty setting falls back to
	 * "1".
	 */
	private String     G_MonthIntLastDate= "1";		
	/**
	 * Reused buffer for each step's log line.
	 */
	private String     G_msg     = "" ;

	// Constructor 
	public SBTP016() {
		super("SBTP016");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTP016");
	}

	// Main Post
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBTP016 poster = new SBTP016();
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
		usage(SBTP016.class);
		usageInfo();
	}

	// Usage Information
	public static void usageInfo() {
		SBAPost.usageInfo();

		System.out.println("-postintonly  post int only [0=normal transaction]");
	}

	// ------------------------------------------------------------ 
	@Override
	public String fetchVersion() {
		return super.fetchVersion()
				+ SBTP016.class + "=$Revision: 1.1 $\n";
	}

	public String getInformation() {
		return "Post of SBTP016";
	}

	/**
	 * Only compared against "0", so any other value takes the interest-only path in post.
	 */
	public String getPostintonly() {
		return getProperty("postintonly");
	}

	// ============================================================
	public int post(final Connection conn, final Connection refconn,
			final String userid, final String userbranch) throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		int rowinsert = 0;

		// ====================
		// Populate Subcomponent
		// ====================
		setSubPost(conn);

		// Must run before step IV, which reads G_MonthIntLastDate.
		sbtp016s_prepareTCC2 (conn) ;

		// -------------------------------------------------------------------
		// Generate Next Balance Data
		// -------------------------------------------------------------------
		G_msg="#- Step I Post Update MCBL Time ["
				+ BeanUtility.getCurrentTimestamp() + "]";
		log(G_msg);
		if(fsutil.eq(getPostintonly(), "0")){
		    sbtp016_4.mainpost_gen_next_balance(conn, refconn, PS.KNDATE);
		}

		// -------------------------------------------------------------------
		// Update MCBL Data
		// -------------------------------------------------------------------
		G_msg="#- Step II Post Update MCBL Time ["
				+ BeanUtility.getCurrentTimestamp() + "]";
		log(G_msg);
		if(fsutil.eq(getPostintonly(), "0")){
		    sbtp016_3.mainpost_mcbl(conn, PS.KNDATE);
		}
		

		// ----------------------------------------------------------------------------------
		// Trade to Credit Balance
		// ----------------------------------------------------------------------------------
		// Call Generate Trade to Credit Balance Subcomponents (Posting Mode)

		G_msg="#- Step III Post Trade to Credit Balance Time ["
				+ BeanUtility.getCurrentTimestamp() + "]";
		log(G_msg);
	   if(fsutil.eq(getPostintonly(), "0")){
			// Normal mode uses the posting date. Otherwise the step runs only when
			// dblib.getDimTime for the month's last date at offset 0 equals PS.KNDATE, and it is
			// then posted for the month's last date instead.
			sbtp016_1.mainpost_CreditBalance(conn, refconn, PS.KNDATE,getPostintonly());
		}else if(fsutil.eq(dblib.getDimTime(refconn,fsutil.getLastDateOfMonth(PS.KNDATE),0),
				PS.KNDATE)){

			sbtp016_1.mainpost_CreditBalance(conn, refconn, fsutil.getLastDateOfMonth(PS.KNDATE),
					getPostintonly());
		}

		G_msg="#- Step IV Post Gen HMCBL Table Time ["
				+ BeanUtility.getCurrentTimestamp() + "]";
		log(G_msg);
		// -------------------------------------------------------------------
		// Gen Monthly HMCBL Data
		// -------------------------------------------------------------------
		if(fsutil.eq(getPostintonly(), "0")){
		   // Normal mode generates HMCBL for the posting date.
		   sbtp016_3.mainpost_Gen_HMCBL(conn, refconn, PS.KNDATE);
		}else if(fsutil.eq(dblib.getDimTime(refconn,fsutil.getLastDateOfMonth(PS.KNDATE),0),
				PS.KNDATE)){

		   // In interest-only mode, MONTHINTLASTDATE "1" dates HMCBL at the month's last date, and
		   // any other value uses the posting date.
		   if(fsutil.eq( G_MonthIntLastDate,"1")){
		     sbtp016_3.mainpost_Gen_HMCBL(conn, refconn, fsutil.getLastDateOfMonth(PS.KNDATE));
		   }else{
			 sbtp016_3.mainpost_Gen_HMCBL(conn, refconn, PS.KNDATE);
		   }
		}

		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// Incremented once, so post returns 1 whenever it completes.
		rowinsert++;
		return rowinsert;
	}


	public void sbtp016s_prepareTCC2(Connection conn) throws Exception {
		
		G_MonthIntLastDate= dblib.getTCC2String (conn,"MONTHINTLASTDATE","CB", PS.KNDATE);

	   if (G_MonthIntLastDate == null  || fsutil.eq(G_MonthIntLastDate, "")) {
	         G_MonthIntLastDate = "1";                                          
	   }
	  
	}

	public void setPostintonly(String _postintonly) {
		setProperty("postintonly", _postintonly);
	}

	public void setSubPost(Connection conn) throws Exception {
		// Set SBTP016S1
        sbtp016_1 = new SBTP016S1(getGlobal());
		// Each sub-post gets this post, user id and branch, but no postflag, before initial(conn,
		// PS).
		sbtp016_1.obtain(this);
		sbtp016_1.setUserid(getUserid());
		sbtp016_1.setUserbranch(getUserbranch());
        sbtp016_1.initial(conn,PS);

	 
		// Set SBTP016S3
        sbtp016_3 = new SBTP016S3(getGlobal());
		sbtp016_3.obtain(this);
		sbtp016_3.setUserid(getUserid());
		sbtp016_3.setUserbranch(getUserbranch());
        sbtp016_3.initial(conn,PS);

        // Set SBTP016S4
		 sbtp016_4 = new SBTP016S4(getGlobal());
		 sbtp016_4.obtain(this);
		 sbtp016_4.setUserid(getUserid());
		sbtp016_4.setUserbranch(getUserbranch());
		 sbtp016_4.initial(conn,PS);

	}

}
