/*
 * Declares a post that supplies a single SBTP017S1 as its sub-poster, with optional from and to
 * account bounds held as the properties fromaccount and toaccount. main starts it with a
 * non-pooled connection when arguments are given and prints usage otherwise.
 */
package com.fs.sba.post;

import com.fs.dev.post.SubPostTemplate;
import com.fs.sba.postlib.SBTP017S1;
import com.fs.sba.template.SBAPost;

import java.sql.SQLException;

/**
 * Post program run over an optional from/to account range.
 */

public class SBTP017 extends SBAPost
{
	public SBTP017()
	{
		super("SBTP017");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTP017");
	}

	/**
	 * A new SBTP017S1 is created on every call.
	 */
	public SubPostTemplate[] getPosters() {
		return new SBTP017S1[]  {
			new SBTP017S1()
		};
	}

	public static void main (String[] args)
	{
		try {
			if(args.length > 0) {
				SBTP017 poster = new SBTP017();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				usage();
			}
		} catch(SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			// Any failure exits with status 1; success exits with 0.
			System.exit(1);
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}
	
	public static void usage() {
		usage(SBTP017.class);
		usageInfo();
	}

	public static void usageInfo() {
		SBAPost.usageInfo ();
		 // Adds the two account options to the base usage text.
		 System.out.println("\t-fromaccount\tFrom Account");
		 System.out.println("\t-toaccount\tTo Account");
	}

	@Override
	public String fetchVersion () {
  		return super.fetchVersion() + SBTP017.class + "=$Revision: FS-20131111-144444 $\n";
  	}

	public String getInformation() {
		return "Post of SBTP017";
	}
	
	/**
	 * Both bounds are plain property strings, and no check of their order is made here.
	 */
	public String getFromaccount() {
		return getProperty("fromaccount");
	}

	public String getToaccount() {
		return getProperty("toaccount");
	}

	public void setFromaccount(String _fromaccount) {
		setProperty("fromaccount", _fromaccount);
	}

	public void setToaccount(String _toaccount) {
		setProperty("toaccount", _toaccount);
	}

}
