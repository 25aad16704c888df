package com.fs.sba.post;

import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBTP016S3;
import com.fs.sba.postlib.SBTP016S4;
import com.fs.sba.postlib.SBTP019S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

public class SBTP019  extends SBAPost {
	/**
	 * The three helpers are created and initialised in setSubPost. The post steps call them
	 * directly, so post must call setSubPost before the first step.
	 */
	private SBTP016S3 sbtp016_3 = null;             // for call post;
	private SBTP016S4 sbtp016_4 = null;             // for call post;
	private SBTP019S1 sbtp019_1 = null;             // for call post;
	/**
	 * Defaults to "1" and is replaced by the TCC2 value in sbtp019s_prepareTCC2. In step IV's
	 * month-end branch, "1" passes the calendar last date of the month to HMCBL generation, and
	 * any other value passes PS.KNDATE.
	 */
	private String G_MonthIntLastDate = "1";        // Month Interest on Last Date
	private String G_msg = "";

	public SBTP019() {
		super("SBTP019");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTP019");
	}

	/**
	 * The main program for SBTP019 to be run in the command line
	 * @param args the array of command-line arguments
	 */
	public static void main(String args[]) {
		// Exits with 1 on any exception and also prints the vendor error code for SQLException.
		// Otherwise it exits with 0, including when it only prints usage because no arguments were
		// given.
		try {
			if (args.length > 0) {
				SBTP019 poster = new SBTP019();
			    poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				SBTP019.usage();
			}
		} catch (SQLException e) {
			e.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + e.getErrorCode());
			System.exit(1);
		} catch (Throwable t) {
			t.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
   }

	/**
	 * Display command-line usage of SBTP019
	 */
	public static void usage() {
		SBAPost.usage(SBTP019.class);
		SBTP019.usageInfo();
   }

	/**
	 * Prints the base options first, then the four properties this post reads.
	 */
	public static void usageInfo() {
		SBAPost.usageInfo();
      System.out.println("-postintonly  post int only [0=normal transaction]");
      System.out.println("-account account no.");
      System.out.println("-duedate due date");
      System.out.println("-effdate effective date");
   }

	/**
	 * Obtain SBTP019 class version
	 * @return the string represents SBTP019 version number like returned from the static text in any form or
	 * the result reference by $Format-Date$
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBTP019.class + "=$Revision: 1.1 $\n";
	}

	// Property getter methods
	// BEGIN: Property setter/getter methods
	public String getAccount() {
		return getProperty("account");
	}

	/**
	 * Returns null when no due date was given; post then fills it in with PS.KNDATE.
	 */
	public Date getDuedate() {
		return getDateProperty("duedate");
	}

	public Date getEffdate() {
		return getDateProperty("effdate");
	}

	public String getInformation() {
		return "Post of SBTP019";
	}

	public String getPostintonly() {
		return getProperty("postintonly");
	}

	/**
	 * Always returns 1 when it completes, whatever the steps changed; any exception from a step
	 * ends the run.
	 */
	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
		this.log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		this.log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		int rowinsert = 0;
		// variable initial.
		if(this.getDuedate()==null)
			this.setDuedate(PS.KNDATE);

		// Runs after the due date default is applied, so sbtp019_1 receives the filled-in date
		// rather than null.
		this.setSubPost(conn);
		sbtp019s_prepareTCC2(conn);

		G_msg ="#- Step I Post Update MCBL Time ["+ BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		if(butil.isInset(this.getPostintonly(),"0,2"))
			sbtp016_4.mainpost_gen_next_balance(conn, refconn, PS.KNDATE);

		G_msg ="#- Step II Post Update MCBL Time ["+ BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		if(butil.isInset(this.getPostintonly(),"0,2"))
			sbtp016_3.mainpost_mcbl(conn,PS.KNDATE);

		G_msg ="#- Step III Post Trade to Cash Balance Time ["+ BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		// For "0,2" the cash balance is posted for PS.KNDATE. Otherwise it is posted for the
		// month's last date, but only when getDimTime(refconn, lastDate, 0) returns PS.KNDATE; on
		// all other days step III does nothing.
		if (butil.isInset(this.getPostintonly(),"0,2") )
			sbtp019_1.mainpost_CashBalance(conn, refconn, PS.KNDATE, "", this.getPostintonly());
		else if (fsutil.eq(dblib.getDimTime(refconn, fsutil.getLastDateOfMonth(PS.KNDATE), 0),PS.KNDATE))
			sbtp019_1.mainpost_CashBalance(conn, refconn, fsutil.getLastDateOfMonth(PS.KNDATE), "", this.getPostintonly());

		G_msg ="#- Step IV Post Gen HMCBL Table Time ["+ BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		if (butil.isInset(this.getPostintonly(),"0,2") )
			sbtp016_3.mainpost_Gen_HMCBL(conn, refconn, PS.KNDATE);
		else if (fsutil.eq(dblib.getDimTime(refconn, fsutil.getLastDateOfMonth(PS.KNDATE),0),PS.KNDATE))
		{
			// Reached only under the same month-end test as step III. G_MonthIntLastDate picks the
			// date: with "1" it is the calendar last date, otherwise the processing date.
			if (fsutil.eq(G_MonthIntLastDate,"1")) 
				sbtp016_3.mainpost_Gen_HMCBL(conn, refconn, fsutil.getLastDateOfMonth(PS.KNDATE));
			else
				sbtp016_3.mainpost_Gen_HMCBL(conn, refconn, PS.KNDATE);
		}

		this.log("End for Process.");
		this.log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		rowinsert++;
		return rowinsert;
	}

	public void sbtp019s_prepareTCC2(Connection conn) throws Exception {// get parameter from TCC2
		// Reads MONTHINTLASTDATE under CASHBALANCE as of PS.KNDATE; a null or empty result keeps
		// the "1" default.
		G_MonthIntLastDate = dblib.getTCC2String(conn, "MONTHINTLASTDATE", "CASHBALANCE", PS.KNDATE);
		if((G_MonthIntLastDate==null)||(fsutil.eq(G_MonthIntLastDate, "")))
			G_MonthIntLastDate = "1";
	}

	public void setAccount(String _account) {
		this.setProperty("account", _account);
	}

	public void setDuedate(Date _duedate) {
		// Stores the Date object itself in the property map, where getDateProperty reads it back.
		this.getProperties().put("duedate", _duedate);
	}

	public void setDuedate(String duedate) {
		// Parses the text with butil.parseSQLDate and hands the result to the Date overload.
		this.setDuedate(butil.parseSQLDate(duedate));
	}

	public void setEffdate(Date _effdate) {
		this.getProperties().put("effdate", _effdate);
	}

	public void setEffdate(String effdate) {
		this.setEffdate(butil.parseSQLDate(effdate));
	}

	public void setPostintonly(String _postintonly) {
		setProperty("postintonly", _postintonly);
	}
	// END: Property setter/getter methods

	public void setSubPost(Connection conn) throws Exception {
		// Each helper is set up the same way: obtain(this), then copy the properties it needs,
		// then initial(conn, PS) last, after all its properties are set.
		sbtp016_3 = new SBTP016S3(this.getGlobal());
		sbtp016_3.obtain(this);
        sbtp016_3.setAccount(this.getAccount());
        sbtp016_3.setUserid(this.getUserid());
        sbtp016_3.setUserbranch(this.getUserbranch());
        sbtp016_3.initial(conn, PS);

		sbtp016_4 = new SBTP016S4(this.getGlobal());
		sbtp016_4.obtain(this);
        sbtp016_4.setAccount(this.getAccount());
        sbtp016_4.setUserid(this.getUserid());
        sbtp016_4.setUserbranch(this.getUserbranch());
        sbtp016_4.initial(conn, PS);

		sbtp019_1 = new SBTP019S1(this.getGlobal());
		sbtp019_1.obtain(this);
        // Only sbtp019_1 receives postintonly, effdate and duedate; the other two helpers get
        // account, user id and branch.
        sbtp019_1.setPostintonly(this.getPostintonly());
        sbtp019_1.setAccount(this.getAccount());
        sbtp019_1.setEffdate(this.getEffdate());
        sbtp019_1.setDuedate(this.getDuedate());
        sbtp019_1.setUserid(this.getUserid());
        sbtp019_1.setUserbranch(this.getUserbranch());
        sbtp019_1.initial(conn, PS);
	}
}
