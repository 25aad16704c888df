/*
 * Posts MAR rows that have status '3', type 'DN' and no post date. C_SelMAR1 selects the rows, and
 * each one in turn passes through SBRP710S1.post_upddn. Ex_UpdMAR1 then writes the returned rp
 * reference fields and PS.KNDATE as s_postdate back to that row. Because the query needs
 * s_postdate to be null, a row posted once is not selected again. With post flag 3, a -cdrefer of
 * 17 characters limits the query to one reference through G_cdrefdate and G_cdrefno.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.MARContent;
import com.fs.sba.postlib.SBRP710S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBRP700 extends SBAPost {

	/**
	 * This default instance is replaced in setSubPost before the row loop uses it.
	 */
	private SBRP710S1 sbrp710 = new SBRP710S1();
	private String prg_msg1;
	
	/**
	 * These two fields are shared by post and C_SelMAR1. Null means no reference filter, and post
	 * clears them at the start of each call.
	 */
	private java.sql.Date G_cdrefdate = null;
	private String G_cdrefno = null;
	
	public SBRP700() {
		super("SBRP700");
		this.setSection("SBAV");
		this.setCenterSection("REFERENCE");
		this.setGlobalSection(null);
		this.setProgram("SBRP700");
	}

	/**
	 * The exit status is 1 after an exception, otherwise 0. With no arguments only the usage text
	 * is printed.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBRP700 poster = new SBRP700();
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
		usage(SBRP700.class);
		usageInfo();
	}

	/**
	 * Usage display information about the post.
	 *
	 */
	public static void usageInfo() {
		JPoster.usageInfo();
		System.out.println("\t-postflag   [0=Post all, 3=Post by Referno");
		System.out.println("\t-cdrefer    Refer <DN-yyyymmdd-99999>");
	}
	
	private void prepareTCC2(Connection conn) throws Exception {
	}

	/**
	 * The rows are ordered by type, date, number and sequence, so the lines of one reference are
	 * posted in sequence order.
	 */
	public ResultSet C_SelMAR1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append(" select *  ");
		knsql.append("   from mar  ");
		knsql.append("  where s_status = '3'  ");
		knsql.append("    and s_postdate is null  ");
		knsql.append("    and s_cdreftype  = 'DN'  ");
		// exclude futures accounts when index futures are in use
		if (fsutil.eq(PS.USEINDEXFUTURES, "1")) {
			knsql.append("    and "+getDBPrefix()+"fn_is_custacct('FUTURES',s_custacct) != 1  ");
		}
		// Only the date is tested, because post always sets the date and number together.
		if(G_cdrefdate != null) {
			knsql.append("    and s_cdrefdate  = ?cdrefdate  ");
			knsql.append("    and s_cdrefno    = ?cdrefno  ");
			knsql.setParameter("cdrefdate", G_cdrefdate);
			knsql.setParameter("cdrefno", G_cdrefno);
		}
		knsql.append("  order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno  ");

		return knsql.executeQuery(conn);
	}
	
	public void Ex_UpdMAR1(Connection conn, MARContent mar_rec) throws Exception {

		// The four-part key matches a single sequence line. Setting s_postdate stops C_SelMAR1
		// from picking that line up again.
		KnSQL knsql = this.getKnSQL();
		knsql.append("update mar  ");
		knsql.append("   set s_rpreftype = ?rpreftype,  ");
		knsql.append("       s_rprefdate = ?rprefdate,  ");
		knsql.append("       s_rprefno   = ?rprefno,  ");
		knsql.append("       s_postdate  = ?postdate  ");
		knsql.append(" where s_cdrefdate = ?cdrefdate  ");
		knsql.append("   and s_cdrefno   = ?cdrefno  ");
		knsql.append("   and s_cdreftype = ?cdreftype  ");
		knsql.append("   and s_cdseqno   = ?cdseqno  ");
		knsql.setParameter("rpreftype", mar_rec.getRpreftype());
		knsql.setParameter("rprefdate", mar_rec.getRprefdate());
		knsql.setParameter("rprefno", mar_rec.getRprefno());
		knsql.setParameter("postdate", PS.KNDATE);
		knsql.setParameter("cdrefdate", mar_rec.getCdrefdate());
		knsql.setParameter("cdrefno", mar_rec.getCdrefno());
		knsql.setParameter("cdreftype", mar_rec.getCdreftype());
		knsql.setParameter("cdseqno", mar_rec.getCdseqno());
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Show version information about this bean.
	 *
	 * @return java.lang.String the version information.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion()+SBRP700.class+"=$Revision: 1.1 $\n";
	}

	public String getCdrefer() {
		return getProperty("cdrefer");
	}

	public String getInformation() {
		return "Post of SBRP700";
	}
	

	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// The filter is cleared so a refer from an earlier call on this instance does not limit
		// this run.
		G_cdrefdate	= null;
		G_cdrefno	= null;
		
		//Set SubPost
		this.setSubPost(conn);
		
		prepareTCC2(conn);
		
		// Refer <DN-yyyymmdd-99999>
		if(fsutil.eq(this.getPostflag(), "3") && this.getCdrefer() != null && this.getCdrefer().length() == 17) {
			G_cdrefdate = butil.parseSQLDate(this.getCdrefer().substring(3,11));
			G_cdrefno   = this.getCdrefer().substring(12,17);
		} else if(fsutil.eq(this.getPostflag(), "3")) {
			throw new Exception("Invalid refer [" + this.getCdrefer() + "], expected <DN-yyyymmdd-99999>");
		}
		// One record object is filled by fetchResult for each row, then replaced by what
		// post_upddn returns.
		MARContent mar_rec = new MARContent();
		mar_rec.init(this.getGlobal());
		ResultSet rs_mar = C_SelMAR1(conn);
		while(rs_mar.next()) {
			//Step I : Get old mar record
			mar_rec.fetchResult(rs_mar);
			
			//Step II : Post DN.(remain amt) from MAR				
			prg_msg1 = "Step #1 Update DN.(remainamt) "+BeanUtility.getCurrentTimestamp();
			log(prg_msg1);
			mar_rec = sbrp710.post_upddn(conn, mar_rec, PS.KNDATE);			

			// The update writes the record returned by post_upddn, so the rp fields it stores are
			// the ones that step produced.
			Ex_UpdMAR1(conn, mar_rec);
		}
		rs_mar.close();

		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		return 0;
	}

	public void setCdrefer(String cdrefer) {
		setProperty("cdrefer", cdrefer);
	}
	
	
	/**
	 * Builds a fresh sub-post from this poster's settings and calls initial after the setters.
	 */
	public void setSubPost(Connection conn) throws Exception {
		//Initial SubPost RP710S1
			sbrp710 = new SBRP710S1(this.getGlobal());
			sbrp710.obtain(this);
			sbrp710.setProgname(this.getProgram());
			sbrp710.setUserid(this.getUserid());
			sbrp710.setUserbranch(this.getUserbranch());			
			sbrp710.initial(conn, this.PS);		
	}
}
