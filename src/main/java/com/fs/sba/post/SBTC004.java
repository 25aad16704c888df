/*
 * Exports customer stock positions as a fixed-width text file named ocus_pos.dat. post fills in
 * defaults for the exchange-market filter, the moving-average flag and the post date, then calls
 * mainExport. updateOut builds a chain of temporary tables from position, rights and pending-lot
 * data, then writes one record per grouped row. For each row it looks up account and share details
 * through the account and stock libraries and fills a map. concatOut turns that map into a line in
 * the shared buffer, which is written before the next row replaces it. Each SQL statement is
 * emitted in one of two forms, depending on whether the connection is Informix.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.TNVTFContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAExport;
import com.fs.smarte.SmarteUtil;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Poster bound to the SBAV section with the REFERENCE center section, writing its export under the
 * program name SBTC004.
 */
public class SBTC004 extends SBAExport {
	private AccountLibrary alib = new AccountLibrary();
	private StockLibrary slib = new StockLibrary();
	/**
	 * Copy of the mavgamt property taken in post and read by updateOut for every row; "1" selects
	 * moving-average amounts, any other value selects FIFO amounts.
	 */
	private String g_mavgflag;

	public SBTC004() {
		super("SBTC004");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTC004");
		setExportfile("ocus_pos.dat");
	}

	/**
	 * Entry point of the poster.
	 * 
	 * @param	String[]	args	
	 */
	public static void main(String[] args)
	{
		// At least one argument is needed to run; otherwise usage is printed. The process exits
		// with status 1 after an error.
		try
		{
			// When no argument is given, only usage is printed and the process still exits with
			// status 0.
			if(args.length>0)
			{
				SBTC004 poster = new SBTC004();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else
			{
				usage();
			}
		}
		catch(SQLException ex)
		{
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Show usage of this program.
	 */
	public static void usage()
	{
		usage(SBTC004.class);
		usageInfo();
	}

	/**
	 * Concat output.
	 * 
	 * @param	HashMap	out_rec		output parameters of stock information
	 */
	private void concatOut(HashMap out_rec)
	{
		// Field widths of one output record: 10+8+10+13+13+2+2+20 gives 78 characters, and a
		// newline follows.
		final int CUST_ID      = 10;
		final int STOCK        = 8;
		final int START_VOLUME = 10;
		final int START_AMOUNT = 13;
		final int START_PRICE  = 13;
		final int STOCK_TYPE   = 2;
		final int TRUSTEE_ID   = 2;
		final int FULL_SYMBOL  = 20;
		
		// Every key must be present with a non-null value, because toString on a missing entry
		// throws NullPointerException.
		String cust_id      = out_rec.get("cust_id").toString();
		String stock        = out_rec.get("stock").toString();
		String start_volume = out_rec.get("start_volume").toString();
		String start_amount = out_rec.get("start_amount").toString();
		String start_price  = out_rec.get("start_price").toString();
		String stock_type   = out_rec.get("stock_type").toString();
		String trustee_id   = out_rec.get("trustee_id").toString();
		String full_symbol  = out_rec.get("full_symbol").toString();

		// Each value goes through chkLength with its field width; the flag is 1 for the three
		// numeric fields and 0 for the text fields.
		cust_id      = chkLength(cust_id      ,CUST_ID     ,0);
		stock        = chkLength(stock        ,STOCK       ,0);
		start_volume = chkLength(start_volume ,START_VOLUME,1);
		start_amount = chkLength(start_amount ,START_AMOUNT,1);
		start_price  = chkLength(start_price  ,START_PRICE ,1);
		stock_type   = chkLength(stock_type   ,STOCK_TYPE  ,0);
		trustee_id   = chkLength(trustee_id   ,TRUSTEE_ID  ,0);
		full_symbol  = chkLength(full_symbol  ,FULL_SYMBOL ,0);

		// buffer is a shared field, so it is reset on each call and holds exactly one record; the
		// caller must write it out before calling again.
		buffer.setLength(0);
		buffer.append(cust_id);
		buffer.append(stock);
		buffer.append(start_volume);
		buffer.append(start_amount);
		buffer.append(start_price);
		buffer.append(stock_type);
		buffer.append(trustee_id);
		buffer.append(full_symbol);
		buffer.append("\n");
	}

	/**
	 * Post function
	 * 
	 * @param	Connection	conn	update database connection
	 * @param	Connection	refconn	reference database connection
	 * @param	String		userid
	 * @param	String		userbranch
	 * @return	int
	 */
	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception
	{
		log("Post with user id ["+userid+"]  branch ["+userbranch+"]");
		log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");
		int rowinsert = 0;
		GlobalBean fsGlobalBean = getGlobal();

		// Replaces the field initializers with libraries built on the global bean; updateOut uses
		// them for the account and share lookups on every row.
		this.alib = new AccountLibrary(fsGlobalBean);
		this.slib = new StockLibrary(fsGlobalBean);

		// Any market code other than 0, 1 or 2 falls back to "1"; for example a null or "3"
		// becomes "1", so updateOut only ever adds a single-digit market list.
		if((getXchgmkt()==null)||(!butil.isInset(getXchgmkt(), "0,1,2")))
		{ setXchgmkt("1"); }

		// A missing mavgamt property becomes "0", which makes updateOut use FIFO amounts.
		if(getG_mavgflag()==null)
		{ setG_mavgflag("0"); }
		g_mavgflag = getG_mavgflag();

		if(getPostdate() == null)
		{ setPostdate(PS.KNDATE); }
		try
		{
			log("Start Export");
			// Export failures are traced and rethrown, so post returns 1 only when the export
			// succeeded.
			mainExport(conn,refconn);
		}
		catch(Exception ex)
		{
			Trace.error(this, ex);
			throw ex;
		}
		log("End for Process.");
		log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");

		// rowinsert is incremented once, so post returns 1 whatever number of rows were exported.
		rowinsert++;

		return rowinsert;
	}

	/**
	 * Writes the customer stock positions to the export file.
	 * 
	 * @param	Connection	conn		Update database connection
	 * @param	Connection	conn2		Reference database connection
	 * @return	number of exported rows
	 */
	protected int updateOut(Connection conn, Connection conn2) throws Exception
	{
		Writer writer = null;
		ResultSet q = null;
		int i = 0;
		try
		{
			writer = createWriter();

			Date kn_date = getPostdate();

			// CALMKTRIGHT09 chooses how pending rights are split: "0", or a missing setting, puts
			// all of them under purpose '09'; any other value splits them by customer
			// confirmation.
			String g_calmktright09 = dblib.getTCC2String(conn, "CALMKTRIGHT09", "CB", kn_date);
			if (g_calmktright09==null)
			{ g_calmktright09="0"; }

			// A missing SELLDUEONT setting, or the value "4", is treated as "0", which leaves the
			// pending mcsd lots out of the export.
			String g_shareflag = dblib.getTCC2String(conn, "SELLDUEONT", "TRADE", kn_date);
			if(g_shareflag==null || g_shareflag.equals("4"))
			{ g_shareflag = "0"; }

			// condition by mcsm
			String cond = " where (s_positiveunit - s_negativeunit != 0) ";
			// "0" means every market, so no share filter is added; otherwise only shares listed in
			// tst and tmst for that market are kept.
			if(!"0".equals(getXchgmkt()))
			{ cond += " and s_sharecode in (select s_sharecode from tst,tmst "
								+ " where tst.s_shareid = tmst.s_shareid and s_xchgmkt in ("+getXchgmkt()+"))"; }

			// Each create call returns the name to use for that temporary table; the later
			// statements refer to the tables only through these returned names.
			String tmp_tcmst  = createTemporaryTable("tmp_tcmst").create(conn, false);
			String tmp_tmst1  = createTemporaryTable("tmp_tmst1").create(conn, false);
			String temp_mcsm  = createTemporaryTable("temp_mcsm").create(conn, false);
			String temp_mcsd  = createTemporaryTable("temp_mcsd").create(conn, false);
			String tmp_right01= createTemporaryTable("tmp_right01").create(conn, false);
			String tmp_right  = createTemporaryTable("tmp_right").create(conn, false);
			String temp_20    = createTemporaryTable("temp_20").create(conn, false);
			String temp_20_1  = createTemporaryTable("temp_20_1").create(conn, false);
			String temp_20_2  = createTemporaryTable("temp_20_2").create(conn, false);
			String temp_main  = createTemporaryTable("temp_main").create(conn, false);

			// Informix takes "into temp name with no log" at the end of a select, while the other
			// form puts "into name" right after the select list, so every statement below appends
			// its target in one of the two places.
			boolean informix = KN0001.isINFORMIX(conn);

			KnSQL sql = new KnSQL(this);

			// tcmst @etf  
			sql.append("select s_sharecode ");
			if(!informix) 
			{ sql.append("into "+tmp_tcmst+" "); }
			sql.append("  from tcmst ");
			sql.append(" where s_effdate <= '"+kn_date+"' ");
			sql.append("   and s_enddate >= '"+kn_date+"'");
			sql.append("   and s_type  = 'MC'");
			if(informix)
			{
				sql.append(" into temp "+tmp_tcmst+" with no log");
			}
			sql.executeUpdate(conn);
			sql.clear();

			// tmst @dwarrant
			sql.append("select s_sharecode ");
			if(!informix)
			{ sql.append("into "+tmp_tmst1); }
			sql.append(" from tst, tmst ");
			sql.append(" where tst.s_shareid = tmst.s_shareid ");
			sql.append("   and s_sharetype = 'D' ");
			if(informix)
			{
				sql.append(" into temp "+tmp_tmst1+" with no log");
			}
			sql.executeUpdate(conn);

			// mcsd: the open buy lots still waiting for their due date (purpose 42) of the shares in
			// tmp_tcmst. With SELLDUEONT they may be sold before then, so they are added to '02'.
			StringBuffer sqlbuff = new StringBuffer();
			// Only built here; it runs through sql1 further down, and only when SELLDUEONT is not
			// "0".
			sqlbuff.append("select * ");
			if(!informix)
			{ sqlbuff.append("into "+temp_mcsd+" "); }
			sqlbuff.append("  from mcsd ");
			sqlbuff.append(" where s_inpurpose = '42' and s_matdate is null ");
			sqlbuff.append("   and exists (select s_sharecode from "+tmp_tcmst+" where s_sharecode = mcsd.s_sharecode) ");
			if(informix)
			{ sqlbuff.append(" into temp "+temp_mcsd+" with no log"); }

			// mcsm  @purpose
			sql.clear();
			sql.append("select * ");
			if(!informix) 
			{sql.append("into "+temp_mcsm); }
			sql.append(" from mcsm ");
			sql.append(cond);	
			if(informix)
			{ 
				sql.append(" into temp "+temp_mcsm+" with no log");
			}
			sql.executeUpdate(conn);	

			KnSQL sql1 = new KnSQL(this);

			sql1.append(sqlbuff.toString());

			String G_dbprefix = getDBPrefix();

			sql.clear();
			// Rights events, keyed by date and share, that already have an entry with a reference
			// date and a post date.
			sql.append("select distinct a.s_xdate, a.s_sharecode ");
			if(!informix) 
			{ sql.append("into "+tmp_right01+" "); }
			sql.append(" from jxrd a,mxrd b ");
			sql.append(" where a.s_sharecode = b.s_sharecode "); 
			sql.append("  and a.s_xdate = b.s_xdate ");
			sql.append("  and a.s_seqno = b.s_seqno ");
			sql.append("  and b.s_xrrefdate is not null ");
			sql.append("  and b.s_postdate is not null ");
			sql.append("  and b.s_locationflag = '0' ");
			if(informix)	
			{
				sql.append(" into temp "+tmp_right01+" with no log");
			}
			sql.executeUpdate(conn);
			sql.clear();
			// Unposted rights for account type '6', summed per customer, new share, confirmation
			// flag and price: s_unit1 is all new units, s_unit2 the confirmed units and s_unit3
			// the difference. Events already listed in tmp_right01 are skipped by comparing the
			// fn_concat keys of date and share.
			sql.append("select b.s_custacct,b.s_custcode,b.s_account,a.s_newsharecode s_sharecode,b.s_custconfirmflag,a.s_price, ");
			sql.append("       sum(b.s_compunitnew) s_unit1,sum(b.s_compunitconfirm) s_unit2, ");
			sql.append("       sum(b.s_compunitnew-b.s_compunitconfirm) s_unit3 ");
			if(!informix) 
			{ sql.append("into "+tmp_right+" "); }
			sql.append("  from jxrd a,mxrd b ");
			sql.append(" where a.s_sharecode = b.s_sharecode ");
			sql.append("   and a.s_xdate = b.s_xdate ");
			sql.append("   and a.s_seqno = b.s_seqno ");
			sql.append("   and b.s_custacct = '6' ");
			sql.append("   and b.s_postdate is null ");
			sql.append("   and b.s_purpose in ('00','99','20','22','23','24','40') ");
			sql.append("   and b.s_locationflag = '0' ");
			sql.append("   and a.s_newsharecode not in (select s_sharecode from "+tmp_tmst1+") ");
			sql.append("   and "+G_dbprefix+"fn_concat(a.s_xdate,a.s_sharecode) not in (select "+G_dbprefix+"fn_concat(s_xdate,s_sharecode) from "+tmp_right01+") ");
			sql.append(" group by s_custacct,s_custcode,s_account,a.s_newsharecode,s_custconfirmflag,s_price ");
			if(informix)	
			{
				sql.append(" into temp "+tmp_right+" with no log");
			}
			sql.executeUpdate(conn);
			sql.clear();
			// Spreads purposes 22, 23, 24 and 40 of the full mcsm table into separate unit
			// columns, so that the next step can net them per customer and share.
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_positiveunit-s_negativeunit s_unit_22,0 s_unit_23,0 s_unit_24,0 s_unit_40 ");
			if(!informix) 
			{ sql.append("into "+temp_20+" "); }
			sql.append("  from mcsm ");
			sql.append(" where s_purpose = '22' ");
			sql.append(" union ");
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,0 s_unit_22,s_negativeunit s_unit_23,0 s_unit_24,0 s_unit_40 ");
			sql.append("  from mcsm ");
			sql.append(" where s_purpose = '23' ");
			sql.append(" union ");
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,0 s_unit_22,0 s_unit_23,s_negativeunit s_unit_24,0 s_unit_40 ");
			sql.append("  from mcsm ");
			sql.append(" where s_purpose = '24' ");
			sql.append(" union ");
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,0 s_unit_22,0 s_unit_23,0 s_unit_24,s_positiveunit  s_unit_40 ");
			sql.append("  from mcsm ");
			sql.append(" where s_purpose = '40' ");
			if(informix)	
			{
				sql.append(" into temp "+temp_20+" with no log");
			}
			sql.executeUpdate(conn);
			sql.clear();
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,sum(s_unit_22) s_unit_22,sum(s_unit_23) s_unit_23,sum(s_unit_24) s_unit_24 ,sum(s_unit_40) s_unit_40 ");
			if(!informix) 
			{ sql.append("into "+temp_20_1+" "); }
			sql.append("  from "+temp_20+" ");
			sql.append(" group by s_custacct,s_custcode,s_account,s_sharecode ");
			if(informix)	
			{
				sql.append(" into temp "+temp_20_1+" with no log");
			}
			sql.executeUpdate(conn);
			sql.clear();
			// Keeps a synthetic purpose '20' row only when 23+24-22-40 is positive; for example
			// 500 of purpose 23, 0 of 24, 200 of 22 and 100 of 40 give a '20' row of 200 units,
			// while a net of zero or less gives no row.
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,'20' s_purpose,(s_unit_23 + s_unit_24 - s_unit_22 - s_unit_40) s_positiveunit,0 s_negativeunit ");
			if(!informix) 
			{ sql.append("into "+temp_20_2+" "); }
			sql.append("  from "+temp_20_1+" ");
			sql.append(" where (s_unit_23 + s_unit_24 - s_unit_22 - s_unit_40 > 0 ) ");
			if(informix)	
			{
				sql.append(" into temp "+temp_20_2+" with no log");
			}
			sql.executeUpdate(conn);
			sql.clear();
			// Builds temp_main by appending parts with union all. Purposes 23 and 24 are kept only
			// with net positive units, and their negative units are set to zero. The s_unit42 and
			// s_amt42 columns stay zero except in the optional mcsd part.
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_purpose,sum(s_positiveunit) s_positiveunit, ");
			sql.append("       sum(s_negativeunit) s_negativeunit,sum(s_mavgamt) s_mavgamt,sum(s_fifoamt) s_fifoamt,0 s_unit42,0 s_amt42 ");
			if(!informix) 
			{sql.append("into "+temp_main+" "); }
			sql.append("  from "+temp_mcsm+" ");
			sql.append(" where s_purpose <> '23' and s_purpose <> '24' ");
			sql.append(" group by s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
			sql.append(" union all ");
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_purpose,sum(s_positiveunit) s_positiveunit, ");
			sql.append("       0 s_negativeunit,sum(s_mavgamt) s_mavgamt,sum(s_fifoamt) s_fifoamt,0 s_unit42,0 s_amt42 ");
			sql.append("  from "+temp_mcsm+" ");
			sql.append(" where (s_purpose = '23' or s_purpose = '24') and (s_positiveunit - s_negativeunit) > 0 ");
			sql.append(" group by s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
			sql.append(" union all ");
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_purpose,sum(s_positiveunit) s_positiveunit, ");
			sql.append("       sum(s_negativeunit) s_negativeunit,0 s_mavgamt,0 s_fifoamt,0 s_unit42,0 s_amt42 ");
			sql.append("  from "+temp_20_2+" ");
			sql.append(" group by s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
			sql.append(" union all ");

			if(g_calmktright09.equals("0"))
			{
				// In these rights parts s_fifoamt carries the unit price rather than an amount,
				// while s_mavgamt carries units times price.
				sql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09' s_purpose,sum(s_unit1) s_positiveunit, ");
				sql.append("       0 s_negativeunit,sum(s_unit1*s_price) s_mavgamt,s_price s_fifoamt,0 s_unit42,0 s_amt42 ");
				sql.append("  from "+tmp_right+" ");
				sql.append(" group by s_custacct,s_custcode,s_account,s_sharecode,s_price ");
			}
			else
			{
				sql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09' s_purpose,sum(s_unit1) s_positiveunit, ");
				sql.append("       0 s_negativeunit,sum(s_unit1*s_price) s_mavgamt,s_price s_fifoamt,0 s_unit42,0 s_amt42 ");
				sql.append("  from "+tmp_right+" ");
				sql.append(" where s_custconfirmflag = '0' ");
				sql.append("   and s_unit1 > 0 ");
				sql.append(" group by s_custacct,s_custcode,s_account,s_sharecode,s_price ");
				sql.append(" union all ");
				// The confirmed part is grouped without price, so its s_fifoamt is the summed
				// amount, just like s_mavgamt.
				sql.append("select s_custacct,s_custcode,s_account,s_sharecode,'12' s_purpose,sum(s_unit2) s_positiveunit, ");
				sql.append("       0 s_negativeunit,sum(s_unit2*s_price) s_mavgamt,sum(s_unit2*s_price) s_fifoamt,0 s_unit42,0 s_amt42 ");
				sql.append("  from "+tmp_right+" ");
				sql.append(" where s_custconfirmflag = '1' ");
				sql.append("   and s_unit2 > 0 ");
				sql.append(" group by s_custacct,s_custcode,s_account,s_sharecode");
				sql.append(" union all ");
				sql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09' s_purpose,sum(s_unit3) s_positiveunit, ");
				sql.append("       0 s_negativeunit,sum(s_unit3*s_price) s_mavgamt,s_price s_fifoamt,0 s_unit42,0 s_amt42 ");
				sql.append("  from "+tmp_right+"  ");
				sql.append(" where s_custconfirmflag = '1' ");
				sql.append("   and s_unit3 > 0 ");
				sql.append(" group by  s_custacct,s_custcode,s_account,s_sharecode,s_price");
			}

			if(!g_shareflag.equals("0"))
			{
				Trace.debug("================================sql===================" + sqlbuff.toString());
				// The mcsd temp table is created only on this path, so the '02' part that reads it
				// is appended only here.
				sql1.executeUpdate(conn);
				sql.append(" union all ");
				sql.append("select s_custacct,s_custcode,s_account,s_sharecode,'02' s_purpose,0 s_positiveunit, ");
				sql.append("       0 s_negativeunit,0 s_mavgamt,0 s_fifoamt,sum(s_inunit) s_unit42,sum(s_inamt) s_amt42 ");
				sql.append("  from "+temp_mcsd+" ");
				sql.append(" group by s_custacct,s_custcode,s_account,s_sharecode");
			}
			// The Informix target has to follow the last union part, so it is appended after the
			// optional '02' part.
			if(informix)	
			{
				sql.append(" into temp "+temp_main+" with no log");
			}
			sql.executeUpdate(conn);

			sql.clear();
			// Every purpose beginning with 1, for example '10' or '12', is folded into '12' before
			// filtering, so those rows survive the delete below.
			sql.append("update "+temp_main+" set s_purpose = '12' ");
			sql.append(" where s_purpose like '1%'");
			sql.executeUpdate(conn);
			
			sql.clear();
			// Purposes outside the list are dropped. A null purpose is not deleted, because NOT IN
			// on NULL is not true, and such rows reach the loop, where they become '02'.
			sql.append("delete from "+temp_main+" ");
			sql.append(" where s_purpose not in ('02','04','08','12','20','22','23','24','45','46','47','49','21','09','52')");
			sql.executeUpdate(conn);

			sql.clear();
			sql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_purpose, ");
			// Folds the pending-lot units into positive units and the pending-lot amounts into the
			// FIFO amount. Rows are then merged per customer, account, share and purpose, and
			// ordered the same way.
			sql.append("       sum(s_positiveunit+s_unit42) s_positiveunit,sum(s_negativeunit) s_negativeunit, ");
			sql.append("       sum(s_mavgamt) s_mavgamt,sum(s_fifoamt+s_amt42) s_fifoamt ");
			sql.append("  from "+temp_main+" ");
			sql.append(" group by s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
			sql.append(" order by s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
			q = sql.executeQuery(conn);
			while(q.next())
			{
				HashMap out_rec = new HashMap();
				i++;
				// A null account from the lookup is written as blank.
				out_rec.put("cust_id", SmarteUtil.isNullToBlank(alib.getVTAccountInfo(conn,q.getString("s_custacct"), q.getString("s_custcode")).getAccount()));
				String tmp_purpose;
				if (q.getString("s_purpose") == null || q.getString("s_purpose").length() == 0)
				{
					tmp_purpose = "02";
				}
				else
				{
					tmp_purpose = q.getString("s_purpose");							
				}
				TNVTFContent tnvtfcon = slib.getTnvtfInfo(conn,q.getString("s_Sharecode"));
				out_rec.put("stock",SmarteUtil.isNullToBlank(tnvtfcon.getLocalshare()));
				out_rec.put("trustee_id",SmarteUtil.isNullToBlank(tnvtfcon.getTrusteeid()));
				out_rec.put("full_symbol", q.getString("s_sharecode"));

				// The minus-prefixed pattern is used when negative units exceed positive units;
				// otherwise the plain ten-digit pattern is used.
				if(fsutil.ge(q.getBigDecimal("s_positiveunit"),q.getBigDecimal("s_negativeunit")))
				{ out_rec.put("start_volume", bformat.formatDecimal(q.getBigDecimal("s_positiveunit"),"0000000000")); }
				else
				{ out_rec.put("start_volume", bformat.formatDecimal(q.getBigDecimal("s_positiveunit"),"-000000000")); }
					 
				// When KEEPTHDVAL is "0", amounts are divided by ONE_THOUSAND. divide with a
				// rounding mode keeps the dividend's scale, so a two-decimal amount stays at two
				// decimals, rounded half up.
				if(PS.KEEPTHDVAL.equals("0"))
				{
					// Purpose '09' always uses the moving-average column, which for rights rows
					// holds units times price; other purposes follow the mavgamt property.
					if(tmp_purpose.equals("09"))
					{							
						out_rec.put("start_amount", bformat.formatDecimal(q.getBigDecimal("s_mavgamt").divide(ONE_THOUSAND, RoundingMode.HALF_UP),"0000000000.00"));
					}
					else if(g_mavgflag.equals("1"))
					{
						out_rec.put("start_amount", bformat.formatDecimal(q.getBigDecimal("s_mavgamt").divide(ONE_THOUSAND, RoundingMode.HALF_UP),"0000000000.00"));
					} 
					else
					{
						out_rec.put("start_amount", bformat.formatDecimal(q.getBigDecimal("s_fifoamt").divide(ONE_THOUSAND,RoundingMode.HALF_UP),"0000000000.00"));
					}
				}
				else 
				{
					if (tmp_purpose.equals("09")) 
					{
						out_rec.put("start_amount", bformat.formatDecimal(q.getBigDecimal("s_mavgamt"),"0000000000.00"));
					} 
					else if(g_mavgflag.equals("1"))
					{
						out_rec.put("start_amount", bformat.formatDecimal(q.getBigDecimal("s_mavgamt"),"0000000000.00"));
					} 
					else
					{
						out_rec.put("start_amount", bformat.formatDecimal(q.getBigDecimal("s_fifoamt"),"0000000000.00"));
					}
				}

				Trace.debug(" s_mavgamt : "+q.getBigDecimal("s_mavgamt"));
				Trace.debug(" s_positiveunit : "+q.getBigDecimal("s_positiveunit"));
				BigDecimal tmp_cost;
				// Zero positive units give a zero cost, which also avoids dividing by zero.
				if (fsutil.eq(q.getBigDecimal("s_positiveunit"), 0))
				{
					tmp_cost = BigDecimal.ZERO;
				}
				else if (tmp_purpose.equals("09"))
				{
					// For '09' the FIFO column already holds the price per unit, so it is used as
					// it stands.
					tmp_cost = q.getBigDecimal("s_fifoamt");
				}
				else if(g_mavgflag.equals("1"))
				{
					// The unit cost keeps the amount's scale; for example 1500.00 over 300 units
					// gives 5.00, and 1000.00 over 3 gives 333.33.
					tmp_cost = q.getBigDecimal("s_mavgamt").divide(q.getBigDecimal("s_positiveunit"),RoundingMode.HALF_UP);
				}
				else
				{
					tmp_cost = q.getBigDecimal("s_fifoamt").divide(q.getBigDecimal("s_positiveunit"),RoundingMode.HALF_UP);
				}
				if(PS.KEEPTHDVAL.equals("0"))
				{
					out_rec.put("start_price", bformat.formatDecimal(tmp_cost.divide(ONE_THOUSAND,RoundingMode.HALF_UP),"0000000000.00"));
				}
				else
				{
					out_rec.put("start_price", bformat.formatDecimal(tmp_cost,"0000000000.00"));
				}
				out_rec.put("stock_type", tmp_purpose);

				Trace.debug("out_rec : "+out_rec.toString());

				//====================
				// concat output rec
				//====================
				concatOut(out_rec);

				writer.write(buffer.toString());

			}
			Trace.info("Export "+i+" rows. OK");
			Trace.debug("=================== Finish ====================");
		}
		finally
		{
			// The result set and the writer are closed even when a query fails, and errors while
			// closing are ignored so that they do not hide the original exception.
			if (q!=null)
			{ try { q.close(); } catch (Exception error) { /* ignore */ } }
			if (writer!=null)
			{ try { writer.close(); } catch (Exception error) { /* ignore */ } }
		}
		return i;
	}

	/**
	 * Getting implementation version.
	 */
	@Override
	public String fetchVersion()
	{
		// Adds this class and its revision line to the version text of the superclass.
		return new StringBuilder(String.valueOf(super.fetchVersion()))
			.append(SBTC004.class)
			.append("=$Revision: 1.1 $\n")
			.toString();
	}

	public String getInformation() {
		return "Post of " + "SBTC004";
	}
	
	public String getG_mavgflag()
	{
		// Reads the mavgamt property; post stores "0" here when it is missing.
		return getProperty("mavgamt");
	}
	
	public void setG_mavgflag(String mavgflag)
	{
		setProperty("mavgamt", mavgflag);
	}
}
