/*
 * Clears items due on a due date through an SBSP150S1 sub-post. The due date defaults to
 * PS.KNDATE, and two switches are read with getTCC2String. An empty temporary table with a few JSH
 * columns is created before any clear step runs. clearBU always runs, and the other five clear
 * calls depend on the KEEPSEBEFDUE and USESBL switches.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBSP150S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

public class SBSP150 extends SBAPost {

	private SBSP150S1 sbsp150_1 = new SBSP150S1();
	/**
	 * Both switches start at "0", and prepareTCC2 overwrites them on every post call.
	 */
	private String KeepSEBefDue = "0";
	private String G_USESBL = "0";

	public SBSP150() {
		super("SBSP150");
		this.setSection("SBAV");
		this.setCenterSection("REFERENCE");
		this.setGlobalSection(null);
		this.setProgram("SBSP150");
	}

	/**
	 * The exit status is 1 after an exception, otherwise 0. With no arguments only the usage text
	 * is printed.
	 */
	public static void main(String[] args) {
		// The status is set to 1 in either catch, and the method exits once with that status.
		int status = 0;
		try {
			if (args.length > 0) {
				SBSP150 poster = new SBSP150();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException ex) {
			status = 1;
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
		} catch (Throwable ex) {
			status = 1;
			ex.printStackTrace(System.err);
		}
		System.exit(status);
	}

	public static void usage() {
		usage(SBSP150.class);
		usageInfo();
	}

	/**
	 * Usage display information about the post.
	 *
	 */
	public static void usageInfo() {
		SBAPost.usageInfo();
		System.out.println("\t-duedate    duedate {default=tcomp.systemdate : yyyy-MM-dd}");
	}
	
	/**
	 * Creates an empty temporary copy of the JSH columns used by the sub-post.
	 */
	private void createTempJSH(Connection conn) throws Exception {
		// Informix takes "select ... from ... into temp name with no log", while other databases
		// take "select ... into name from ...", so the clauses are placed by database type.
		boolean informix = KN0001.isINFORMIX(conn);
		String tempjsh = this.getTableName(conn, "tempjsh");
		
		KnSQL knsql = new KnSQL(this);
		// The in-columns are renamed, for example s_incustcode becomes s_custcode, so the temp
		// table uses the plain column names.
		knsql.append("select s_reftype,s_incustcode s_custcode,s_inaccount s_account, ");
		knsql.append("       s_insharecode s_sharecode, s_unit, s_amt ");
		if(!informix)
		knsql.append("into "+tempjsh+" ");
		knsql.append("  from jsh ");
		// The condition 1 = 2 matches no rows, so only the column layout is copied.
		knsql.append(" where 1 = 2 ");
		if(informix)
		knsql.append(" into temp "+tempjsh+" with no log");
		knsql.executeUpdate(conn);	
	}
	
	private void prepareTCC2(Connection conn) throws Exception {

		this.KeepSEBefDue = this.dblib.getTCC2String(conn, "KEEPSEBEFDUE", "STOCK", PS.KNDATE);
		// Only a value that trims to "1" is kept; null, blank or any other value becomes "0".
		if (KeepSEBefDue == null || !KeepSEBefDue.trim().equals("1")) {
			KeepSEBefDue = "0";
		}
		
		G_USESBL =  this.dblib.getTCC2String(conn, "USESBL", "SBL", PS.KNDATE);
		// Unlike KEEPSEBEFDUE, only null or blank become "0", and any other value is kept
		// unchanged.
		if (G_USESBL == null || G_USESBL.trim().equals("")) {
			G_USESBL = "0";
		}

		
	}

	
	/**
	 * Show version information about this bean.
	 *
	 * @return java.lang.String the version information.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion()+SBSP150.class+"=$Revision: 1.1 $\n";
	}

	public Date getDuedate() {
		return getDateProperty("duedate");
	}

	public String getInformation() {
		return "Post of SBSP150";
	}
	

	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		int rowinsert = 0;
	
		if(this.getDuedate()== null) {
			this.setDuedate(PS.KNDATE);
		}
			
		this.setSubPost(conn);
		
		this.prepareTCC2(conn);
		this.createTempJSH(conn);
		
		// Every clear call receives the due date and two empty strings.
		sbsp150_1.clearBU(conn,refconn,this.getDuedate(),"","");
		if(fsutil.eq(this.KeepSEBefDue,"1")) 
			sbsp150_1.clearSE(conn,refconn,this.getDuedate(),"","");

		// The switches give these sets: USESBL "1" and KEEPSEBEFDUE "1" run all six clear calls.
		// USESBL "1" alone runs BU, BH and BHL. KEEPSEBEFDUE "1" alone runs BU and SE, and with
		// both at "0" only BU runs.
		if(fsutil.eq(this.G_USESBL ,"1")) {
			sbsp150_1.clearBH(conn,refconn,this.getDuedate(),"","");
			sbsp150_1.clearBHL(conn,refconn,this.getDuedate(),"","");
			if(fsutil.eq(this.KeepSEBefDue,"1")) {
				sbsp150_1.clearSH(conn,refconn,this.getDuedate(),"","");
				sbsp150_1.clearSHL(conn,refconn,this.getDuedate(),"","");
			}
		}
		
		
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		// Every run that completes returns 1.
		rowinsert++;
		
		return rowinsert;
	}

	public void setDuedate(Date duedate) {
		// A Date is stored directly in the property map, and getDuedate reads it back.
		this.getProperties().put("duedate", duedate);
	}

	public void setDuedate(String duedate) {
		// The text is parsed with butil.parseSQLDate before it is stored.
		this.setDuedate(butil.parseSQLDate(duedate));
	}
	
	public void setSubPost(Connection conn) throws Exception {
		//Initial SubPost SBSP150S1
			sbsp150_1 = new SBSP150S1(this.getGlobal());
			sbsp150_1.obtain(this);
			sbsp150_1.setProgname(this.getProgram());
			sbsp150_1.setUserid(this.getUserid());
			sbsp150_1.setUserbranch(this.getUserbranch());							
			sbsp150_1.initial(conn, this.PS);		
	}
}
