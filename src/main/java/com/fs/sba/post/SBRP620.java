/*
 * Runs one posting pass for a post date through an SBRP621S1 sub-post. post first defaults the
 * post flag to "0" and the post date to PS.KNDATE, then builds the sub-post from these settings.
 * Next it reads the ETF custodian flag and calls post_jrm. Only when that flag is "1" does it also
 * call post_jrm_etf for the same date.
 */
package com.fs.sba.post;

import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBRP621S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.SQLException;

public class SBRP620 extends SBAPost {

	/**
	 * This default instance is replaced in setSubPost before post uses it.
	 */
	private SBRP621S1 sbrp621 = new SBRP621S1();
	/**
	 * Stays null until prepareTCC2 sets it to "1" or "0"; post calls equals on it, so prepareTCC2
	 * must run first.
	 */
	private String G_etfflag = null;
	
	public SBRP620() {
		super("SBRP620");
		this.setSection("SBAV");
		this.setCenterSection("REFERENCE");
		this.setGlobalSection(null);
		this.setProgram("SBRP620");
	}

	/**
	 * The exit status is 1 after an exception, otherwise 0. With no arguments only the usage text
	 * is printed.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBRP620 poster = new SBRP620();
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

	public static void usage() {
		usage(SBRP620.class);
		usageInfo();
	}

	/**
	 * Usage display information about the post.
	 *
	 */
	public static void usageInfo() {
		JPoster.usageInfo();
		System.out.println("\t-postflag   [0=Post all, 2=Post by Account");
		System.out.println("\t-account    account number");
	}
	
	/**
	 * Reads the ETF custodian flag; anything other than "1" means "0".
	 */
	private void prepareTCC2(Connection conn) throws Exception {
		// The lookup is keyed by "ETF", "CUSTODIAN" and the post date, so the post date must
		// already be set; post sets it first.
		G_etfflag = dblib.getTCC2String(conn, "ETF", "CUSTODIAN", this.getPostdate()); 
		if (G_etfflag == null || !G_etfflag.trim().equals("1")) {
			G_etfflag = "0";
		}
	}

	/**
	 * Show version information about this bean.
	 *
	 * @return java.lang.String the version information.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion()+SBRP620.class+"=$Revision: 1.1 $\n";
	}

	public String getAccount() {
		return getProperty("account");
	}

	public String getInformation() {
		return "Post of SBRP620";
	}
	

	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// With no -postflag the run takes flag "0", which the usage text gives as post all.
		if (this.getPostflag() == null)
			this.setPostflag("0");
		if (this.getPostdate() == null)
			this.setPostdate(PS.KNDATE);
			// Runs on every call, not only when the date was defaulted. It must follow both
			// defaults because it copies the post flag and post date into the sub-post.
			this.setSubPost(conn, refconn);
		prepareTCC2(conn);
		sbrp621.post_jrm(conn, refconn, this.getPostdate());
		if (G_etfflag.equals("1")) {
			
			sbrp621.post_jrm_etf(conn, this.getPostdate());
			
		}
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		// Returns 0 whether or not the ETF step ran.
		return 0;
	}

	public void setAccount(String account) {
		setProperty("account", account);
	}
	
	/**
	 * Builds a fresh sub-post, copies this poster's settings into it, and calls initial last,
	 * after every setter has run.
	 */
	public void setSubPost(Connection conn, Connection refconn) throws Exception {
		//Initial SubPost SBRP621S1
			sbrp621 = new SBRP621S1(this.getGlobal());
			sbrp621.obtain(this);
			sbrp621.setProgname(this.getProgram());
			sbrp621.setUserid(this.getUserid());
			sbrp621.setUserbranch(this.getUserbranch());
			sbrp621.setPostflag(this.getPostflag());
			sbrp621.setPostdate(this.getPostdate());
			// The account is null when -account was not given.
			sbrp621.setAccount(this.getAccount());		
			sbrp621.initial(conn, refconn, this.PS);		
	}
}
