/*
 * Writes a text export of UP records. post builds a file name from the share code, the post date
 * and a generated run number, then streams every row of the table_dataUP table to that file as one
 * comma-separated line, adding an EOF line when at least one row was written. sbxp440_print_out2
 * builds each record in the inherited buffer and clears it first, so sbxp440_GenUP must write the
 * buffer after every call. main hands its command-line arguments to mainpost, and initial only
 * stores the system values.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Exports every row of the table_dataUP table as one comma-separated UP record, with an EOF
 * trailer written after the last row.
 */
public class SBXP440 extends SBAExport
{
	/**
	 * Source of the run number that main_genUCUPFile puts into the export file name.
	 */
	private GenerateRefer grefer             = GenerateRefer.getInstance();
	private BigDecimal G_zero = BigDecimal.ZERO;
	/**
	 * Holds the latest progress message, which is logged and traced right after it is set.
	 */
	private String G_msg = "";
	
	/**
	 * Registers the program name and configuration sections, leaving the global section null.
	 */
	public SBXP440(){
		super("SBXP440");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBXP440");
	}

	/**
	 * Runs the no-argument constructor first so the sections are set before the global bean is
	 * attached.
	 */
	public SBXP440(GlobalBean global) {
		this();
		setGlobalBean(global);
	}

	/**
	 * The process exits with status 1 when the post fails, else 0. Errors appear
	 * on stderr, plus the SQL error code for SQLException.
	 */
	public static void main(String[] args) {
		try {
			// Without arguments only the usage text is printed, and the process still exits with
			// 0.
			if (args.length > 0) {
				SBXP440 poster = new SBXP440();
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
		// Reached only when mainpost returned without throwing.
		System.exit(0);
	}

	public static void usage() {
		usage(com.fs.sba.post.SBXP440.class);
		usageInfo();
	}

	/**
	 * Adds the -sharecode option, read by getSharecode, to the parent's option list.
	 */
	public static void usageInfo() {
		SBAExport.usageInfo();
		System.out.println("\t-sharecode\t\tshare code");
	}

	/**
	 * Resolves the physical name of table_dataUP, then selects all its rows with no filter; the
	 * sort by account, reference number and purpose fixes the line order of the export.
	 */
	private ResultSet C_SelMXED1(Connection conn) throws Exception {
		String table_dataUP = getTableName(conn, "table_dataUP");
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from " + table_dataUP + " ");
		sql.append(" order by s_account,s_exrefno,s_purpose ");
		return sql.executeQuery(conn);
	}
	
	private void prepareTCC2(Connection conn) throws Exception
	{
		// nothing to prepare for this export
	}

	private void sbxp440_GenUP(Connection conn, 
        String _sharecode, Date _xdate,	Date _pdate) throws Exception
    {
		String  o_account    = null;
		String  o_sharecode  = null;
		String  o_purpose    = null;
		BigDecimal    o_unit       = G_zero;
		BigDecimal    o_cost       = G_zero;
		String  o_exreftype  = null;
		java.sql.Date   o_exrefdate  = null;
		String  o_exrefno    = null;
		Writer writer = null;
		ResultSet rs_mxrd = null;
		try{
			// Opened before the query runs; the finally block closes it if an exception or the
			// empty case leaves it open.
			writer = createWriter(getExportpath() + getExportfile());
			// buffer is inherited and kept between calls; sbxp440_print_out2 clears it at the
			// start of each record.
			if (buffer == null) buffer = new StringBuffer();
			
			// Row count that decides whether the EOF trailer is written and that is reported in
			// the log.
			int i=0;
			rs_mxrd = C_SelMXED1(conn);
			while (rs_mxrd.next())
			{
				  i++;
				  o_account    = rs_mxrd.getString("s_account");
				  o_sharecode  = rs_mxrd.getString("s_sharecode");
				  o_purpose    = rs_mxrd.getString("s_purpose");
				  o_unit       = rs_mxrd.getBigDecimal("s_unit");
				  o_cost       = rs_mxrd.getBigDecimal("s_cost");
				  o_exreftype  = rs_mxrd.getString("s_exreftype");
				  o_exrefdate  = rs_mxrd.getDate("s_exrefdate");
				  o_exrefno    = rs_mxrd.getString("s_exrefno");
				  
				  sbxp440_print_out2(o_account, o_sharecode, o_purpose,
					  o_exreftype,  o_exrefdate,  o_exrefno,
				  o_unit,       o_cost);
				  // Must follow each build, because the next call to sbxp440_print_out2 empties
				  // the buffer.
				  writer.write(buffer.toString());
			  }
			  // Closed here and again in finally; closing an already closed JDBC ResultSet has no
			  // effect.
			  rs_mxrd.close();
			  if (i>0)
			   {
			  // An account of "EOF" makes sbxp440_print_out2 build the trailer, which is written
			  // after the last record. The other arguments are ignored on that branch.
			  o_account    = "EOF";
			  sbxp440_print_out2(o_account, o_sharecode, o_purpose,
					  o_exreftype,  o_exrefdate,  o_exrefno,
					  o_unit,       o_cost);
			  writer.write(buffer.toString());
			  // Closed and set to null so the finally block does not close it a second time.
			  writer.close();
			  writer = null;
			   G_msg="Generate File UP to iFIS in " + getExportpath()
					 + getExportfile();
			   log(G_msg); Trace.info(G_msg);
			   G_msg="Export " + i + " OK.";
			   log(G_msg); Trace.info(G_msg);
			   } else
			   {
			   // With no rows no trailer is written; the open writer is closed in finally.
			   G_msg="No UC Data Generate to iFIS";
			   log(G_msg); Trace.info(G_msg);
			   }
		}finally{
  		   if(rs_mxrd != null) try{rs_mxrd.close();}catch(Exception ex){}
  		   if(writer != null) try{writer.close();}catch(Exception ex){}
  	   }
      return;
    }

	/**
	 * Builds one line in buffer: SBA, reftype-yyyyMMdd-refno, UP, account, share code, purpose,
	 * unit with no decimals and price with two. The price is cost divided by unit to 34
	 * significant digits (DECIMAL128), then divided by ONE_THOUSAND; cost 150000 over unit 100
	 * gives 1500 before that last step. A zero unit makes the divide throw ArithmeticException,
	 * and a null text column fails at trim, which ends the export.
	 */
	private void sbxp440_print_out2(String _account,String _sharecode,String _purpose,
	                                String _exreftype,java.sql.Date _exrefdate,String _exrefno,
	                                BigDecimal _unit,BigDecimal _cost) throws Exception {
	 BigDecimal r_price   = G_zero;
	 String r_exrefer  = null; 
	 // Clears the previous record so buffer holds exactly this line when the caller writes it.
	 buffer.setLength(0);
	  if (!fsutil.eq("EOF", _account))
			{
		   	   r_price = _cost.divide(_unit, MathContext.DECIMAL128).divide(ONE_THOUSAND);
		   	   r_exrefer  = _exreftype + "-"+ bformat.formatDate(_exrefdate,"yyyyMMdd") + "-" + _exrefno;		 
			   buffer.append("SBA,");
			   buffer.append(r_exrefer.trim() + ",");
			   buffer.append("UP," + _account.trim() + ",");
			   buffer.append(_sharecode.trim() + ",");
			   buffer.append(_purpose.trim() + ",");
			   buffer.append(bformat.formatDecimal(_unit,0) + ",");
			   buffer.append(bformat.formatDecimal(r_price,2));
			   buffer.append("\n");
			} else
			{
			  // Trailer line, written once after the last record.
			  buffer.append("EOF\n");
			}
	 return;
	}

    /**
     * Generates the UP file for the configured share code, using the post date both as the data
     * date and as the run date in the file name; type 0 means the file is always generated.
     * Returns 0 unless an exception is thrown.
     */
    protected int post(Connection conn, Connection refconn, String userid,
		String userbranch) throws Exception
  	{
  		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
  		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
  		
  		main_genUCUPFile(conn, refconn, getSharecode(), getPostdate(), getPostdate(), 0, null, "0");
  		
  	    log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

  	    return(0);
   }	

    @Override
    public String fetchVersion()
	{
		// Appends this class and its revision marker to the parent's version text.
		return super.fetchVersion() + 
		com.fs.sba.post.SBXP440.class + "=$Revision$\n";
	}

	public String getSharecode() {
		return getProperty("sharecode");
	}
	
	/**
	 * Stores the system values before posting; the prepare step it calls does nothing here.
	 */
	public void initial(Connection conn, PostSystemValue _ps)
		throws Exception
    {
      PS = _ps;
      prepareTCC2(conn);
    }

	/**
	 * Names the export XE_<share code>_<data date>_UP_<post date>.<two characters of the run
	 * number>.txt, with dates as yyyyMMdd, then writes it through sbxp440_GenUP.
	 */
	public void main_genUCUPFile(Connection conn, Connection refconn, String _sharecode, Date _xdate,
         Date _pdate,  int _seqno, String _transtype2, String _type) throws Exception
    {
		String _runtype       = null; 
		Date _rundate         = _pdate; 
	    String _runno         = null;
	    // type "1" produces no UP file
	    if (!fsutil.eq(_type,"1")) 
	     {
	      _runtype = "UP";
		  // The run number is generated for type UP and the post date in its java.sql.Date text
		  // form, so a null _pdate fails here.
		  _runno = grefer.generateRefNo("#####", _runtype, _rundate.toString());
	      // substring(3,5) takes the fourth and fifth characters of the run number, so it needs at
	      // least five characters or throws StringIndexOutOfBoundsException.
	      String  G_filename = "XE_" + _sharecode.trim() + "_"
						   + bformat.formatDate(_xdate,"yyyyMMdd") + "_"
						   + _runtype + "_"
						   + bformat.formatDate(_pdate,"yyyyMMdd") + "." 
						   + _runno.substring(3,5) + ".txt";
		  // Stored before sbxp440_GenUP, which reads the name back through getExportfile.
		  setExportfile(G_filename);
	      G_msg = "Export to File [" + G_filename + "]";
   		  log(G_msg);

	      sbxp440_GenUP(conn, _sharecode, _xdate, _pdate);
	    }
      return;
    }

	public void setSharecode(String sharecode) {
		setProperty("sharecode", sharecode);
	}
	
}
