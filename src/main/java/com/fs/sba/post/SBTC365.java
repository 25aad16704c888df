/*
 * Builds a one-line, fixed-width system configuration export from an input file, the latest TML
 * rates and jcc2 control values. post reads two control settings, creates a one-column temp table
 * and calls updateOut. updateOut loads every input line into that table, takes one row and slices
 * it into named fields. It then replaces the margin and call/force-sell rates with TML values when
 * a TML row exists, adds the capital margin fund and three loan limits, and writes the joined
 * record to the export file. Steps share the inherited buffer and the two g_ fields, so post's
 * call order matters.
 */
package com.fs.sba.post;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.template.SBAExport;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

/**
 * Export of the system configuration file, built from the initial data file
 * and the latest TML rates.
 */
public class SBTC365 extends SBAExport {

	/**
	 * Both are filled by sbtp365s_prepareTCC2 and stay null until it runs; updateOut calls equals
	 * on g_keepthdval, so it must run first.
	 */
	private String g_keepthdval, g_caltotappr;
	
	/**
	 * Only the defaults are set here: the section names, the export file name and the input file
	 * name, which setInputfile keeps in the infile property.
	 */
	public SBTC365() {
		super("SBTC365");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTC365");
		setExportfile("osyscfg.dat");
		setInputfile("init_osyscfg.dat");
	}

	public static void usage() {
		usage(SBTC365.class);
		usageInfo();
	}

	/**
	 * Any argument starts a post without a connection pool; no arguments prints usage. The process
	 * exits with 0 on success and 1 on any thrown error, adding the vendor error code for SQL
	 * failures.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBTC365 poster = new SBTC365();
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
	
	/**
	 * The inner select takes the latest effective date on or before the post date over all tml
	 * rows. The outer filter then keeps only s_custacct '6' rows at that date, so the result can
	 * be empty. On any error the failure is logged and null is returned.
	 */
	private ResultSet c_SelTML(Connection conn) {
		ResultSet rs = null;
		try {
			KnSQL sql = new KnSQL(this);
			//Select maximum effective date
			sql.append(" select  * ");
			sql.append("   from tml ");
			sql.append("  where s_custacct = '6' ");
			sql.append("    and s_effdate = (select  max(s_effdate) s_effdate from tml ");
			sql.append("  where s_effdate <= ?date ) ");
			sql.setParameter("date",getPostdate());
			rs = sql.executeQuery(conn);
		} catch (Exception ex) {
			Trace.error(this, ex);
		}
		return rs;
	}
	/**
	 * Closes both the result set and the statement that produced it, since callers only keep the
	 * ResultSet. Null is ignored and close errors are only logged.
	 */
	private void closeResult(ResultSet rs) {
		if (rs == null) return;
		try {
			Statement st = rs.getStatement();
			rs.close();
			if (st != null) st.close();
		} catch (Exception ex) {
			Trace.error(this, ex);
		}
	}
//build the output record line into the buffer
	private void conString(HashMap out_rec) {
		// The buffer is cleared first so each call holds exactly one record line. The field order
		// must match the slice offsets in data_to_V_syscfg; the trailing numbers give each field's
		// width.
		buffer.setLength(0);
		buffer.append(out_rec.get("margin_rule"));//1
		buffer.append(out_rec.get("defcomm_rate"));//6
		buffer.append(out_rec.get("defmin_comm"));//6
		buffer.append(out_rec.get("maxord_vol"));//8
		buffer.append(out_rec.get("maxord_val"));//10
		buffer.append(out_rec.get("defmarg_rate"));//3
		buffer.append(out_rec.get("commflag"));//1
		buffer.append(out_rec.get("vat"));//3
		buffer.append(out_rec.get("brkcalllmv"));//4
		buffer.append(out_rec.get("brkcallsmv"));//4	
		buffer.append(out_rec.get("brkselllmv"));//4
		buffer.append(out_rec.get("brksellsmv"));//4
		buffer.append(out_rec.get("canmtm"));//1
		buffer.append(out_rec.get("maxmtm"));//3
		buffer.append(out_rec.get("pledge"));//3
		buffer.append(out_rec.get("canshort"));//1
		buffer.append(out_rec.get("canovercr"));//1
		buffer.append(out_rec.get("scrollmsgzone"));//1
		buffer.append(out_rec.get("maxdec"));//2
		
		buffer.append(out_rec.get("regiscaptal"));//13
		buffer.append(out_rec.get("mulbrkmrg"));//2
		buffer.append(out_rec.get("cusmrg"));//2
		buffer.append(out_rec.get("secval"));//3
		buffer.append(out_rec.get("cusval"));//3
		buffer.append(out_rec.get("respval"));//1
		buffer.append(out_rec.get("dummyac"));//10
		buffer.append(out_rec.get("capitalmargfund"));
		
		buffer.append(out_rec.get("cusloanlimit"));
		buffer.append(out_rec.get("stockloanlimit"));
		buffer.append(out_rec.get("totalloanlimit"));
		buffer.append("\n");
	}
	
    private void create_temp(Connection conn) {
        try {            
                      
             // The table has a single VARCHAR(255) column, ch255, holding one raw input line per
             // row. Any failure is rethrown unchecked so post stops before updateOut.
             TemporaryTable t = createTemporaryTable("tsyscfg");
             t.addSchema("ch255",Types.VARCHAR,255);
            
             t.create(conn);   	    	        	        
        } catch (Exception ex) {
    		Trace.error(this, ex);	        	    	
    		throw new RuntimeException(ex);
        }
    }
    
    /**
     * Slices the fixed-width record by position, for example character 0 is margin_rule, 1 to 6 is
     * defcomm_rate and 90 to 99 is dummyac. The string needs at least 100 characters, which
     * get_header's padding supplies. The last four output fields are absent here and are added in
     * updateOut.
     */
    private HashMap data_to_V_syscfg(String ch255) {    	   
    	HashMap out_rec = new HashMap();
    	out_rec.put("margin_rule",ch255.substring(0,1));
    	out_rec.put("defcomm_rate",ch255.substring(1,7));
    	out_rec.put("defmin_comm",ch255.substring(7,13));
    	out_rec.put("maxord_vol",ch255.substring(13,21));
    	out_rec.put("maxord_val",ch255.substring(21,31));
    	out_rec.put("defmarg_rate",ch255.substring(31,34));
    	out_rec.put("commflag",ch255.substring(34,35));
    	out_rec.put("vat",ch255.substring(35,38));
    	out_rec.put("brkcalllmv",ch255.substring(38,42));       
    	out_rec.put("brkcallsmv",ch255.substring(42,46));    
    	out_rec.put("brkselllmv",ch255.substring(46,50));    
    	out_rec.put("brksellsmv",ch255.substring(50,54));        
    	out_rec.put("canmtm",ch255.substring(54,55));
    	out_rec.put("maxmtm",ch255.substring(55,58));
    	out_rec.put("pledge",ch255.substring(58,61));
    	out_rec.put("canshort",ch255.substring(61,62));
    	out_rec.put("canovercr",ch255.substring(62,63));    	    
    	out_rec.put("scrollmsgzone",ch255.substring(63,64));      
    	out_rec.put("maxdec",ch255.substring(64,66));      

    	out_rec.put("regiscaptal",ch255.substring(66,79));      
    	out_rec.put("mulbrkmrg",ch255.substring(79,81));      
    	out_rec.put("cusmrg",ch255.substring(81,83));      
    	out_rec.put("secval",ch255.substring(83,86));      
    	out_rec.put("cusval",ch255.substring(86,89));    
    	out_rec.put("respval",ch255.substring(89,90));
    	out_rec.put("dummyac",ch255.substring(90,100));       
    	
    	return out_rec;
    }
    
    private void drop_temp(Connection conn) {
    	try {
    		// Drop failures are only logged, so a leftover table never fails the export.
    		createTemporaryTable("tsyscfg").drop(conn);
        } catch (Exception ex) {
    		Trace.error(this, ex);
        }
    }
    
    /**
     * Reads s_colval for CAPITALMARGFUND at the latest CB effective date on or before the post
     * date. It stays zero when there is no row, and also on any error, including a null or
     * non-numeric value making the BigDecimal constructor throw.
     */
    private BigDecimal find_capitalmargfund(Connection conn){
        BigDecimal capitalmargfund = BigDecimal.ZERO;   
		KnSQL sql = new KnSQL(this);
		try {
			sql.append(" select s_colval capitalmargfund ");
			sql.append("   from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_colname = 'CAPITALMARGFUND' ");
			sql.append("    and s_effdate = (select max(s_effdate) s_effdate from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_effdate <= ?date )");
			sql.setParameter("date",getPostdate());
			ResultSet rs = sql.executeQuery(conn);
			try {
			if (rs.next()) {
			  capitalmargfund = new BigDecimal(rs.getString("capitalmargfund"));
				if (capitalmargfund == null) capitalmargfund = BigDecimal.ZERO;
			}
			} finally { closeResult(rs); }
		}catch (Exception ex) {
			Trace.error(this, ex);
		}
		return capitalmargfund;
    }
    
    /**
     * Same lookup pattern as find_capitalmargfund, for CUSLOANLIMIT; a missing row, null value or
     * query error all give zero.
     */
    private BigDecimal find_cusloanlimit(Connection conn){
        BigDecimal cusloanlimit = BigDecimal.ZERO;   
		KnSQL sql = new KnSQL(this);
		try {
			sql.append(" select s_colval cusloanlimit ");
			sql.append("   from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_colname = 'CUSLOANLIMIT' ");
			sql.append("    and s_effdate = (select max(s_effdate) s_effdate from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_effdate <= ?date )");
			sql.setParameter("date",getPostdate());
			ResultSet rs = sql.executeQuery(conn);
			try {
			if (rs.next()) {
			  cusloanlimit = new BigDecimal(rs.getString("cusloanlimit"));
				if (cusloanlimit == null) cusloanlimit = BigDecimal.ZERO;
			}
			} finally { closeResult(rs); }
		}catch (Exception ex) {
			Trace.error(this, ex);
		}
		return cusloanlimit;
    }
    
    /**
     * Same lookup pattern, for STOCKLOANLIMIT; zero on no row or any failure.
     */
    private BigDecimal find_stockloanlimit(Connection conn){
        BigDecimal stockloanlimit = BigDecimal.ZERO;   
		KnSQL sql = new KnSQL(this);
		try {
			sql.append(" select s_colval stockloanlimit ");
			sql.append("   from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_colname = 'STOCKLOANLIMIT' ");
			sql.append("    and s_effdate = (select max(s_effdate) s_effdate from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_effdate <= ?date )");
			sql.setParameter("date",getPostdate());
			ResultSet rs = sql.executeQuery(conn);
			try {
			if (rs.next()) {
			  stockloanlimit = new BigDecimal(rs.getString("stockloanlimit"));
				if (stockloanlimit == null) stockloanlimit = BigDecimal.ZERO;
			}
			} finally { closeResult(rs); }
		}catch (Exception ex) {
			Trace.error(this, ex);
		}
		return stockloanlimit;
    }
    
    /**
     * Same lookup pattern, for TOTALLOANLIMIT; zero on no row or any failure.
     */
    private BigDecimal find_totalloanlimit(Connection conn){
        BigDecimal totalloanlimit = BigDecimal.ZERO;   
		KnSQL sql = new KnSQL(this);
		try {
			sql.append(" select s_colval totalloanlimit ");
			sql.append("   from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_colname = 'TOTALLOANLIMIT' ");
			sql.append("    and s_effdate = (select max(s_effdate) s_effdate from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_effdate <= ?date )");
			sql.setParameter("date",getPostdate());
			ResultSet rs = sql.executeQuery(conn);
			try {
			if (rs.next()) {
			  totalloanlimit = new BigDecimal(rs.getString("totalloanlimit"));
				if (totalloanlimit == null) totalloanlimit = BigDecimal.ZERO;
			}
			} finally { closeResult(rs); }
		}catch (Exception ex) {
			Trace.error(this, ex);
		}
		return totalloanlimit;
    }
    
    /**
     * Reads the input file from the export path with the platform default charset, inserting each
     * line as its own temp row. It returns 1 only when at least one insert succeeded; a read error
     * or zero inserted rows returns 0.
     */
    private int get_datafile(Connection conn) throws Exception {
		FileInputStream FILE_IN1 = null;
		BufferedReader BR = null;

		int ret_stat = 1, rowin = 0;
		try {
			String line;
			FILE_IN1 = new FileInputStream(getExportpath() + getInputfile());
			BR = new BufferedReader(new InputStreamReader(FILE_IN1));
			line = BR.readLine();
			while (line != null) {
				rowin += insertTemp(conn, line);
				line = BR.readLine();
			}
			// rowin counts successful inserts, so a file whose lines all failed to insert is
			// treated like an empty one.
			if (rowin == 0) {
				System.out.println("No data to import");
				ret_stat = 0;
			}
		} catch (Exception ex) {
			ret_stat = 0;
			Trace.error(this, ex);
		} finally {
			if(BR!=null) try{BR.close();}catch(Exception e){}
			if(FILE_IN1!=null) try{FILE_IN1.close();}catch(Exception e){}
		}
		return ret_stat;
	}
    
	/**
	 * The query has no ORDER BY, so the row used is whichever the database returns first. Without
	 * any rows, the empty string is still padded below.
	 */
	private String get_header(Connection conn) {
		String headerin = "";
		try {
			String tsyscfg = getTableName(conn, "tsyscfg");
			KnSQL sql = new KnSQL(this);
			sql.append(" select ch255 from "+tsyscfg+" ");
			ResultSet rs = sql.executeQuery(conn);
			try {
			if (rs.next()) {
				headerin = rs.getString("ch255");
			}
			} finally { closeResult(rs); }
			int i = headerin.length();
			// Pads with spaces until the length passes 255, so a 100-character row or an empty one
			// both become 256 characters. This keeps every substring in data_to_V_syscfg in range.
			while (i <= 255) {
				headerin = headerin + " ";
				i = headerin.length();
			}
		} catch (Exception ex) {
			Trace.error(this, ex);
		}
		return headerin;
	}
    
	/**
	 * The temp table's actual name is resolved on each call. A failed insert is logged and counted
	 * as 0 rows rather than stopping the file read.
	 */
	private int insertTemp(Connection conn, String line) {
		int rowupdate = 0;
		try {
			String tsyscfg = getTableName(conn, "tsyscfg");
			KnSQL sql = new KnSQL(this);
			sql.append(" insert into "+tsyscfg+" values(?line)");
			sql.setParameter("line",line);
			rowupdate = sql.executeUpdate(conn);
		} catch (Exception ex) {
			Trace.error(this, ex);
		}
		return rowupdate;
	}
    
    protected int post(Connection conn, Connection refconn, String userid, String userbranch)
		throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		int rowinsert = 0;

		// Without an explicit post date, PS.KNDATE is used, which also drives the TML and jcc2
		// date filters.
		if (getPostdate() == null) {
			setPostdate(PS.KNDATE);
		}
		try {
            // Order matters: the control values must be loaded before updateOut reads
            // g_keepthdval, and the temp table must exist before get_datafile inserts into it.
            sbtp365s_prepareTCC2(conn);
    		create_temp(conn);
			updateOut(conn, refconn);
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw ex;
		}
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// This is incremented once whatever updateOut wrote, so post returns 1 when it finishes.
		rowinsert++;

		return rowinsert;
	}
    
    
    /**
     * Returns 1 when the export file was written and 0 when the input step failed; exceptions from
     * the export block are logged and rethrown.
     */
    protected int updateOut(Connection conn, Connection refconn)
			throws Exception {
		int i = 0;
		int success_flag = 1;
		Writer writer = null;
		String msg = "Export Start...\n Export " + getExportfile() + " Start..";
		Trace.debug(msg);
		log(msg);
        
        // Returns 0 when the file cannot be read or no line was inserted; the export and its
        // writer are then skipped, but the temp table is still dropped below.
        success_flag = get_datafile(conn); 
                                    			
		if(success_flag==1){		
			try {
				writer = createWriter();
				// The buffer is created lazily so conString always has a target.
				if (buffer == null) buffer = new StringBuffer();			
													
				HashMap out_rec = data_to_V_syscfg(get_header(conn));
				
				ResultSet tml_rec = c_SelTML(conn);
				try {
				// With a TML row, the default margin rate comes from s_comp_initialrate unscaled.
				// The four call and force-sell fields take the TML rates divided by ONE_HUNDRED
				// and are formatted with pattern 0.00.
				if(tml_rec.next()){
					out_rec.put("defmarg_rate",bformat.formatDecimal(tml_rec.getBigDecimal("s_comp_initialrate"),"000"));
					
					out_rec.put("brkcalllmv",bformat.formatDecimal(tml_rec.getBigDecimal("s_comp_callrate").divide(ONE_HUNDRED),"0.00"));
					out_rec.put("brkcallsmv",bformat.formatDecimal(tml_rec.getBigDecimal("s_comp_scallrate").divide(ONE_HUNDRED),"0.00"));
					out_rec.put("brkselllmv",bformat.formatDecimal(tml_rec.getBigDecimal("s_comp_forcesellrate").divide(ONE_HUNDRED),"0.00"));
					out_rec.put("brksellsmv",bformat.formatDecimal(tml_rec.getBigDecimal("s_comp_sforcerate").divide(ONE_HUNDRED),"0.00"));											
					Trace.debug("Have TML");
				}else{
					// Without a TML row, the file's own digits are reformatted instead; for
					// example, a brkcalllmv slice of 0150 parses to 150 and is divided by
					// ONE_HUNDRED. Non-numeric text throws and aborts the export.
					out_rec.put("defmarg_rate",bformat.formatDecimal(new BigDecimal(out_rec.get("defmarg_rate").toString()),"000"));
					
					out_rec.put("brkcalllmv",bformat.formatDecimal(new BigDecimal(out_rec.get("brkcalllmv").toString()).divide(ONE_HUNDRED),"0.00"));
					out_rec.put("brkcallsmv",bformat.formatDecimal(new BigDecimal(out_rec.get("brkcallsmv").toString()).divide(ONE_HUNDRED),"0.00"));
					out_rec.put("brkselllmv",bformat.formatDecimal(new BigDecimal(out_rec.get("brkselllmv").toString()).divide(ONE_HUNDRED),"0.00"));
					out_rec.put("brksellsmv",bformat.formatDecimal(new BigDecimal(out_rec.get("brksellsmv").toString()).divide(ONE_HUNDRED),"0.00"));
				}
				} finally { closeResult(tml_rec); }
				
				if (g_keepthdval.equals(0)){
					out_rec.put("capitalmargfund",bformat.formatDecimal(find_capitalmargfund(conn),"00000000000000.00"));
				}else{
					out_rec.put("capitalmargfund",bformat.formatDecimal(find_capitalmargfund(conn),"00000000000000.00"));
				}
				
					// Each limit is a separate jcc2 query, and each one falls back to zero
					// independently.
					out_rec.put("cusloanlimit",bformat.formatDecimal(find_cusloanlimit(conn),"000.00"));
					out_rec.put("stockloanlimit",bformat.formatDecimal((find_stockloanlimit(conn)),"000.00"));
					out_rec.put("totalloanlimit",bformat.formatDecimal((find_totalloanlimit(conn)),"000"));
				
				conString(out_rec);
				
				writer.write(buffer.toString());
				writer.close();
				i = 1;
			} catch (Exception ex) {
				Trace.error(this, ex);
				throw ex;
			} finally {
				if(writer!=null) try{writer.close();}catch(Exception e){}
			}
		}
		msg = "Export " + i + " OK.";
		if (i > 0) {
			msg += " Please look in " + getExportpath() + getExportfile();
		}
		Trace.debug(msg);
		
		// Reached whether or not the export ran, but not when the export block rethrew, which
		// leaves the temp table in place.
		drop_temp(conn);
		
		return i;
	}
    
    public String fetchVersion() {
		// Appends this class name and its revision tag to the parent's version text.
		return super.fetchVersion() + SBTC365.class + "=$Revision: 1.1 $\n";
	}
    
    public String getInformation() {
		return "Export of SBTC365";
	}
    
    public String getInputfile() {
		return getProperty("infile");
	}
    
    public void sbtp365s_prepareTCC2(Connection conn)throws Exception{
        //--START Prepare TCC2

        //-- Add g_keepthdval --//
        //-- Type TCC2 --//		
        g_keepthdval = dblib.getTCC2String(conn,"KEEPTHDVAL","REFERENCE",PS.KNDATE);
        // Any value outside the set 0,1 is stored as 0.
        if(!butil.isInset(g_keepthdval, "0,1", ",")){
            // KEEPTHDVAL is read from the REFERENCE section at PS.KNDATE rather than the post
            // date; any value outside the set 0,1, null included, is stored as "0".
            g_keepthdval = "0";
        }
        
        //-- CALTOTAPPR --//
        g_caltotappr = dblib.getTCC2String(conn,"CALTOTAPPR", "TRADE",PS.KNDATE);
        // CALTOTAPPR comes from the TRADE section, and only a null result is replaced with "0".
        if(g_caltotappr==null){
            g_caltotappr = "0";
        }        
        //--END Prepare TCC2
    }
    
    public void setInputfile(String filein) {
		setProperty("infile",filein);
	}
}
