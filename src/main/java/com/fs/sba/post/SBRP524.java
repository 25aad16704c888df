/*
 * Runs a batch post from the command line that hands its work to one helper: post sets the posting
 * date, configures the helper posters through setSubPost, then runs sbrp524_1's main post for that
 * date between timestamped log lines.
 */
package com.fs.sba.post;

import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBRP524S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.SQLException;

public class SBRP524 extends SBAPost {

	private String prg_msg1 = "";
	private SBRP524S1 sbrp524_1 = new SBRP524S1();
	private SBRP599S1 sbrp599 = new SBRP599S1();

	public SBRP524() {
		// The base is built with "SBRP524S", while setProgram sets "SBRP524", the name later
		// copied into the helpers.
		super("SBRP524S");
		setProgram("SBRP524");
	}

	/**
	 * Errors are printed to stderr, and the process then exits with status 1.
	 */
	public static void main(final String args[]) {
		try {
			if (args.length > 0) {
				final SBRP524 poster = new SBRP524();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else {
				SBRP524.usage();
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
		SBAPost.usage(SBRP524.class);
		SBAPost.usageInfo();
	}

	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBRP524.class + "=$Revision$\n";
	}

	public String getInformation() {
		return "Post of SBRP524";
	}

	public int post(final Connection conn, final Connection refconn, final String userid, final String userbranch)
		throws Exception {
		// The default date must be set before setSubPost, which copies getPostdate into the
		// helpers.
		if (getPostdate() == null) setPostdate(PS.KNDATE);
		setSubPost(conn);
		prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
		log(prg_msg1);
		// All posting for this program happens inside the helper's main post; any exception it
		// throws skips the "Process OK." log and reaches main.
		sbrp524_1.sbrp524_1_mainpost(conn, getPostdate());
		log("Process OK.");
		log("End of Program.");
		prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
		log(prg_msg1);
		return 0;
	}

	/**
	 * Replaces both helpers with instances built from the global settings and gives each the
	 * program name, user, branch and post date before initialising it with the connection and PS.
	 */
	public void setSubPost(final Connection conn) throws Exception {
		sbrp524_1 = new SBRP524S1(getGlobal());
		sbrp524_1.obtain(this);
		sbrp524_1.setProgname(getProgram());
		sbrp524_1.setUserid(getUserid());
		sbrp524_1.setUserbranch(getUserbranch());
		sbrp524_1.setPostdate(getPostdate());
		sbrp524_1.initial(conn, PS);

		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgram());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);
	}
}
