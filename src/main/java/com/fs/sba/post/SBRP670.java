/*
 * Posts settlement for a confirm date through three sub-posts that share one date. When
 * -confirmdate is given it replaces PS.KNDATE; otherwise PS.KNDATE is used as it stands. The
 * sub-posts are then built, and post_genjsh (flag "0"), post_payment and post_receive run in that
 * order on that date.
 */
package com.fs.sba.post;

import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBRP651S1;
import com.fs.sba.postlib.SBRP671S1;
import com.fs.sba.postlib.SBRP672S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

public class SBRP670 extends SBAPost {

	/**
	 * These three defaults are replaced in setSubPost before post calls them.
	 */
	private SBRP651S1 sbrp651 = new SBRP651S1();
	private SBRP671S1 sbrp671 = new SBRP671S1();
	private SBRP672S1 sbrp672 = new SBRP672S1();
	
	public SBRP670() {
		super("SBRP670");
		this.setSection("SBAV");
		this.setCenterSection("REFERENCE");
		this.setGlobalSection(null);
		this.setProgram("SBRP670");
	}

	/**
	 * The exit status is 1 after an exception, otherwise 0. With no arguments only the usage text
	 * is printed.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBRP670 poster = new SBRP670();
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
		usage(SBRP670.class);
		usageInfo();
	}

	/**
	 * Usage display information about the post.
	 *
	 */
	public static void usageInfo() {
		SBAPost.usageInfo();
		System.out.println("\t-confirmdate yyyymmdd");
	}
	
	/**
	 * Show version information about this bean.
	 *
	 * @return java.lang.String the version information.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion()+SBRP670.class+"=$Revision: 1.1 $\n";
	}

	public Date getConfirmdate() {
		// Returns null when -confirmdate was not given, which leaves PS.KNDATE unchanged.
		return getDateProperty("confirmdate");
	}

	public String getInformation() {
		return "Post of SBRP670";
	}
	

	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		// PS.KNDATE is overwritten before setSubPost, so each sub-post's initial receives PS
		// already holding the confirm date.
		if (getConfirmdate() != null)
			this.PS.KNDATE = getConfirmdate();
		
		log("Post Settle For Custodian KN_DATE["+bformat.formatDate(PS.KNDATE,"yyyyMMdd")+"]");	

		//Set SubPost
		this.setSubPost(conn); 
			
		log("");
		// A false result from post_genjsh is only logged, and the payment and receive steps still
		// run.
		if (!(sbrp651.post_genjsh(conn, PS.KNDATE, "0")))
			log("Gen TI/TO 0 Row from JRM..");
		
		log("");
		sbrp671.post_payment(conn, PS.KNDATE);
		
		log("");
		sbrp672.post_receive(conn, PS.KNDATE);
		
		log("");
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		// Returns 0 on every path that ends without an exception.
		return 0;
	}

	public void setConfirmdate(Date confirmdate) {
		this.getProperties().put("confirmdate", confirmdate);
	}

	public void setConfirmdate(String confirmdate) {
		// The text is parsed with butil.parseSQLDate; the usage text gives the form yyyymmdd.
		this.setConfirmdate(butil.parseSQLDate(confirmdate));
	}
	
	/**
	 * SBRP651S1 receives only obtain and initial, while the other two sub-posts also get program
	 * name, user id and branch before initial.
	 */
	public void setSubPost(Connection conn) throws Exception {
				
		sbrp651 = new SBRP651S1(this.getGlobal());
		sbrp651.obtain(this);
		sbrp651.initial(conn, PS);
					
		sbrp671 = new SBRP671S1(this.getGlobal());
		sbrp671.obtain(this);
		sbrp671.setProgname(this.getProgram());
		sbrp671.setUserid(this.getUserid());
		sbrp671.setUserbranch(this.getUserbranch());
		sbrp671.initial(conn, PS);
		
		sbrp672 = new SBRP672S1(this.getGlobal());
		sbrp672.obtain(this);
		sbrp672.setProgname(this.getProgram());
		sbrp672.setUserid(this.getUserid());
		sbrp672.setUserbranch(this.getUserbranch());
		sbrp672.initial(conn, PS);
	}	
	
}
