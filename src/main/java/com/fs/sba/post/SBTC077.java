/*
 * Exports one text file of account details for an exchange market. post first reads the KEEPTHDVAL
 * setting, works out the date after the post date and a settlement date, and sets fixed-width
 * labels. create_temp then copies the day's tmg rows, open vtacc accounts and vtaccstatus rows
 * with status N into temporary tables. updateOut joins those tables and gathers branch, advisor,
 * address, payment and account-config details for each account through the library objects.
 * conString turns each record into fifteen labelled lines in the shared buffer, which updateOut
 * writes out. nulltozero reads g_keepthdval, so post must run sbtp077s_prepareTCC2 before
 * updateOut.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerAddrContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CompanyLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.UserLibrary;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAExport;
import com.fs.smarte.SmarteUtil;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class SBTC077 extends SBAExport {
	/**
	 * Upper bound that nulltozero applies to every amount after any scaling, so no exported amount
	 * is larger than this value.
	 */
	public static final BigDecimal BIG_12 = new BigDecimal(9.9999999999999E11);
	/**
	 * These three default instances are replaced in post by ones built from the global bean before
	 * any lookup runs.
	 */
	private CustomerLibrary custlib = new CustomerLibrary();
	private UserLibrary ulib = new UserLibrary();
	private AccountLibrary alib = new AccountLibrary();
	
	private String g_keepthdval;		//TCC2 ConfigCode=KEEPTHDVAL
	private String txt_branch;
	private String txt_acctype;
	private String txt_advisor_id;
	private String txt_advisor_name;
	private String txt_approve_credit;
	private String txt_cashbalance;
	private String txt_ar;
	private String txt_ap;
	private String txt_net;
	private String txt_avail;
	private String txt_settlementdate;
	private String txt_attention;
	private String txt_fax;
	private String txt_remark;
	private String txt_overdueremark;
	/**
	 * Settlement date text, set once in post to the date three steps after PS.KNDATE from
	 * getDimTime in dd/mm/yyyy, and printed unchanged for every account.
	 */
	private String settledate;
	
	
	/**
	 * Fixes the section names and the export file name ocus_info.dat, which updateOut reports in
	 * its closing message.
	 */
	public SBTC077() {
		super("SBTC077");

		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTC077");
		setExportfile("ocus_info.dat");
	}

	/**
	 * Exits with status 0 after a normal run and 1 after any exception, printing the error code
	 * for a SQLException; with no arguments only the usage text is shown.
	 */
	public static void main(String args[]) {
		try {
			if (args.length > 0) {
				SBTC077 poster = new SBTC077();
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
		usage(SBTC077.class);
		usageInfo();
	}
	
	/**
	 * Every key read here is put by updateOut for each row, so a missing key would end the export
	 * with a NullPointerException. Each value goes through chkLength with a width of 10 for the id
	 * and 20 for the rest.
	 */
	private void conString(HashMap out_rec) {
		String cust_id = out_rec.get("cust_id").toString();
		String branch = out_rec.get("branch").toString();
		String acctype = out_rec.get("acctype").toString();
		String mktid = out_rec.get("mktid").toString();
		String mktname = out_rec.get("mktname").toString();
		String approvedcredit = out_rec.get("approvedcredit").toString();
		String cashbalance = out_rec.get("cashbalance").toString();
		String ar_trade = out_rec.get("ar_trade").toString();
		String ap = out_rec.get("ap").toString();
		String net_arap = out_rec.get("net_arap").toString();
		String avail = out_rec.get("avail").toString();
		String faxno = out_rec.get("faxno").toString();
		String xcheqpname = out_rec.get("xcheqpname").toString();
		String remark = out_rec.get("remark").toString();
		String accountremark = out_rec.get("accountremark").toString();
		  
		cust_id = chkLength(cust_id, 10);
		branch = chkLength(branch, 20);
		acctype = chkLength(acctype, 20);
		mktid = chkLength(mktid, 20);
		mktname = chkLength(mktname, 20);
		approvedcredit = chkLength(approvedcredit, 20);
		cashbalance = chkLength(cashbalance, 20);
		ar_trade = chkLength(ar_trade, 20);
		ap = chkLength(ap, 20);
		net_arap = chkLength(net_arap, 20);
		avail = chkLength(avail, 20);
		faxno = chkLength(faxno, 20);
		xcheqpname = chkLength(xcheqpname, 20);
		remark = chkLength(remark, 20);
		accountremark = chkLength(accountremark, 20);
		
		// Clearing first means the buffer holds only this account's fifteen lines when updateOut
		// writes it. Each line is the id, then a 15-character label set in post, then the value.
		buffer.setLength(0);
		buffer.append(cust_id);
		buffer.append(this.txt_branch);
		buffer.append(branch);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_acctype);
		buffer.append(acctype);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_advisor_id);
		buffer.append(mktid);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_advisor_name);
		buffer.append(mktname);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_approve_credit);
		buffer.append(approvedcredit);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_cashbalance);
		buffer.append(cashbalance);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_ar);
		buffer.append(ar_trade);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_ap);
		buffer.append(ap);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_net);
		buffer.append(net_arap);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_avail);
		buffer.append(avail);
		buffer.append("\n");
		
		// The settlement date is the same for all accounts and does not go through chkLength.
		buffer.append(cust_id);
		buffer.append(this.txt_settlementdate);
		buffer.append(this.settledate);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_fax);
		buffer.append(faxno);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_attention);
		buffer.append(xcheqpname);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_remark);
		buffer.append(remark);
		buffer.append("\n");
		
		buffer.append(cust_id);
		buffer.append(this.txt_overdueremark);
		buffer.append(accountremark);
		buffer.append("\n");
		
	}
	
	/**
	 * Each select copies rows into a temp table named by getTableName. On Informix the into temp
	 * clause with no log follows the where; elsewhere select into comes before from. Any failure
	 * is logged and not passed on, so post still goes on to updateOut.
	 */
	private void create_temp(Connection conn, Connection refconn) {
		try {
			boolean informix = KN0001.isINFORMIX(conn);
			
			String tmp_tmg = getTableName(conn, "tmp_tmg");
			String tmp_tca = getTableName(conn, "tmp_tca");
			String tmp_tcas = getTableName(conn, "tmp_tcas");
			
			KnSQL sql = new KnSQL(this);
			sql.append(" select * ");
			if (!informix) sql.append("into "+tmp_tmg+" ");
			sql.append(
				  "   from tmg "
				+ "  where s_postdate = ?date "
				+ "    and s_xchgmkt = ?xchgmkt ");
			if(informix) sql.append(" into temp "+tmp_tmg+" with no log");
			
			// tmg rows are taken for the date after the post date, which post sets with
			// setTomorrow before calling here.
			sql.setParameter("date", getTomorrow());
			sql.setParameter("xchgmkt", getXchgmkt());
			
			sql.executeUpdate(conn);
			// Clearing the text and the parameters lets the same KnSQL build the next statement
			// without leftover clauses.
			sql.clear();
			sql.clearParameters();
			
			sql.append(" select * ");
			if (!informix) sql.append("into "+tmp_tca+" ");
			sql.append(  
				  "   from vtacc "
				+ "  where v_closedate is null "
				+ "     or v_closedate =  ?date1 "
				+ "     or v_closedate > ?date2 ");
			if(informix) sql.append(" into temp "+tmp_tca+" with no log");
			
			// Keeps accounts that are still open: those with no close date, the 99991231 close
			// date, or a close date after the post date.
			sql.setParameter("date1", FsUtility.strToDate("99991231", "yyyymmdd"));

			sql.setParameter("date2", getPostdate());
			
			sql.executeUpdate(conn);
			sql.clear();
			sql.clearParameters();

			sql.append(" select * ");
			if (!informix) sql.append("into "+tmp_tcas+" ");
			sql.append(  
				  "   from vtaccstatus "
				+ "   where v_acctstatus = 'N' "
				+ "     and v_xchgmkt = ?xchgmkt ");
			if(informix) sql.append(" into temp "+tmp_tcas+" with no log");
			
			sql.setParameter("xchgmkt", getXchgmkt());
			sql.executeUpdate(conn);
			
		} catch (Exception ex) {
			Trace.error(this, ex);
		}
	}

	/**
	 * Counts DN rows in jcdm for the customer that have a remaining amount above zero and a due
	 * date before PS.KNDATE. Returns 0 when nothing matches or the query fails, since errors are
	 * only logged. The finally block closes both the result set and its statement.
	 */
	private int getOverdue(Connection conn, String custcode) {
		int overdue = 0;
		ResultSet rs = null;
		
		KnSQL sql = new KnSQL(this);
		
		try {
			sql.append(" select count(*) cnt ");
			sql.append("   from jcdm ");
			sql.append("  where custacct = '1' ");
			sql.append("    and custcode = ?custcode ");
			sql.append("    and cdreftype = 'DN' ");
			sql.append("    and transtype2 <= '6' ");
			sql.append("    and locationflag = '0' ");
			sql.append("    and duedate < ?date ");
			sql.append("    and remainamt > 0 ");
			sql.append("    and delflag = '0' ");
			
			sql.setParameter("custcode", custcode);
			sql.setParameter("date", PS.KNDATE);
			
			rs = sql.executeQuery(conn);
			
			if (rs.next()) {
				overdue = rs.getInt("cnt");
				
			}
			  
		} catch (Exception ex) {
			Trace.error(this, ex);
		} finally {
			if (rs != null) {
				try {
					Statement stmt = rs.getStatement();
					rs.close();
					if (stmt != null) stmt.close();
				} catch (Exception ignore) {
				}
			}
		}
		return overdue;
	}

	/**
	 * Returns the number of accounts written. An exception stops the loop, is logged and passed
	 * on; the writer is always closed.
	 */
	protected int updateOut(Connection conn, Connection conn2)
		throws Exception {
		int i = 0;

		KnSQL sql = new KnSQL(this);
		BigDecimal s_ap_trade = BigDecimal.ZERO;
		BigDecimal s_ar_trade = BigDecimal.ZERO;
		BigDecimal s_cashbalance = BigDecimal.ZERO;
		Writer writer = null;

		try {
			writer = createWriter();
			if (buffer == null)
				buffer = new StringBuffer();

			String  tmp_tmg = getTableName(conn, "tmp_tmg");
			String	tmp_tca = getTableName(conn, "tmp_tca");
			String  tmp_tcas = getTableName(conn, "tmp_tcas");
			
			// Only accounts found in all three temp tables with the same custacct and custcode are
			// exported, in custcode then custacct order.
			sql.append(" select a.v_custcode,a.v_custacct,a.v_account,b.v_branch,b.v_mktid, ");
			sql.append("        b.v_appcreditline,c.s_ar_trade,c.s_ap_trade, ");
			sql.append("        c.s_mktval,b.v_cashcreditflag,c.s_debt,c.s_cashbalance ");
			sql.append("   from "+tmp_tca+" a,"+tmp_tcas+" b, "+tmp_tmg+" c ");
			sql.append("  where c.s_custacct    = a.v_custacct ");
			sql.append("    and c.s_custcode    = a.v_custcode ");
			sql.append("    and b.v_custacct   = a.v_custacct ");
			sql.append("    and b.v_custcode   = a.v_custcode ");
			sql.append("  order by a.v_custcode, a.v_custacct ");
			ResultSet rs = sql.executeQuery(conn);
			while (rs.next()) {
				i++;
				HashMap out_rec = new HashMap();
				
				String l_account = rs.getString("v_account");
				// cust_id is the account number from getVTAccountInfo, while l_account drives the
				// address, advisor, payment and config lookups.
				String custid = alib.getVTAccountInfo(conn, rs.getString("v_custacct"), rs.getString("v_custcode")).getAccount();
				out_rec.put("cust_id", SmarteUtil.isNullToBlank(custid));
				String ename = CompanyLibrary.getBranchInfo(conn2, rs.getString("v_branch"));
				out_rec.put("branch", SmarteUtil.isNullToBlank(ename));
				CustomerAddrContent custaddr = custlib.getCustomerAddressInfo(conn, l_account, getXchgmkt());
				out_rec.put("remark", SmarteUtil.isNullToBlank(custaddr.getContractmethod()));
				out_rec.put("faxno", custaddr.getFaxno1() + "," + custaddr.getFaxno2());
				String mktid = SmarteUtil.isNullToBlank(alib.getAccountData(conn, l_account, getXchgmkt()).getMktid()).toString();
				out_rec.put("mktid", mktid);
				 
				out_rec.put("mktname", SmarteUtil.isNullToBlank(ulib.getUserInfo(conn2, mktid).getUserename()).toString() + SmarteUtil.isNullToBlank(ulib.getUserInfo(conn2, mktid).getUseresurname()).toString());

				// loadRecPayInfo must run before getPaymentInfo so that the attention name comes
				// from this account's payment data.
				alib.loadRecPayInfo(conn, l_account);
				out_rec.put("xcheqpname", SmarteUtil.isNullToBlank(alib.getPaymentInfo("X").getBankaccname()));
				
				// nulltozero turns null into zero, then applies the KEEPTHDVAL scaling and the
				// BIG_12 cap before the amount is formatted to two decimals.
				s_cashbalance = nulltozero(rs.getBigDecimal("s_cashbalance"));
				out_rec.put("cashbalance", bformat.formatDecimal(s_cashbalance, 2));
				
				

				out_rec.put("approvedcredit", bformat.formatDecimal(nulltozero(rs.getBigDecimal("v_appcreditline")), 2));

				

				s_ar_trade = nulltozero(rs.getBigDecimal("s_ar_trade"));
				s_ap_trade = nulltozero(rs.getBigDecimal("s_ap_trade"));

				// For custacct 6 the A/R shown is s_debt, but NET and Available Cash still use
				// s_ar_trade.
				if (rs.getString("v_custacct").equals("6")) {
					out_rec.put("ar_trade", bformat.formatDecimal(nulltozero(rs.getBigDecimal("s_debt")), 2));
				} else {
					out_rec.put("ar_trade", bformat.formatDecimal(s_ar_trade, 2));
				}
				out_rec.put("ap", bformat.formatDecimal(s_ap_trade, 2));
				// With KEEPTHDVAL 1 and no cap reached, A/P 300, A/R 1200 and cash 5000 give NET
				// -900 and Available Cash 3800.
				out_rec.put("net_arap", bformat.formatDecimal(s_ap_trade.subtract(s_ar_trade), 2));
				out_rec.put("avail", bformat.formatDecimal(s_cashbalance.subtract(s_ar_trade), 2));
				// custacct 6 with flag 0 or 6 is CASH, and other flags give an empty type; every
				// other custacct is CREDIT BALANCE.
				if (rs.getString("v_custacct").equals("6")) {
					if (rs.getString("v_cashcreditflag").equals("0") || rs.getString("v_cashcreditflag").equals("6")) {
						out_rec.put("acctype", "CASH");
					} else if (rs.getString("v_cashcreditflag").equals("0")) {
						out_rec.put("acctype", "CASH BALANCE");
					} else {
						out_rec.put("acctype", "");
					}
				} else {
					out_rec.put("acctype", "CREDIT BALANCE");
				}
				
				// A non-empty BUYCRINCAP config value becomes the account status. Only without one
				// is jcdm queried, giving Overdue when at least one overdue row exists.
				String remark1 = alib.getAccConfigString(conn, l_account, getXchgmkt(), "EQUITYTRADE", "BUYCRINCAP", getPostdate());

				if (remark1 != null && remark1.length() > 0) {
					out_rec.put("accountremark", remark1);
				} else {
					int overdue = getOverdue(conn, rs.getString("v_custcode"));
					if (overdue > 0) {
						out_rec.put("accountremark", "Overdue");
					} else {
						out_rec.put("accountremark", "");
					}
				}
				
				conString(out_rec);
				writer.write(buffer.toString());
			} // loop
			// The export path line is added only when at least one account was written.
			String msg = "Export " + i + " OK.";
			if (i > 0)
				msg += "\nPlease look in " + getExportpath() + getExportfile();
			Trace.debug(msg);
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw ex;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ignore) {
				}
			}
		}
		return i;
	}

	public String fetchVersion() {
		return super.fetchVersion()
			+ SBTC077.class
			+ "=$Revision: 1.1 $\n";
	}

	public String getInformation() {
		return "Export of SBTC077";
	}
	
	/**
	 * Reads g_keepthdval, so sbtp077s_prepareTCC2 must have run first or the equals call throws.
	 * With KEEPTHDVAL 0 the amount is divided by ONE_THOUSAND; in every case it is then lowered to
	 * BIG_12 if it is larger.
	 */
	public BigDecimal nulltozero(BigDecimal value) {
		if (value == null)
			value = BigDecimal.ZERO;
		if (g_keepthdval.equals("0")) {
			value = value.divide(ONE_THOUSAND);
		}
		if (fsutil.gt(value, BIG_12)) {
			value = BIG_12;
		}
		return value;
	}

	public int post(
		Connection conn,
		Connection refconn,
		String userid,
		String userbranch)
		throws Exception {
		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : ["
				+ String.valueOf(BeanUtility.getCurrentTimestamp())
				+ "]");
		int rowinsert = 0;
		GlobalBean fsGlobalBean = getGlobal();
		// Library objects are rebuilt with the global bean so that their lookups use this run's
		// settings.
		custlib = new CustomerLibrary(fsGlobalBean);
		ulib = new UserLibrary(fsGlobalBean);
		alib = new AccountLibrary(fsGlobalBean);

		// The post date falls back to PS.KNDATE, and any market other than 1 or 2 becomes 1.
		if (getPostdate() == null)
			setPostdate(PS.KNDATE);
		if (!butil.isInset(getXchgmkt(), "1,2"))
			setXchgmkt("1");

		try {
			// Order matters: the config is read before any amount is scaled, and the tomorrow date
			// is set before create_temp filters tmg on it.
			sbtp077s_prepareTCC2(conn);
			setTomorrow(dblib.getDimTime(refconn, getPostdate(), 1));
			this.settledate = fsutil.dateToStr(dblib.getDimTime(refconn, PS.KNDATE, 3), "dd/mm/yyyy");
			// Labels are 15 characters wide so that values line up in the file; conString appends
			// them as they are.
			txt_branch = "Branch         ";
			txt_acctype = "Account Type   ";
			txt_advisor_id = "Advisor ID     ";
			txt_advisor_name   = "Advisor Name   ";
			txt_approve_credit  = "Approved Credit";
			txt_cashbalance = "Cashbalance    ";
			txt_ar = "A/R            ";
			txt_ap = "A/P            ";
			txt_net = "NET(AP-AR)     ";
			txt_avail = "Available Cash ";
			txt_settlementdate = "SETTLEMENT DATE";
			txt_attention = "ATTENTION      ";
			txt_fax = "FAX            ";
			txt_remark= "Remark         ";
			txt_overdueremark = "Account Status ";
			Trace.debug("Export Customer Information File");
			// The temp tables must exist before updateOut, because its join reads only those
			// tables.
			create_temp(conn, refconn);
			updateOut(conn,refconn);
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw ex;
		}
		
		log("End for Process.");
		log("Current Time : ["
				+ String.valueOf(BeanUtility.getCurrentTimestamp())
				+ "]");
		// Returns 1 whether or not any rows were exported; an error is logged and passed on.
		rowinsert++;
		return rowinsert;
	}
	public void sbtp077s_prepareTCC2(Connection conn) throws Exception {

		// Reads KEEPTHDVAL for the REFERENCE section as of PS.KNDATE.
		g_keepthdval = dblib.getTCC2String(conn, "KEEPTHDVAL", "REFERENCE", PS.KNDATE);
		// "0" and "1" are kept as read; any other value, or none, becomes "0".
		if (!butil.isInset(g_keepthdval, "0,1", ","))
			g_keepthdval = "0";

	}
}
