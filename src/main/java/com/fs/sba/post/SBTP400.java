/*
 * Runs two generation steps in sequence on the same connection: MCQ through SBTP410S1, then MAR
 * through SBTP420S1. Both helpers get the same post flag, user and branch. For post flag "3" they
 * also get the same reference, split out of the cdrefer property. The returned count is the number
 * of steps finished, so a full run returns 2.
 */
package com.fs.sba.post;

import com.fs.bean.misc.Trace;
import com.fs.sba.postlib.SBTP410S1;
import com.fs.sba.postlib.SBTP420S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.SQLException;

public class SBTP400 extends SBAPost
{
	
	public SBTP400()
	{
		super("SBTP400");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
	    setProgram("SBTP400");
	}
	
	
	/**
	 * The exit status is 1 when the post threw, else 0.
	 */
	public static void main(String args[])
	{
		try
		{
			if (args.length>0)
			{
				SBTP400 poster = new SBTP400();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else
				usage();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : "+ex.getErrorCode());
			System.exit(1);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	public static void usage()
	{
		usage(SBTP400.class);
		usageInfo();
	}
	
	public static void usageInfo()
	{
		SBAPost.usageInfo();
		System.out.println("-cdrefer  CD Refer");
	}
	
	public String fetchVersion() {
		return super.fetchVersion()+SBTP400.class+"=$Revision: 1.1 $\n";
	}
	
	public String getCdrefer()
	{
		return getProperty("cdrefer");
	}
	
	public String getInformation()
	{
		return "Post of SBTP400";
	}
	
	public int post(Connection conn,Connection refconn,String userid,String userbranch) throws Exception
	{
		int rowinsert = 0;
		/** ------------------------------- **/
		/**Step #1 Gen MCQ**/
		/** ------------------------------- **/
		Trace.info("Step #1 Gen MCQ.");
		
		// The helper is initialised before the reference fields are set, and generation uses
		// PS.KNDATE as its date.
		SBTP410S1 post_mcq = new SBTP410S1(getGlobal());
		post_mcq.obtain(this);
		post_mcq.setPostflag(getPostflag());
		post_mcq.setUserid(getUserid());
		post_mcq.setUserbranch(getUserbranch());
		post_mcq.initial(conn,PS);
		
		// cdrefer layout: type(0-2), date(3-11), number(12-17)
		if(getPostflag().equals("3")){
			post_mcq.setCdreftype(getCdrefer().substring(0,2));
			post_mcq.setCdrefdate(butil.parseSQLDate(getCdrefer().substring(3,11)));
			post_mcq.setCdrefno(getCdrefer().substring(12,17));
		}

		Trace.debug("******* KN_DATE = "+PS.KNDATE);
		post_mcq.genarateMCQ(conn, PS.KNDATE,"0");
		rowinsert++;
		
		/** ------------------------------- **/
		/**Step #2 Gen MAR**/
		/** ------------------------------- **/
		Trace.info("Step #2 Gen MAR.");
		
		// The MAR helper is configured the same way as the MCQ helper, so both steps work on the
		// same flag, user and reference.
		SBTP420S1 post_mar = new SBTP420S1(getGlobal());
		post_mar.obtain(this);
		post_mar.setPostflag(getPostflag());
		post_mar.setUserid(getUserid());
		post_mar.setUserbranch(getUserbranch());
		post_mar.initial(conn,PS);

		// Same parsing as step 1, repeated for the MAR helper.
		if(getPostflag().equals("3")){
			post_mar.setCdreftype(getCdrefer().substring(0,2));
			post_mar.setCdrefdate(butil.parseSQLDate(getCdrefer().substring(3,11)));
			post_mar.setCdrefno(getCdrefer().substring(12,17));
		}		
		// This runs only after genarateMCQ has returned, because the steps are sequential on one
		// connection.
		post_mar.genarateMAR(conn, PS.KNDATE,"0");
		rowinsert++;
		
		
		return rowinsert;
	}
	/**
	 * Sets the Cdrefer
	 * @param cdrefer The cdrefer to set
	 */
	public void setCdrefer(String cdrefer)
	{
		this.setProperty("cdrefer",cdrefer);
	}
	
}
