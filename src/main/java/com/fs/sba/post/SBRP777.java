/*
 * Posts CN and then DN references for PS.KNDATE through one SBRP777S1 sub-post, in two steps the
 * log describes as inserting JCBL and updating MCBL. With post flag 3, -cdreferno is split into
 * type, date and number properties. setSubPost then passes these to the sub-post, and only the
 * step whose type matches runs. When no type is set, both steps run.
 */
package com.fs.sba.post;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBRP777S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

public class SBRP777 extends SBAPost {

	private SBRP777S1 sbrp777_1 = new SBRP777S1();
	/**
	 * Built for a debug trace line and then reused for the log message.
	 */
	private String G_msg="";

	public SBRP777() {
		super("SBRP777");
		this.setSection("SBAV");
		this.setCenterSection("REFERENCE");
		this.setGlobalSection(null);
		this.setProgram("SBRP777");
	}

	/**
	 * The exit status is 1 after an exception, otherwise 0. With no arguments only the usage text
	 * is printed.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBRP777 poster = new SBRP777();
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
		usage(SBRP777.class);
		usageInfo();
	}

	/**
	 * Usage display information about the post.
	 *
	 */
	public static void usageInfo() {
		JPoster.usageInfo();
		System.out.println("\t-postflag [0=post all ,3=Post by cdreferno]");
		System.out.println("\t-cdreferno DN-yyyymmdd-99999");
	}
	
	/**
	 * Show version information about this bean.
	 *
	 * @return java.lang.String the version information.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion()+SBRP777.class+"=$Revision$\n";
	}

	public Date getCdrefdate() {
		return getDateProperty("cdrefdate");
	}

	public String getCdreferno() {
		return getProperty("cdreferno");
	}

	public String getCdrefno() {
		return getProperty("cdrefno");
	}

	public String getCdreftype() {
		return getProperty("cdreftype");
	}

	public String getInformation() {
		return "Post of SBRP777";
	}
	

	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		int rowinsert=0;
		
//------------------------File Process Time-------------------------------------------

			G_msg = this.getProgram()+"_"+userid+"_"+userbranch+"_"+ bformat.formatDate(this.getDoDate());
			Trace.debug("..."+G_msg);			
			G_msg = "Login File Process Time of "+ this.getProgram();
			
			log(G_msg);

			// The refer needs at least 17 characters, and the number runs to the end of the
			// string. For example, "CN-yyyymmdd-123456" gives type "CN", a date from the 8 digits,
			// and number "123456".
			if(this.getPostflag() != null && "3".equals(this.getPostflag()) && this.getCdreferno() != null && this.getCdreferno().length() >= 17){
//Refer <CN-yyyymmdd-99999>: type, date, refer number
				this.setCdreftype(this.getCdreferno().substring(0,2));
				// The type is not checked here, so a type other than "CN" or "DN" skips both
				// posting steps.
				this.setCdrefdate(butil.parseSQLDate(this.getCdreferno().substring(3,11)));
				this.setCdrefno(this.getCdreferno().substring(12,this.getCdreferno().length())); 			
				Trace.debug("cdreftype : "+this.getCdreftype()+"\n"+
							"cdrefdate : "+this.getCdrefdate()+"\n"+
							"cdrefno : "+this.getCdrefno());								
			} else if ("3".equals(this.getPostflag())) {
				throw new Exception("Invalid refer [" + this.getCdreferno() + "], expected <DN-yyyymmdd-99999>");
			}	

			//Set SubPost, which takes the refer
			this.setSubPost(conn);

			// CN rows are posted before DN rows, and both use PS.KNDATE. A refer (flag 3) is
			// posted in the step of its type alone.
			if (this.getCdreftype() == null || "CN".equals(this.getCdreftype())) {
				log("#- Step I Post Insert JCBL & Update MCBL for CN "
															+" Time ["+BeanUtility.getCurrentTimestamp()+"]");
				sbrp777_1.mainpost_CN_to_JCBL(conn, PS.KNDATE); 
			}
			if (this.getCdreftype() == null || "DN".equals(this.getCdreftype())) {
				log("#- Step II Post Insert JCBL & Update MCBL for DN "
															+" Time ["+BeanUtility.getCurrentTimestamp()+"]");
					sbrp777_1.mainpost_DN_to_JCBL(conn, PS.KNDATE); 
			}
			log("End for Process.");
			log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
			// Every run that gets this far returns 1.
			rowinsert++;

		return rowinsert;
	}

	public void setCdrefdate(Date cdrefdate) {
		this.getProperties().put("cdrefdate", cdrefdate);
	}

	public void setCdrefdate(String cdrefdate) {
		this.setCdrefdate(butil.parseSQLDate(cdrefdate));
	}

	public void setCdreferno(String cdreferno) {
		setProperty("cdreferno", cdreferno);
	}

	public void setCdrefno(String cdrefno) {
		setProperty("cdrefno", cdrefno);
	}

	public void setCdreftype(String cdreftype) {
		setProperty("cdreftype", cdreftype);
	}
	
	public void setSubPost(Connection conn) throws Exception {
		//Initial SubPost SBRP777
			sbrp777_1 = new SBRP777S1(this.getGlobal());
			sbrp777_1.obtain(this);
			sbrp777_1.setProgname(this.getProgram());
			sbrp777_1.setUserid(this.getUserid());
			sbrp777_1.setUserbranch(this.getUserbranch());
			// The refer fields are set on the sub-post after initial has run.
			sbrp777_1.initial(conn, this.PS);
			sbrp777_1.setCdreftype(this.getCdreftype());
			sbrp777_1.setCdrefdate(this.getCdrefdate());
			sbrp777_1.setCdrefno(this.getCdrefno());
	}
}
