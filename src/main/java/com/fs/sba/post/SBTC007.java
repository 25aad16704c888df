/*
 * Writes four fixed-width export files for the input date PS.KNDATE: per-security control records,
 * a margin-rate table, per-security buy, sell and short permissions, and commission rates. post
 * reads two settings and the SET and BSDC margin rates into fields. It then calls create_temp to
 * build temporary working tables and hands over to mainExport, which runs update_out1 to
 * update_out4 in that order. Each exporter queries the database, fills a map per output record,
 * has the matching conString method render it into the inherited shared buffer, and writes that
 * buffer before building the next record. update_out1 to update_out3 read the temporary tables, so
 * create_temp must run first on the same connection.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class SBTC007 extends SBAExport {
	/**
	 * post replaces this instance with one built from getGlobal(), so the share lookups in
	 * update_out1 use that one.
	 */
	private StockLibrary slib = new StockLibrary();
	/**
	 * Holds "0" or "1" after sbtp007s_prepareTCC2; "0" makes update_out1 divide the capital margin
	 * fund by ONE_THOUSAND before using it.
	 */
	private String g_keepthdval;
	/**
	 * Set in post from the BLOCKSHORTBFX setting; update_out3 passes it with the input date to
	 * dblib.getDimTime to get the upper date bound for its jxr and jxd lookups.
	 */
	private int blockshortbfx;
	/**
	 * The four SET and BSDC fields are filled in post before mainExport runs, and update_out2
	 * writes them as its first records; a code is "100" when its rate exceeds ONE_HUNDRED and the
	 * rate formatted with "000" otherwise.
	 */
	private BigDecimal SET_mrg_rate;
	private BigDecimal BSDC_mrg_rate;
	private String SET_mrg_code;
	private String BSDC_mrg_code;
	/**
	 * SBTC007
	 */
	public SBTC007() {
		// Files 2 to 4 have no setters in the parent here, so they are kept as the properties
		// "file2" to "file4" through the setters further down.
		super("SBTC007");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTC007");
		setExportfile("osec_ctrl.dat");
		setExportfile2("omrg_tbl.dat"); 
		setExportfile3("osec_can.dat"); 
		setExportfile4("ocom_tbl.dat"); 
	}
	/**
	 * main start
	 * @param args String[]
	 */
	public static void main(String[] args) {
        try {
            // With no arguments only the usage text is printed, and the process still ends with
            // exit code 0.
            if (args.length > 0) {
                SBTC007 poster = new SBTC007();
                poster.setConnectionPool(false);
                poster.mainpost(args);
            } else {
                SBTC007.usage();
            }
        } catch (SQLException ex) {
        	ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + ex.getErrorCode());
            // Any failure that reaches main ends the process with exit code 1; the SQLException
            // path also prints the vendor error code.
            System.exit(1);
        } catch (Throwable ex) {
        	ex.printStackTrace(System.err);
        	System.exit(1);
        }
        System.exit(0);
    }
	/**
	 * usage
	 */
	public static void usage() {
		usage(SBTC007.class);
		usageInfo();
	}
	
	//--file 1	
	private void conString1(HashMap out_rec){
		// Every key must be present with a non-null value, or toString throws; update_out1 puts
		// all seventeen keys for each record.
		String stock = out_rec.get("stock").toString();	
		String sec_mrg_code = out_rec.get("sec_mrg_code").toString();
		String DS_flag = out_rec.get("DS_flag").toString();
		String comm_sec_type = out_rec.get("comm_sec_type").toString();
		String perc_pledge = out_rec.get("perc_pledge").toString();
		String can_mtm = out_rec.get("can_mtm").toString();
		String perc_max_mtm = out_rec.get("perc_max_mtm").toString();
		String pc_brk_sec_val = out_rec.get("pc_brk_sec_val").toString();
		String perc_cus_sec_val = out_rec.get("perc_cus_sec_val").toString();
		String resp_sec_val = out_rec.get("resp_sec_val").toString();
		String cash_reduce = out_rec.get("cash_reduce").toString();
		String sharecommgroup = out_rec.get("sharecommgroup").toString();
		String filler  = out_rec.get("filler").toString();
		String use_cash = out_rec.get("use_cash").toString();
		String fullSymbol = out_rec.get("fullSymbol").toString();
		String StkLoanLimit = out_rec.get("StkLoanLimit").toString();
		String Stocklimit = out_rec.get("Stocklimit").toString();
		
		// The widths add up to 86 characters per record, in the order the fields are appended
		// below.
		stock = chkLength(stock, 8);
		sec_mrg_code = chkLength(sec_mrg_code, 3);
		DS_flag = chkLength(DS_flag, 1);
		comm_sec_type = chkLength(comm_sec_type, 1);
		perc_pledge = chkLength(perc_pledge, 3);
		can_mtm = chkLength(can_mtm, 1);
		perc_max_mtm = chkLength(perc_max_mtm, 3);
		pc_brk_sec_val = chkLength(pc_brk_sec_val, 3);
		perc_cus_sec_val = chkLength(perc_cus_sec_val, 3);
		resp_sec_val = chkLength(resp_sec_val, 1);
		cash_reduce = chkLength(cash_reduce, 3);
		sharecommgroup = chkLength(sharecommgroup, 3);
		filler = chkLength(filler, 3);
		use_cash = chkLength(use_cash, 1);
		fullSymbol = chkLength(fullSymbol, 20);
		StkLoanLimit = chkLength(StkLoanLimit, 17);
		Stocklimit = chkLength(Stocklimit, 12);
		
		// buffer is one shared field reused by all four conString methods, so setLength(0) drops
		// the last record and the caller must write it out before building the next one.
		buffer.setLength(0);	
		buffer.append(stock);
		buffer.append(sec_mrg_code);
		buffer.append(DS_flag);
		buffer.append(comm_sec_type);
		buffer.append(perc_pledge);
		buffer.append(can_mtm);
		buffer.append(perc_max_mtm);
		buffer.append(pc_brk_sec_val);
		buffer.append(perc_cus_sec_val);
		buffer.append(resp_sec_val);
		buffer.append(cash_reduce);	
		buffer.append(sharecommgroup);
		buffer.append(filler);
		buffer.append(use_cash);
		buffer.append(fullSymbol);
		buffer.append(StkLoanLimit);
		buffer.append(Stocklimit);
		buffer.append("");
	
	}
	//--file 2	
	private void conString2(HashMap out_rec){
		String mrg_code = out_rec.get("mrg_code").toString();
		String mrg_rate = out_rec.get("mrg_rate").toString();
	
		// The record is mrg_code then mrg_rate, three characters each, six in all.
		mrg_code = chkLength(mrg_code, 3);
		mrg_rate = chkLength(mrg_rate, 3);		
		
		buffer.setLength(0);	
		buffer.append(mrg_code);
		buffer.append(mrg_rate);
		buffer.append("");
	
	}
	//--file 3	
	private void conString3(HashMap out_rec){
		String stock = out_rec.get("stock").toString();
		String custacct = out_rec.get("custacct").toString();
		String can_buy = out_rec.get("can_buy").toString();
		String can_sell = out_rec.get("can_sell").toString();
		String canshort_vol = out_rec.get("canshort_vol").toString();
		String canshort_lending = out_rec.get("canshort_lending").toString();
		String fullSymbol = out_rec.get("fullSymbol").toString();
		
		// The record is 33 characters: the 8-character stock, five one-character flags, then the
		// 20-character full symbol.
		stock = chkLength(stock, 8);
		custacct = chkLength(custacct, 1);
		can_buy = chkLength(can_buy, 1);
		can_sell = chkLength(can_sell, 1);
		canshort_vol = chkLength(canshort_vol, 1);
		canshort_lending = chkLength(canshort_lending, 1);
		fullSymbol = chkLength(fullSymbol, 20);
		
		buffer.setLength(0);	
		buffer.append(stock);
		buffer.append(custacct);
		buffer.append(can_buy);
		buffer.append(can_sell);
		buffer.append(canshort_vol);
		buffer.append(canshort_lending);	
		buffer.append(fullSymbol);
		buffer.append("");
	
	}
	//--file 4	
	private void conString4(HashMap out_rec){
		String comm_cust_type = out_rec.get("comm_cust_type").toString();
		String comm_sec_type = out_rec.get("comm_sec_type").toString();
		String comm_rate = out_rec.get("comm_rate").toString();
		String mincomm = out_rec.get("mincomm").toString();
		
		// The record is 14 characters; the six-character widths match the "00.000" and "000.00"
		// patterns update_out4 uses.
		comm_cust_type = chkLength(comm_cust_type, 1);
		comm_sec_type = chkLength(comm_sec_type, 1);
		comm_rate = chkLength(comm_rate, 6);
		mincomm = chkLength(mincomm, 6);
	
		buffer.setLength(0);	
		buffer.append(comm_cust_type);
		buffer.append(comm_sec_type);
		buffer.append(comm_rate);
		buffer.append(mincomm);
		buffer.append("");
	
	}
	//-- file 2
	private int update_out2(Connection conn) {
		// i counts only rows from the two queries below, not the SET and BSDC records, so the
		// closing "000" record is written only when at least one query row came back.
		int i = 0;
		Writer writer = null;
		try {
			writer = createWriter(getExportpath() + getExportfile2());
			BigDecimal comp_im2 = BigDecimal.ZERO;
			BigDecimal comp_im3 = BigDecimal.ZERO;
			BigDecimal comp_im6 = BigDecimal.ZERO;
			if (buffer == null) {
				buffer = new StringBuffer();
			}
			
			HashMap out_rec = new HashMap();
			out_rec.put("mrg_code", SET_mrg_code);	
			out_rec.put("mrg_rate", bformat.formatDecimal(SET_mrg_rate, "000"));	
			conString2(out_rec);
			writer.write(buffer.toString());
			
			// BigDecimal.equals also compares scale, so 50 and 50.00 count as different and both
			// lines are written; when post fell back to the SET rate the BSDC line is skipped.
			if(!BSDC_mrg_rate.equals(SET_mrg_rate)){
				out_rec.put("mrg_code", BSDC_mrg_code);	
				out_rec.put("mrg_rate", bformat.formatDecimal(BSDC_mrg_rate, "000"));
				conString2(out_rec);
				writer.write(buffer.toString());
			}
			
			// UNION removes duplicate rates across the three sources, and the SET and BSDC rows
			// are excluded because they were written above.
			KnSQL sql = new KnSQL(this);
			sql.append(" select distinct s_margrate from tsm ");
			sql.append("  where ?date1 between s_effdate and s_enddate ");
			sql.append("    and s_type = 'MR' ");
			sql.append("    and s_sharecode not in ('000SET','000BSDC') ");
			sql.append("  union ");
			sql.append(" select distinct s_margrate from tcmst ");
			sql.append("  where ?date2 between s_effdate and s_enddate ");
			sql.append("    and s_type = 'MC' ");	
			sql.append("    and s_sharecode not in ('000SET','000BSDC') ");	
			sql.append(" union ");
			sql.append(" select distinct s_comp_initialrate s_margrate from tml ");
			// The tml branch has only a lower date bound, so every rate effective on or before the
			// input date for account '6' is listed, not just the latest.
			sql.append("  where s_effdate <= ?date3 ");
			sql.append("    and s_xchgmkt  = '1' ");
			sql.append("    and s_custacct = '6'");

			sql.setParameter("date1", PS.KNDATE); 
			sql.setParameter("date2", PS.KNDATE); 
			sql.setParameter("date3", PS.KNDATE); 
			ResultSet rs = sql.executeQuery(conn);
			while (rs.next()) { 
				BigDecimal w_rate = rs.getBigDecimal("s_margrate");
				i++;
				
				// A rate of ONE_HUNDRED or more is capped in the code but kept in the rate field;
				// taking ONE_HUNDRED as 100, a rate of 150 gives code "100" with rate "150".
				if(fsutil.ge(w_rate, ONE_HUNDRED)){
					out_rec.put("mrg_code", "100");
				}else{
					out_rec.put("mrg_code", bformat.formatDecimal(w_rate, "000"));
				}
				out_rec.put("mrg_rate", bformat.formatDecimal(w_rate, "000"));
				conString2(out_rec);
				writer.write(buffer.toString());
			}
			
			// Each call returns the latest company initial rate for that account type, which is
			// added to the adjusted rates below.
			String custacct = "2";
			comp_im2 = c_selTML(conn, PS.KNDATE, custacct );
			custacct = "3";
			comp_im3 = c_selTML(conn, PS.KNDATE, custacct );
			custacct = "6";
			comp_im6 = c_selTML(conn, PS.KNDATE, custacct );
			
			sql.clear();
			// The rates are concatenated into the SQL text, not bound; with s_adjustinitialrate 40
			// and comp_im2 10 the row yields 50, below the cap, so code and rate both come from
			// 50.
			sql.append(" select s_adjustinitialrate + "+ comp_im2 +" initialrate from ##tmp_tcmr1 ");
			sql.append("  where s_custacct = '2' ");
			sql.append("  union ");
			sql.append(" select s_adjustinitialrate + "+ comp_im3 +" initialrate from ##tmp_tcmr1 ");
			sql.append("  where s_custacct = '3' ");
			sql.append("  union ");
			sql.append(" select s_adjustinitialrate + "+ comp_im6 +" initialrate from ##tmp_tcmr1 ");
			sql.append("  where s_custacct = '6'");
			
			rs = sql.executeQuery(conn); 
			while (rs.next()) { 
				BigDecimal w_rate = rs.getBigDecimal("initialrate"); 
				i++;
				
				if(fsutil.ge(w_rate, ONE_HUNDRED)){
					out_rec.put("mrg_code", "100");
				}else{
					out_rec.put("mrg_code", bformat.formatDecimal(w_rate, "000"));
				}
				out_rec.put("mrg_rate", bformat.formatDecimal(w_rate, "000"));
				conString2(out_rec);
				writer.write(buffer.toString());
			}
			
			// The final record pairs code "000" with ONE_HUNDRED, a BigDecimal that conString2
			// turns into text through toString.
			if (i > 0) {
				out_rec.put("mrg_code", "000");
				out_rec.put("mrg_rate", ONE_HUNDRED);
				conString2(out_rec);
				writer.write(buffer.toString());
			}
		} catch (Exception ex) {
			Trace.error(this, ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
		return i;
	}
	//-- file 3
	private int update_out3(Connection conn, Connection conn2) {
		int i = 0;
		Writer writer = null;
		try {
			writer = createWriter(getExportpath() + getExportfile3());
			// The date comes from conn2, the reference connection, while all other queries here
			// use conn.
			Date date2 = dblib.getDimTime(conn2, PS.KNDATE, blockshortbfx);
			KnSQL sql = new KnSQL(this);
			if (buffer == null) {
				buffer = new StringBuffer();
			}
			// Informix puts "into temp ... with no log" at the end of the select, while the other
			// form puts "into" right after the select list, so each temporary-table query appends
			// one or the other.
			boolean informix = KN0001.isINFORMIX(conn);
			String tmp_tcmst = getTableName(conn, "tmp_tcmst");
			String tmp_tst = getTableName(conn, "tmp_tst");
			// The lending path runs only when a tlsl table exists; otherwise the simple join in
			// the else branch is used and no lending flag can be set.
			if (dblib.isTableExists(conn, "tlsl")) {
				String temp3 = getTableName(conn, "temp3");
				String tmp_tlsl = getTableName(conn, "tmp_tlsl");
				String tmp_tst_tcmst = getTableName(conn, "tmp_tst_tcmst");
//select sub
				sql.clear();
				// temp3 gathers share codes whose s_xdate falls after the input date and up to
				// date2 in either jxr or jxd.
				sql.append(" select distinct(s_sharecode) ");
				if (!informix) sql.append("into " + temp3);

				sql.append("   from  jxr ");
				sql.append("  where ((s_xdate > ?indate1) and (s_xdate <= ?date1)) "); 
				sql.append("  union all ");
				sql.append("  select distinct(s_sharecode) "); 
				sql.append("    from  jxd ");
				sql.append("   where ((s_xdate > ?indate2) and (s_xdate <= ?date2)) "); 
				if (informix) sql.append(" into temp " + temp3 + " with no log");
				sql.setParameter("indate1", PS.KNDATE);
				sql.setParameter("date1", date2);
				sql.setParameter("indate2", PS.KNDATE);
				sql.setParameter("date2", date2);
				sql.executeUpdate(conn);

//tlsl sub====
				sql.clear();
				sql.clearParameters();
				// Every share with a tlsl row active on the input date and not flagged 'D' starts
				// as lendable with '1'.
				sql.append(" select distinct s_sharecode, '1' canshort_lending ");
				if (!informix) sql.append("into " + tmp_tlsl);

				sql.append("   from tlsl ");
				sql.append("  where s_effdate <= ?indate1 and s_enddate >= ?indate2 "); 
				sql.append("    and s_enableflag <> 'D' ");
				if (informix) sql.append(" into temp " + tmp_tlsl + " with no log");
				sql.setParameter("indate1", PS.KNDATE);
				sql.setParameter("indate2", PS.KNDATE);
				sql.executeUpdate(conn);
				
				sql.clear();
				sql.clearParameters();
				// Shares found in temp3 lose the lending flag, which drops to '0'.
				sql.append(" update "+ tmp_tlsl +" set canshort_lending = '0' ");
				sql.append("  where s_sharecode in (select s_sharecode from "+ temp3 +") ");
				sql.executeUpdate(conn);
				
				sql.clear();
				sql.clearParameters();
				sql.append(" select a.s_sharecode,b.s_canbuy,b.s_cansell ");
				if (!informix) sql.append("into " + tmp_tst_tcmst);
				sql.append("   from " + tmp_tst + " a, " + tmp_tcmst + " b ");
				sql.append("  where a.s_sharecode = b.s_sharecode "); 
				if (informix) sql.append(" into temp " + tmp_tst_tcmst + " with no log");
				sql.executeUpdate(conn);
				
				
				sql.clear();
				sql.clearParameters();
				// This is an inner join with tmp_tlsl, so shares without an active tlsl row get no
				// records in this file at all.
				sql.append(" select a.s_sharecode,a.s_canbuy,a.s_cansell,b.canshort_lending ");   
				sql.append("  from " + tmp_tst_tcmst + " a, " + tmp_tlsl + " b ");
				sql.append(" where a.s_sharecode = b.s_sharecode ");
				sql.append(" order by 1 ");

			} else {

				sql.clear();
				// The empty canshort_lending column keeps the column list the same as the tlsl
				// query, though the loop below never reads it in this case.
				sql.append("select a.s_sharecode,b.s_canbuy,b.s_cansell,'' canshort_lending ");
				sql.append("  from "+ tmp_tst +" a,"+ tmp_tcmst +" b ");
				sql.append(" where a.s_sharecode = b.s_sharecode ");
				sql.append(" order by 1");
			}
			ResultSet rs = sql.executeQuery(conn);
			while (rs.next()) {
				// Two records, B and C, are written for each row, so the file holds twice the
				// count that is returned.
				i++;
				String stock = rs.getString("s_sharecode");
				
				HashMap out_rec = new HashMap();
				out_rec.put("stock", stock);	
				out_rec.put("custacct", "B");
				// Only the exact value "1" gives "Y"; any other value gives "N".
				if(rs.getString("s_canbuy").equals("1")){
					out_rec.put("can_buy", "Y");	
				}else{
					out_rec.put("can_buy", "N");	
				}
				if(rs.getString("s_cansell").equals("1")){
					out_rec.put("can_sell", "Y");	
				}else{
					out_rec.put("can_sell", "N");	
				}
				out_rec.put("canshort_vol", "N");	
				// B records never allow short selling.
				out_rec.put("canshort_lending", "N");
				out_rec.put("fullSymbol", stock);	
				conString3(out_rec);
				writer.write(buffer.toString());
				
				// The C record reuses the same map, overwriting the flags; buy, sell and
				// short-by-volume are always "Y" here.
				out_rec.put("custacct", "C");
				out_rec.put("can_buy", "Y");
				out_rec.put("can_sell", "Y");
				out_rec.put("canshort_vol", "Y");
				
				// This repeats the table check made before the query, so it takes the same branch
				// and reads the lending column only when the tlsl join supplied it.
				if(dblib.isTableExists(conn, "tlsl")){
					if(rs.getString("canshort_lending").equals("1")){
						out_rec.put("canshort_lending", "Y");	
					}else{
						out_rec.put("canshort_lending", "N");	
					}
				}else{
					out_rec.put("canshort_lending", "N");	
				}
				out_rec.put("fullSymbol", stock);
				conString3(out_rec);
				writer.write(buffer.toString());
			}
		} catch (Exception ex) {
			Trace.error(this, ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
		return i;
	}
	//-- file 4
	private int update_out4(Connection conn) {
		int i = 0;
		Writer writer = null;
		try {
			writer = createWriter(getExportpath() + getExportfile4());
			KnSQL sql = new KnSQL(this);
			// The shared buffer is replaced unconditionally here, unlike the other exporters,
			// which create it only when it is null.
			buffer = new StringBuffer();
			
			sql.clear();
			// This finds, for each customer and share commission type pair, its latest effective
			// date with no bound on the input date, plus zero columns used as fallback values.
			sql.append("select max(s_effdate) effdate, s_custcommtype, s_sharecommtype, 0 commrate, 0 mincomm");
			sql.append("  from tsc");
			sql.append(" group by s_custcommtype, s_sharecommtype");
			sql.append(" order by 2,3");
			ResultSet rs = sql.executeQuery(conn);
			while (rs.next()) {
				i++;
				HashMap out_rec = new HashMap();
				out_rec.put("comm_cust_type", rs.getString("s_custcommtype"));	
				out_rec.put("comm_sec_type", rs.getString("s_sharecommtype"));
				// The rate and minimum are then read at that date; if no row matches, the zero
				// placeholders from the outer query are written instead.
				ResultSet tsc = c_selTSC(conn, rs.getDate("effdate"), rs.getString("s_custcommtype"), 
					rs.getString("s_sharecommtype"));
				if (tsc.next()) {
					out_rec.put("comm_rate", bformat.formatDecimal(tsc.getBigDecimal("s_commrate"), "00.000"));	
					out_rec.put("mincomm", bformat.formatDecimal(tsc.getBigDecimal("s_mincomm"), "000.00"));	
				} else {
					out_rec.put("comm_rate", bformat.formatDecimal(rs.getBigDecimal("commrate"), "00.000"));	
					out_rec.put("mincomm", bformat.formatDecimal(rs.getBigDecimal("mincomm"), "000.00"));	
				}
				// c_selTSC hands back an open ResultSet, so each one is closed here once its
				// single row has been read.
				tsc.close();
				conString4(out_rec);
				writer.write(buffer.toString());
			} 
		} catch (Exception ex) {
			Trace.error(this, ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
		return i;
	}
	/**
	 * mainExport
	 * @param conn Connection
	 */
	@Override
	protected void mainExport(Connection conn, Connection conn2) throws Exception {
		String msg = "Export file " + getExportpath() + getExportfile() + " Start..";
		Trace.debug(msg);
		// Each exporter catches and logs its own errors and returns a count, so a failure in one
		// file does not stop the ones after it.
		int i = update_out1(conn);
		if (i > 0) {
			msg = i + " Exported. Please look in " + 
			getExportpath() + getExportfile();
			Trace.debug(msg);
		} else {
			msg = "File " + getExportfile() + " has 0 record";
			Trace.debug(msg);
		}

		msg = "Export file " + getExportpath() + getExportfile2() +" Start..";
		Trace.debug(msg);
		i =  update_out2(conn);
		if (i > 0) {
			msg = i + " Exported. Please look in " + 
			getExportpath() + getExportfile2();
			Trace.debug(msg);
		} else {
			msg = "File " + getExportfile2() + " has 0 record";
			Trace.debug(msg);
		}

		msg = "Export file " + getExportpath() + getExportfile3() +" Start..";
		Trace.debug(msg);
		// update_out3 also needs conn2 for its date lookup; the count logged for file 3 is rows
		// read, which is half the lines written.
		i = update_out3(conn, conn2);
		if (i > 0) {
			msg = i + " Exported. Please look in " + 
			getExportpath() + getExportfile3();
			Trace.debug(msg);
		} else {
			msg = "File " + getExportfile3() + " has 0 record";
			Trace.debug(msg);
		}

		msg = "Export file " + getExportpath() + getExportfile4() +" Start..";
		Trace.debug(msg);
		i = update_out4(conn);
		if (i > 0) {
			msg = i + " Exported. Please look in " + 
			getExportpath() + getExportfile4();
			Trace.debug(msg);
		} else {
			msg = "File " + getExportfile4() + " has 0 record";
			Trace.debug(msg);
		}
	}
	/**
	 * post
	 * @param conn Connection
	 * @param refconn Connection
	 * @param userid String
	 * @param userbranch String
	 * @throws Exception
	 * @return int
	 */
	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
		log("Post with user id [" + userid + "]" + "  branch [" + userbranch + "]");
		log("Current Time : [" + String.valueOf(BeanUtility.getCurrentTimestamp()) + "]");
		int rowinsert = 0;
		slib = new StockLibrary(getGlobal());
		try {
			// The order matters: KEEPTHDVAL and BLOCKSHORTBFX must be read, and the temporary
			// tables built, before mainExport uses them.
			sbtp007s_prepareTCC2(conn);
			
			//Input Date
			String msg = "Input date : " + PS.KNDATE;
			Trace.debug(msg);
			
			// The value defaults to 4 when no setting is found. A non-numeric value makes parseInt
			// throw, which skips the whole export and fails the post.
			String tmp = dblib.getTCC2String(conn, "BLOCKSHORTBFX", "SBL", PS.KNDATE);
			
			if (tmp != null) {
				blockshortbfx = Integer.parseInt(tmp);
			} else {
				blockshortbfx = 4;
			}
		    // create_temp catches and logs its own SQLException, so a failed table build shows up
		    // later as an exporter error or an empty file.
		    create_temp(conn);
			SET_mrg_rate = find_sharemarginrate(conn, "000SET");
			BSDC_mrg_rate = find_sharemarginrate(conn, "000BSDC");
			
		    // With no SET rate the rate becomes zero and its code is zero formatted with "000".
		    if(SET_mrg_rate == null){
		    	SET_mrg_rate = BigDecimal.ZERO;
		    }
		    // Copying the SET rate here makes the two rates equal, which makes update_out2 skip
		    // the BSDC line.
		    if(BSDC_mrg_rate == null){
		    	BSDC_mrg_rate = SET_mrg_rate;
		    }
		    // The test is strictly greater than, so a rate equal to ONE_HUNDRED is formatted
		    // rather than replaced by "100".
		    if (fsutil.gt(SET_mrg_rate, ONE_HUNDRED)) {
		    	SET_mrg_code = "100";
		    } else {
		    	SET_mrg_code = bformat.formatDecimal(SET_mrg_rate, "000");
		    }
		    if (fsutil.gt(BSDC_mrg_rate, ONE_HUNDRED)) {
		    	BSDC_mrg_code = "100";
		    } else {
		    	BSDC_mrg_code = bformat.formatDecimal(BSDC_mrg_rate, "000");
		    }
			
		    msg = "Set Merg Rate [" + SET_mrg_code + "]";
			Trace.debug(msg);
		    msg = "BSDC Merg Rate [" + BSDC_mrg_code + "]";
			Trace.debug(msg);
			log("Start Export");
			mainExport(conn, refconn);
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw ex;
		}
		log("End for Process.");
		log("Current Time : [" + String.valueOf(BeanUtility.getCurrentTimestamp()) + "]");
		// This is incremented exactly once; an error that reaches post is logged and passed on.
		rowinsert++;
		return rowinsert;
	}

	/**
	 * Returns the s_stvol of the first stvol row active on the input date, or null when none
	 * exists or the query fails; with no ORDER BY, the database decides which matching row comes
	 * first.
	 */
	public BigDecimal c_selSTVOL(Connection conn, String sharecode){
		BigDecimal stvol = null;
		try {
			KnSQL sql = new KnSQL(this);
			sql.append("  select s_stvol ");
			sql.append("   from stvol ");
			sql.append("  where s_sharecode = ?sharecode ");
			sql.append("    and s_effdate <= ?effdate ");
			sql.append("    and s_enddate >= ?enddate ");
			sql.setParameter("sharecode", sharecode);			
			sql.setParameter("effdate", PS.KNDATE); 
			sql.setParameter("enddate", PS.KNDATE); 			
			ResultSet rs = sql.executeQuery(conn);
			if (rs.next()) {
				stvol = rs.getBigDecimal("s_stvol");
			}
		} catch (SQLException ex) {
			Trace.error(this, ex);
		} 
		return stvol;
	}
	/**
	 * Sorting by s_effdate descending makes the first row the latest rate on or before effdate;
	 * null means no row or a failed query.
	 */
	public BigDecimal c_selTML(Connection conn, Date effdate, String custacct){
		BigDecimal initrate = null;
		try {
			KnSQL sql = new KnSQL(this);
			sql.append(" select s_comp_initialrate from tml ");
			sql.append("  where s_effdate <= ?effdate ");
			sql.append("    and s_xchgmkt  = '1' ");
			sql.append("    and s_custacct = ?custacct ");
			sql.append("  order by s_effdate desc");
			
			sql.setParameter("effdate", effdate);			
			sql.setParameter("custacct", custacct);	
			
			ResultSet rs = sql.executeQuery(conn);
			if (rs.next()) {
				initrate = rs.getBigDecimal("s_comp_initialrate");
			}
		} catch (SQLException ex) {
			Trace.error(this, ex);
		} 
		return initrate;
	}
	
	/**
	 * Returns the open ResultSet, or null on SQLException; the caller must call next and close it.
	 */
	public ResultSet c_selTSC(Connection conn, Date effdate, String cust, String share){
		ResultSet rs = null;
		try {
			KnSQL sql = new KnSQL(this);
			sql.append(" select s_commrate, s_mincomm ");
			sql.append("   from tsc ");
			sql.append("  where s_effdate = ?effdate ");
			sql.append("    and s_custcommtype = ?cust ");
			sql.append("    and s_sharecommtype = ?share");

			sql.setParameter("effdate", effdate);			
			sql.setParameter("cust", cust);
			sql.setParameter("share", share);
			rs = sql.executeQuery(conn);
		} catch (SQLException ex) {
			Trace.error(this, ex);
		} 
		return rs;
	}
	
	/**
	 * Builds three temporary tables for the input date: the 'MC' tcmst rows, the share list with
	 * capital, and the distinct account and adjusted-rate pairs from tcmr.
	 */
	public void create_temp(Connection conn) throws Exception {
		try {
			boolean informix = KN0001.isINFORMIX(conn);
			String tmp_tcmst = getTableName(conn, "tmp_tcmst");
			String tmp_tst = getTableName(conn, "tmp_tst");
			String tmp_tcmr1 = getTableName(conn, "tmp_tcmr1");
			KnSQL sql = new KnSQL(this);
			sql.clear();
			sql.append(" select * ");
			if (!informix) sql.append("into " + tmp_tcmst);
			
			sql.append("   from tcmst ");
			sql.append("  where s_effdate <= ?effdate  and s_enddate >= ?enddate ");
			sql.append("    and s_type     = 'MC' ");
			if (informix) sql.append(" into temp " + tmp_tcmst + " with no log");
			sql.setParameter("effdate", PS.KNDATE); 
			sql.setParameter("enddate", PS.KNDATE);
			sql.executeUpdate(conn);

			sql.clear();
			sql.append(" select a.s_sharecode, b.s_capital ");
			if (!informix) sql.append("into " + tmp_tst);
			sql.append("   from tst a, tmst b ");
			// Boards R and U, codes starting with '#' or '$', codes ending in '(P' and exchange
			// markets other than '1' are left out of every export based on tmp_tst.
			sql.append("  where a.s_board not in ('R','U') "); 
			sql.append("    and a.s_sharecode not like '#%' ");
			sql.append("    and a.s_sharecode not like '$%' ");
			sql.append("    and a.s_sharecode not like '%(P' ");
			sql.append("    and b.s_xchgmkt = '1' ");
			sql.append("    and a.s_shareid = b.s_shareid ");
			sql.append("  order by a.s_sharecode ");
			if (informix) sql.append(" into temp " + tmp_tst + " with no log");
			sql.executeUpdate(conn);
			
			sql.clear();
			// DISTINCT leaves at most one row per account and rate pair; one account can still
			// keep several rates.
			sql.append(" select distinct s_custacct, s_adjustinitialrate ");
			if (!informix) sql.append("into " + tmp_tcmr1);
			sql.append("   from tcmr ");
			sql.append("  where s_effdate <= ?effdate "); 
			sql.append("    and s_enddate >= ?enddate ");
			if (informix) sql.append(" into temp " + tmp_tcmr1 + " with no log");
			sql.setParameter("effdate", PS.KNDATE); 
			sql.setParameter("enddate", PS.KNDATE);
			sql.executeUpdate(conn);
		} catch (SQLException ex) {
			Trace.error(this, ex);
		}
	}

	/**
	 * fetchVersion
	 * @return String
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBTC007.class + "=$Revision: 1.1 $";
	}

	/**
	 * getInformation
	 * @return String
	 */
	public String getInformation() {
		return "Export of SBTC007";
	}
	
	/**
	 * Reads the 'CB' CAPITALMARGFUND value at the latest effective date on or before the input
	 * date and parses the stored text. It returns zero when no row exists; a non-numeric value
	 * throws NumberFormatException, which is not caught here.
	 */
	public BigDecimal find_capitalmargfund(Connection conn){
		BigDecimal capitalmargfund = BigDecimal.ZERO;
		try {
			KnSQL sql = new KnSQL(this);
			sql.append(" select s_colval capitalmargfund ");
			sql.append("   from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_colname = 'CAPITALMARGFUND' ");
			sql.append("    and s_effdate = (select  max(s_effdate) effdate from jcc2 "); 
			sql.append("                      where s_category = 'CB'");
			sql.append("                        and s_colname  = 'CAPITALMARGFUND' ");
			sql.append("                        and s_effdate <= ?effdate) ");
			sql.setParameter("effdate", PS.KNDATE);
			ResultSet rs = sql.executeQuery(conn);
			if (rs.next()) {
				capitalmargfund = new BigDecimal(rs.getString("capitalmargfund"));
			}
		} catch (SQLException ex) {
			Trace.error(this, ex);
		}
		return capitalmargfund;
	}

	public BigDecimal find_sharemarginrate(Connection conn, String sharecode){
		BigDecimal rate = null;
		try {
			KnSQL sql = new KnSQL(this);
			sql.append(" select s_margrate ");
			sql.append("   from tsm ");
			sql.append("  where s_type = 'MR' ");
			sql.append("    and s_sharecode =?sharecode ");
			sql.append("    and s_effdate <= ?effdate ");
			sql.append("    and s_enddate >= ?enddate ");
			sql.setParameter("sharecode", sharecode);
			sql.setParameter("effdate", PS.KNDATE);
			sql.setParameter("enddate", PS.KNDATE);
			ResultSet rs = sql.executeQuery(conn);
			if (rs.next()) {
				rate = rs.getBigDecimal("s_margrate");
			}
		} catch (SQLException ex) {
			Trace.error(this, ex);
		}
		return rate;
	}
	/**
	 * Works like find_capitalmargfund but for STOCKLIMITVOLUMN, which update_out1 multiplies by
	 * share capital when no stvol row exists.
	 */
	public BigDecimal find_stocklimitvolumn(Connection conn){
		BigDecimal stocklimitvolumn = BigDecimal.ZERO;
		try {
			KnSQL sql = new KnSQL(this);
			sql.append(" select s_colval stocklimitvolumn ");
			sql.append("   from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_colname = 'STOCKLIMITVOLUMN' ");
			sql.append("    and s_effdate = (select  max(s_effdate) effdate from jcc2 "); 
			sql.append("                      where s_category = 'CB'");
			sql.append("                        and s_colname  = 'STOCKLIMITVOLUMN' ");
			sql.append("                        and s_effdate <= ?effdate) ");
			sql.setParameter("effdate", PS.KNDATE);
			ResultSet rs = sql.executeQuery(conn);
			if (rs.next()) {
				stocklimitvolumn = new BigDecimal(rs.getString("stocklimitvolumn"));
			}
		} catch (SQLException ex) {
			Trace.error(this, ex);
		}
		return stocklimitvolumn;
	}
	
	/**
	 * Works like find_capitalmargfund but for STOCKLOANLIMIT, the percentage update_out1 uses when
	 * a share has no stloan row.
	 */
	public BigDecimal find_stockloanlimit(Connection conn){
		BigDecimal stockloanlimit = BigDecimal.ZERO;
		try {
			KnSQL sql = new KnSQL(this);
			sql.append(" select s_colval stockloanlimit ");
			sql.append("   from jcc2 ");
			sql.append("  where s_category = 'CB' ");
			sql.append("    and s_colname = 'STOCKLOANLIMIT' ");
			sql.append("    and s_effdate = (select  max(s_effdate) effdate from jcc2 "); 
			sql.append("                      where s_category = 'CB'");
			sql.append("                        and s_colname  = 'STOCKLOANLIMIT' ");
			sql.append("                        and s_effdate <= ?effdate) ");
			sql.setParameter("effdate", PS.KNDATE);
			ResultSet rs = sql.executeQuery(conn);
			if (rs.next()) {
				stockloanlimit = new BigDecimal(rs.getString("stockloanlimit"));
			}
		} catch (SQLException ex) {
			Trace.error(this, ex);
		}
		return stockloanlimit;
	}
	/**
	 * Returns null when the share has no tpsv row active on the input date, leaving the fallback
	 * to the caller.
	 */
	public BigDecimal find_valuefactor(Connection conn, String sharecode){
		BigDecimal valuefactor = null;
		try {
			KnSQL sql = new KnSQL(this);
			sql.append("select s_valuefactor from tpsv ");
			sql.append(" where s_sharecode =?sharecode ");
			sql.append("   and s_effdate <= ?effdate ");
			sql.append("   and s_enddate >= ?enddate ");
			sql.setParameter("sharecode", sharecode);
			sql.setParameter("effdate", PS.KNDATE);
			sql.setParameter("enddate", PS.KNDATE);
			ResultSet rs = sql.executeQuery(conn);
			if (rs.next()) {
				valuefactor = rs.getBigDecimal("s_valuefactor");
			}
		} catch (SQLException ex) {
			Trace.error(this, ex);
		}
		return valuefactor;
	}
	
	public String getExportfile2() {
		return getProperty("file2");
	}
	public String getExportfile3() {
		return getProperty("file3");
	}
	public String getExportfile4() {
		return getProperty("file4");
	}
	
	/**
	 * Must run before update_out1, which reads g_keepthdval to decide whether to scale the capital
	 * margin fund.
	 */
	public void sbtp007s_prepareTCC2(Connection conn) throws Exception {
		g_keepthdval = dblib.getTCC2String(conn, "KEEPTHDVAL", "REFERENCE", PS.KNDATE);
		// "0" and "1" are kept as read; any other value, or none, becomes "0".
		if (!butil.isInset(g_keepthdval, "0,1", ",")) {
			g_keepthdval = "0";
		}
	}
		
	public void setExportfile2(String file2) {
		setProperty("file2", file2);
	}
	public void setExportfile3(String file3) {
		setProperty("file3", file3);
	}
	public void setExportfile4(String file4) {
		setProperty("file4", file4);
	}

	//-- file 1
	public int update_out1(Connection conn) {
		int i = 0;
		Writer writer = null;
		try {
			writer = createWriter(getExportpath() + getExportfile());
			KnSQL sql = new KnSQL(this);
			if (buffer == null) {
				buffer = new StringBuffer();
			}
			
			// The "000SET" value factor is the fallback perc_pledge for shares with no factor of
			// their own, and becomes zero when that row is missing too.
			BigDecimal defaultValueFactor = find_valuefactor(conn, "000SET");
			if (defaultValueFactor == null ) {
				defaultValueFactor = BigDecimal.ZERO;
			}
			
			BigDecimal stockloanlimit = find_stockloanlimit(conn);
			BigDecimal capitalmargfund = BigDecimal.ZERO;
			// With KEEPTHDVAL "0" the fund is divided by ONE_THOUSAND, so a stored 5000000 becomes
			// 5000 if ONE_THOUSAND is 1000.
			if("0".equals(g_keepthdval)){
				capitalmargfund = find_capitalmargfund(conn).divide(ONE_THOUSAND);
			}else{
				capitalmargfund = find_capitalmargfund(conn);
			}
			BigDecimal stocklimitvolumn = find_stocklimitvolumn(conn);
			if (stocklimitvolumn == null) stocklimitvolumn = BigDecimal.ZERO;
			
			String tmp_tcmst = getTableName(conn, "tmp_tcmst");
			String tmp_tst = getTableName(conn, "tmp_tst");

			sql.clear();
			sql.append(" select a.s_sharecode,b.s_margrate,a.s_capital ");
			sql.append("   from " + tmp_tst + " a, " + tmp_tcmst + " b ");
			sql.append("  where a.s_sharecode = b.s_sharecode ");
			sql.append("  order by a.s_sharecode");
			// Only shares present in both tmp_tst and tmp_tcmst are exported, in share-code order.
			ResultSet rs = sql.executeQuery(conn);
			while (rs.next()) {
				i++;
				HashMap out_rec = new HashMap();
				String sharecode = rs.getString("s_sharecode");
				SharecodeContent share = slib.getSharecodeInfo(conn, sharecode);
				out_rec.put("stock", sharecode);
				out_rec.put("comm_sec_type", share.getSharetype());	
				out_rec.put("use_cash", "N");
				BigDecimal stocklimit = c_selSTVOL(conn, sharecode);
				
				// Without a per-share stvol limit, the limit is stocklimitvolumn times the share's
				// capital, formatted with no decimals.
				if(stocklimit == null){
					out_rec.put("Stocklimit", bformat.formatDecimal(stocklimitvolumn.multiply(rs.getBigDecimal("s_capital")), 0));
				}else{
					out_rec.put("Stocklimit", bformat.formatDecimal(stocklimit, 0));
				}
				
				// A share with no margin rate gets code "100", a zero stock-loan limit, and keeps
				// use_cash "N".
				if(rs.getBigDecimal("s_margrate") == null){
					out_rec.put("sec_mrg_code", "100");
					BigDecimal valuefactor = find_valuefactor(conn, sharecode );
					if (valuefactor == null) {
						out_rec.put("perc_pledge", bformat.formatDecimal(defaultValueFactor, "000"));
					} else {
						out_rec.put("perc_pledge", bformat.formatDecimal(valuefactor, "000"));	
					}
					out_rec.put("DS_flag", "N");
					out_rec.put("StkLoanLimit", "0.00");
				} else {
					out_rec.put("sec_mrg_code", bformat.formatDecimal(rs.getBigDecimal("s_margrate"), "000"));
					BigDecimal valuefactor = find_valuefactor(conn, sharecode);
					if (valuefactor == null) {
						out_rec.put("perc_pledge", bformat.formatDecimal(defaultValueFactor, "000"));
					} else {
						out_rec.put("perc_pledge", bformat.formatDecimal(valuefactor, "000"));	
					}
					out_rec.put("DS_flag", "N");
					// use_cash becomes "Y" only when the margin rate exceeds ONE_HUNDRED and the
					// share type is W, V or Z.
					if (fsutil.gt(rs.getBigDecimal("s_margrate"), ONE_HUNDRED) && butil.isInset(share.getSharetype(), "W,V,Z")) {
						out_rec.put("use_cash", "Y");
					} else {
						out_rec.put("use_cash", "N");
					}
					// The loan limit is a percentage of the capital margin fund, taken from stloan
					// when the share has an active row and from STOCKLOANLIMIT otherwise. For
					// example, s_stloan 20 with a fund of 5000 gives 20 / 100 × 5000 = 1000,
					// written with two decimals.
					if(dblib.isTableExists(conn, "stloan")){
						sql.clear();
						sql.append(" select s_stloan from stloan ");
						sql.append("  where s_sharecode = ?sharecode "); 
						sql.append("    and s_effdate <= ?effdate ");
						sql.append("    and s_enddate >= ?enddate ");
						sql.setParameter("sharecode", sharecode);			
						sql.setParameter("effdate", PS.KNDATE);
						sql.setParameter("enddate", PS.KNDATE);
						ResultSet selstloan = sql.executeQuery(conn);
						if(selstloan.next()){
							out_rec.put("StkLoanLimit", bformat.formatDecimal(selstloan.getBigDecimal("s_stloan").divide(ONE_HUNDRED).multiply(capitalmargfund), 2));
						} else {
					    	out_rec.put("StkLoanLimit", bformat.formatDecimal(stockloanlimit.divide(ONE_HUNDRED).multiply(capitalmargfund), 2));
						}
					} else {
					    out_rec.put("StkLoanLimit", bformat.formatDecimal(stockloanlimit.divide(ONE_HUNDRED).multiply(capitalmargfund), 2));
					}
				}
				
				// These fields are the same for every share; cash_reduce is an Integer and is
				// turned into text by toString in conString1.
				out_rec.put("can_mtm", "Y");	
				out_rec.put("perc_max_mtm", "   ");
				out_rec.put("pc_brk_sec_val", "   ");
				out_rec.put("perc_cus_sec_val", "   ");
				out_rec.put("resp_sec_val", "A");	
				out_rec.put("cash_reduce", 100);	
				out_rec.put("sharecommgroup", "   ");
				out_rec.put("filler", "000");
				out_rec.put("fullSymbol", sharecode);	
				conString1(out_rec);
				writer.write(buffer.toString());
			}
		} catch (Exception ex) {
			// A failure stops the loop, keeps the lines already written, and returns how many rows
			// were counted.
			Trace.error(this, ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
		return i;
	}
}
