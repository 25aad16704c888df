/*
 * Runs a batch post from the command line that hands its work to one helper: post sets the posting
 * date, configures the helper posters in setSubPost, then runs sbrp525_1's main post for that
 * date, logging the time before and after.
 */
package com.fs.sba.post;

import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBRP525S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.SQLException;

public class SBRP525 extends SBAPost {

	/**
	 * Replaced in setSubPost; the configured replacement is the one post calls.
	 */
	private SBRP525S1 sbrp525_1 = new SBRP525S1();
	private SBRP599S1 sbrp599 = new SBRP599S1();
	private String prg_msg1 = null;

	public SBRP525() {
		super("SBRP525");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP525");
	}

	/**
	 * Errors are printed to stderr, and the process then exits with status 1.
	 */
	public static void main(final String args[]) {
		try {
			if (args.length > 0) {
				final SBRP525 poster = new SBRP525();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else {
				SBRP525.usage();
			}

		}
		catch (final SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		}
		catch (final java.lang.Throwable ex1) {
			ex1.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Called by main when no arguments are given: prints the usage for this class, then the
	 * general usage info.
	 */
	public static void usage() {
		SBAPost.usage(SBRP525.class);
		SBAPost.usageInfo();
	}

	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBRP525.class + "=$Revision$\n";
	}

	public String getInformation() {
		return "Post of SBRP525";
	}

	public int post(final Connection conn, final Connection refconn, final String userid, final String userbranch)
		throws Exception {
		// The default date must be set before setSubPost, because that method copies getPostdate
		// into each helper.
		if (getPostdate() == null) setPostdate(PS.KNDATE);
		setSubPost(conn);

		prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
		log(prg_msg1);

		// The whole post runs inside the helper; if it throws, the closing log lines are skipped
		// and the exception reaches main, which exits with status 1.
		sbrp525_1.sbrp525_1_mainpost(conn, getPostdate());
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// Returns 0 whenever the helper finishes without throwing.
		return 0;
	}

	/**
	 * Builds both helpers from the global settings, gives each the program name, user, branch and
	 * post date, then initialises each with the connection and PS.
	 */
	public void setSubPost(final Connection conn) throws Exception {
		sbrp525_1 = new SBRP525S1(getGlobal());
		sbrp525_1.obtain(this);
		sbrp525_1.setProgname(getProgram());
		sbrp525_1.setUserid(getUserid());
		sbrp525_1.setUserbranch(getUserbranch());
		sbrp525_1.setPostdate(getPostdate());
		sbrp525_1.initial(conn, PS);

		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgram());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);

	}

}
