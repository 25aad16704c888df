/*
 * Selects each account in tacc that lies within a from/to account range and is not closed on or
 * before the post date, then fires one post item per account. The SBTT017S9 units returned by
 * getProcessor carry out those items. prepare fills in defaults for the post date and the range
 * before the query runs, so every query parameter gets a value.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.dev.post.PostTemplate;
import com.fs.sba.struct.TACC;
import com.fs.sba.sub.SBTT017S9;
import com.fs.sba.template.SBAMultiPost;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Post of SBTT017 for each open account in the requested range.
 */
public class TSOP017 extends SBAMultiPost
{
	public TSOP017(){
		super("TSOP017");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("TSOP017");
		setRoundRobin(true);
	}

	/**
	 * Each call returns a new SBTT017S9 instance: the unit that posts the TACC items fired here
	 * (SBTT017S1 posts the TACCS items of its own list).
	 */
	public PostTemplate getProcessor() {
		return new SBTT017S9();
	}
	   	
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				TSOP017 poster = new TSOP017();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println((new StringBuilder("ERROR CODE : ")).append(
					ex.getErrorCode()).toString());
					System.exit(1);
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	public static void usage() {
		usage(com.fs.sba.post.TSOP017.class);
		usageInfo();
	}

	/**
	 * Adds the account range options read by getFromaccount and getToaccount.
	 */
	public static void usageInfo() {
	    SBAPost.usageInfo();
		System.out.println("\t-fromaccount\tFrom Account");
		System.out.println("\t-toaccount\tTo Account");
	}

	@Override
	public String fetchVersion() {
		return super.fetchVersion()
				+ com.fs.sba.post.TSOP017.class
				+ "=$Revision: FS-20140131-134050 $\n";
	}

	public String getInformation() {
		return "Post of SBTT017";
	}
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

	public void prepare(
			Connection conn, 
			Connection refconn, 
			Map transientVar, 
			String userid, 
			String userbranch) throws Exception
			  {
		// Unset values fall back to PS.KNDATE and the range 0000000 to 9999999, which covers every
		// seven-digit account text.
		if (getPostdate() == null) setPostdate(PS.KNDATE);
		if (getFromaccount() == null) setFromaccount("0000000");
		if (getToaccount() == null) setToaccount("9999999");

		int rows = 0;

		KnSQL kn = new KnSQL(this);
		
		kn.append(" select * ");
		kn.append(" from tacc ");
		// between is inclusive at both ends and compares the account as text.
		kn.append(" where s_account between ?fromaccount and ?toaccount ");
		// An account closed on the post date itself is skipped; one closed later, or never closed,
		// is posted.
		kn.append(" and (s_closedate > ?closedate or s_closedate is null) ");
		kn.append(" order by s_account ");
		kn.setParameter("fromaccount",getFromaccount());
		kn.setParameter("toaccount",getToaccount());
	    kn.setParameter("closedate", getPostdate());
		// The query runs on refconn, not on conn.
		ResultSet rs = kn.executeQuery(refconn);
		try {
		while (rs.next()) {
			// Each row gets its own TACC, filled from the current row before it is fired.
			TACC tacc = new TACC();
			tacc.fetchResult(rs);
			firedPost(tacc);
			rows++;
		}
		} finally {
			// Closed even when firedPost throws.
			rs.close();
		}
		// rows counts the accounts fired.
		log("Number of account = " + rows);
	}
}
