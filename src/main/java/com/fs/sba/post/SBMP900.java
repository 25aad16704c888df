/*
 * Runs a batch of up to four independent posting steps, each enabled only when its flag property
 * (deleteflag, calinstflag, autorpflag, postnetflag) equals "1". `post` first calls `setSubPost`,
 * which builds the three helper posts and initializes them with this post's global settings, user,
 * branch, program name and `PS`. It then runs the enabled steps in a fixed order: clear
 * JBO/JBD/JTR data, calculate margin interest, auto receive/payment, and post net monthly
 * interest. The last three steps use `PS.KNDATE` as their date. `post` returns 1 on every run that
 * completes.
 */
package com.fs.sba.post;

import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBRP910S1;
import com.fs.sba.postlib.SBTP910S1;
import com.fs.sba.postlib.SBTP990S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.SQLException;

public class SBMP900 extends SBAPost{ // [PROGRAM_DEF]
	/**
	 * Helper posts are null after construction and are created fresh by each `setSubPost` call.
	 */
	private SBTP910S1 	sbtp910;									
	private SBRP910S1 	sbrp910;									
	private SBTP990S1 	sbtp990;									
	
	public SBMP900()
	{
	  super("SBMP900");
	  sbtp910	   = null;
	  sbrp910	   = null;
	  sbtp990	   = null;
	  
	  setSection("SBAV"); //configuration section of class (for library container)
	  setCenterSection("REFERENCE");
	  setGlobalSection(null);  //use in library container
	  setProgram("SBMP900"); //used for logging
	} // END [PROGRAM_DEF]
	
	/**
	 * Runs only when given arguments; with none it prints usage. Errors go to stderr and the exit
	 * status is 1 after an error, else 0.
	 */
	public static void main(String args[])
	{
	  try
	  {
	      if(args.length > 0)
	      {
	        SBMP900 poster = new SBMP900();
	       
	        poster.setConnectionPool(false);
	        poster.mainpost(args); //post data base on arguments and info in container
	      }
	      else
	      {
	         usage();
	      }
	   }
		catch(SQLException ex)
		{
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : "+ex.getErrorCode());
			System.exit(1);
		}
		catch(Throwable thr)
		{
			thr.printStackTrace(System.err);
			System.exit(1);
		}
		
		System.exit(0);
	}

	public static void usage(){
	  usage(SBMP900.class);
	  usageInfo();
	}
	
	/**
	 * Adds this program's options to the base usage text; a flag enables its step only when it is
	 * exactly "1".
	 */
	public static void usageInfo(){
		SBAPost.usageInfo();
		System.out.println("\t-deleteflag  Delete JBO,JBD,JTR [0=No, 1=Yes]");
		System.out.println("\t-calinstflag Cal Monthly Interest [0=No, 1=Yes]");
		System.out.println("\t-autorpflag  Auto Receive & Payment Transaction [0=No, 1=Yes]");
		System.out.println("\t-postnetflag Post Net Interest Transaction [0=No, 1=Yes]");
		System.out.println("\t-account     Account");
	}
		
	private void prepareTCC2(Connection conn) throws Exception{
			
	}

	@Override
	public String fetchVersion()
	{
	  return super.fetchVersion() + SBMP900.class+"=$Revision: 1.1 $\n";
	}	
	/**
	 * Each getter reads the property of the same name; `post` compares the flag values with "1".
	 */
	public String getAccount()
	{
	  return getProperty("account");
	}
	public String getAutorpflag()
	{
	  return getProperty("autorpflag");
	}
	public String getCalinstflag()
	{
	  return getProperty("calinstflag");
	}
	public String getDeleteflag()
	{
	  return getProperty("deleteflag");
	}
	public String getInformation()
	{
	  return "Post of SBMP900";
	}

	public String getPostnetflag()
	{
	  return getProperty("postnetflag");
	}

	
	/**
	 * Logs the user, branch and time at the start, before each enabled step and at the end, so the
	 * log shows which steps ran and when.
	 */
	public int post(Connection conn,Connection refconn,String userid,String userbranch)throws Exception 
	{
		log("Post with user id ["+userid+"]  branch ["+userbranch+"]");
		log("Current Time : ["+ BeanUtility.getCurrentTimestamp()+"]");
		
		int rowinsert 		= 0;		
		// Must run before the flag checks, because the steps below call methods on the helper
		// fields that this sets.
		setSubPost(conn);
		prepareTCC2(conn);
				
		if(fsutil.eq(getDeleteflag(),"1")){
			log("Program running Delete JBO, JBD, JTR Transaction");
			log("Current Time : ["+ BeanUtility.getCurrentTimestamp()+"]");
			sbtp910.clear_jbo_jbd_jtr_jtrl(conn);
		}
		
		if(fsutil.eq(getCalinstflag(),"1")){
			log("Program running Calulate Margin Interest Transaction");
			log("Current Time : ["+ BeanUtility.getCurrentTimestamp()+"]");
			// Margin interest is the only step besides net interest that receives the reference
			// connection as well.
			sbtp910.cal_margin_interest(conn,refconn,PS.KNDATE);
		}
		
		if(fsutil.eq(getAutorpflag(),"1")){
			log("Program running Auto Receive & Payment Transaction.");
			log("Current Time : ["+ BeanUtility.getCurrentTimestamp()+"]");
			sbrp910.main_autoreceive_payment(conn,PS.KNDATE);
		}
		
		if(fsutil.eq(getPostnetflag(),"1")){
			log("Program running Post Net Interest Transaction.");
			log("Current Time : ["+ BeanUtility.getCurrentTimestamp()+"]");
			// The three trailing arguments are passed as null.
			sbtp990.post_netmonthly_interest(conn, refconn,PS.KNDATE,null,null,null);
		}
		
		log("End for Process.");
		log("Current Time : ["+ BeanUtility.getCurrentTimestamp()+"]");
		// The result is 1 whichever steps ran, so it does not count rows.
		rowinsert++;
		return rowinsert;
	}

	
	/**
	 * Each setter stores its value in the property that the matching getter reads.
	 */
	public void setAccount(String _account)
	{
	  //put new value into the internal container
	  setProperty("account",_account);
	}
	public void setAutorpflag(String _autorpflag)
	{
	  //put new value into the internal container
	  setProperty("autorpflag",_autorpflag);
	}
	public void setCalinstflag(String _calinstflag)
	{
	  //put new value into the internal container
	  setProperty("calinstflag",_calinstflag);
	}
	public void setDeleteflag(String _deleteflag)
	{
	  //put new value into the internal container
	  setProperty("deleteflag",_deleteflag);
	}
	public void setPostnetflag(String _postnetflag)
	{
	  //put new value into the internal container
	  setProperty("postnetflag",_postnetflag);
	}
	
	/**
	 * Builds the three helpers in the same way: each shares this post's global object, takes its
	 * settings through `obtain(this)`, gets the program name, user id and branch, and is then
	 * initialized with the connection and `PS`.
	 */
	public void setSubPost(Connection conn) throws Exception
	{
			sbtp910 = new SBTP910S1(getGlobal());
			sbtp910.obtain(this);
			sbtp910.setProgname(getProgram());
			sbtp910.setUserid(getUserid());
			sbtp910.setUserbranch(getUserbranch());
			sbtp910.initial(conn,PS);  
				
			sbrp910 = new SBRP910S1(getGlobal());
			sbrp910.obtain(this);
			sbrp910.setProgname(getProgram());
			sbrp910.setUserid(getUserid());
			sbrp910.setUserbranch(getUserbranch());
			sbrp910.initial(conn,PS);

			sbtp990 = new SBTP990S1(getGlobal());	
			sbtp990.obtain(this);
			sbtp990.setProgname(getProgram());
			sbtp990.setUserid(getUserid());
			sbtp990.setUserbranch(getUserbranch());
			sbtp990.initial(conn,PS);  
	}
	
}
