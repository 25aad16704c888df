/*
 * Writes one fixed-width line per selected account with its net cash balance and its AR and AP
 * amounts for two due dates. post first calls sbtp364s_prepareTCC2 to load the two settings, then
 * create_temp to copy jcdm and mcbl rows into temporary tables on conn, then updateOut to write
 * the lines. updateOut reads accounts from refconn and, for each one, looks up the amounts in
 * those temporary tables. The fields g_keepthdval and g_caltotappr are shared state read by
 * create_temp, c_SelTCA and updateOut, so the settings must be loaded before any of them runs.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Exports the cash and AR/AP balances of the accounts to ocus_arap.dat.
 */
public class SBTC364 extends SBAExport {

	/**
	 * Default instance, replaced in post by one built from the global settings before any account
	 * lookup.
	 */
	private AccountLibrary alib = new AccountLibrary();

	/**
	 * CALTOTAPPR setting: "0" selects only s_custacct '6' accounts; any other value also takes
	 * credit type H accounts on market '1' and adds their CN rows to temp_jcdm.
	 */
	private String g_caltotappr;

	/**
	 * KEEPTHDVAL setting, either "0" (amounts divided by ONE_THOUSAND) or "1" (amounts unscaled),
	 * as forced by sbtp364s_prepareTCC2.
	 */
	private String g_keepthdval;

	/**
	 * Fixes the configuration sections, program name and export file name used by the inherited
	 * export machinery.
	 */
	public SBTC364() {
		super("SBTC364");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTC364");
		setExportfile("ocus_arap.dat");
	}

	/**
	 * The main program for the SBTC364 class
	 */
	public static void main(String[] args) {
		// Any argument runs the export without a connection pool; no argument only prints usage.
		// Failures exit with status 1, success with 0.
		try {
			if (args.length > 0) {
				SBTC364 poster = new SBTC364();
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
		usage(SBTC364.class);
		usageInfo();
	}

	/**
	 * Selects the accounts to export; throws if the query fails.
	 */
	private ResultSet c_SelTCA(Connection conn2) throws Exception {
		KnSQL sql = new KnSQL(this);
		try {
			// This branch returns the literal 'B' as the credit type, so updateOut never takes its
			// H branches for these rows.
			if (g_caltotappr.equals("0")) {
				sql.append(
					" select a.s_custcode,a.s_account,a.s_custacct,'B' s_credittype \n");
				sql.append("   from tacc a,taccstatus b \n");
				sql.append(
					"  where (a.s_closedate is null or a.s_closedate > ?date1 ) \n");
				sql.append("    and a.s_custacct = '6' \n");
				sql.append("    and a.s_account = b.s_account \n");
				sql.append("  order by s_custcode \n");
				// Accounts with no close date, or closed after the post date, are kept.
				sql.setParameter("date1", this.getPostdate());
			} else {
				sql.append(
					" select a.s_custcode,a.s_account,a.s_custacct,b.s_credittype \n");
				sql.append("   from tacc a  , taccstatus b \n");
				sql.append(
					"  where (a.s_closedate is null or a.s_closedate > ?date1 ) \n");
				sql.append(
					"    and ( a.s_custacct = '6'  or b.s_credittype = 'H' ) \n");
				sql.append("    and a.s_account = b.s_account \n");
				sql.append("    and b.s_xchgmkt = '1' \n");
				sql.append("  order by s_custcode \n");
				sql.setParameter("date1", this.getPostdate());
			}
			// The result set is returned open; updateOut closes it and its statement.
			return sql.executeQuery(conn2);
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw ex;
		}
	}

	/**
	 * Builds the fixed-width output line for one record into the buffer.
	 */
	private void conString(HashMap out_rec) {
		// Every one of the seven keys must be present, because toString is called on each value.
		String accid = out_rec.get("accid").toString();
		String cash = out_rec.get("cash").toString();
		String ar_T1 = out_rec.get("ar_T1").toString();
		String ap_T1 = out_rec.get("ap_T1").toString();
		String ar_T2 = out_rec.get("ar_T2").toString();
		String ap_T2 = out_rec.get("ap_T2").toString();
		String EEapp = out_rec.get("EEapp").toString();

		// The account id is fitted to 10 characters and each of the six amounts to 13 by the
		// inherited helpers, in the same order as the appends below.
		accid = chkLength(accid, 10);
		cash = chkLengthRight(cash, 13);
		ar_T1 = chkLengthRight(ar_T1, 13);
		ap_T1 = chkLengthRight(ap_T1, 13);
		ar_T2 = chkLengthRight(ar_T2, 13);
		ap_T2 = chkLengthRight(ap_T2, 13);
		EEapp = chkLengthRight(EEapp, 13);

		// Clearing first means the buffer holds exactly one line, which updateOut writes right
		// after this call.
		this.buffer.setLength(0);
		this.buffer.append(accid);
		this.buffer.append(cash);
		this.buffer.append(ar_T1);
		this.buffer.append(ap_T1);
		this.buffer.append(ar_T2);
		this.buffer.append(ap_T2);
		this.buffer.append(EEapp);
		this.buffer.append("\n");
	}

	/**
	 * Copies the relevant jcdm rows and all mcbl rows into temporary tables.
	 */
	private void create_temp(Connection conn, Connection refconn)
			throws Exception {

		try {

			// Informix puts "into temp ... with no log" after the where clause, while the other
			// branch uses "select ... into table" right after the select list, so the clause is
			// appended in one of two places.
			boolean informix = KN0001.isINFORMIX(conn);

			String temp_jcdm = getTableName(conn, "temp_jcdm");
			String temp_mcbl = getTableName(conn, "temp_mcbl");

			KnSQL sql = new KnSQL(this);

			if (g_caltotappr.equals("0")) {
				sql.clear();
				sql.append(" select * ");
				if (!informix) {
					sql.append("into " + temp_jcdm + " ");
				}
				sql.append("   from jcdm ");
				sql.append(
					"  where (( s_transtype1 = '9' or s_transtype1 = '5') or (s_transtype1 ='6' and s_transtype2 < 'I')) ");
				sql.append("    and s_remainamt > 0 ");
				if (informix) {
					sql.append(" into temp " + temp_jcdm + " with no log");
				}
				sql.executeUpdate(conn);
			} else {
				sql.clear();
				sql.append(" select * ");
				if (!informix) {
					sql.append("into " + temp_jcdm + " ");
				}
				sql.append("   from jcdm ");
				sql.append(
					"  where (( s_transtype1 = '9' or s_transtype1 = '5') or (s_transtype1 ='6' and s_transtype2 < 'I')) ");
				sql.append("    and s_remainamt > 0 ");
				// The second part adds CN rows of H credit type accounts. Union drops rows that
				// both parts return, so no amount is counted twice.
				sql.append("  union ");
				sql.append(" select a.* ");
				sql.append("   from jcdm a, taccstatus b ");
				sql.append("  where b.s_credittype = 'H' ");
				sql.append("    and a.s_account = b.s_account ");
				sql.append("    and b.s_xchgmkt = '1' ");
				sql.append("    and s_cdreftype = 'CN' ");
				sql.append("    and s_remainamt > 0 ");
				if (informix) {
					sql.append(" into temp " + temp_jcdm + " with no log");
				}
				sql.executeUpdate(conn);
			}

			Trace.debug("Finish Create Temp JCDM");

			// mcbl is copied without a filter, in both settings.
			sql.clear();
			sql.append(" select * ");
			if (!informix) {
				sql.append("into " + temp_mcbl + " ");
			}
			sql.append("   from mcbl ");
			if (informix) {
				sql.append(" into temp " + temp_mcbl + " with no log");
			}
			sql.executeUpdate(conn);
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw ex;
		}
	}

	/**
	 * Returns the cash balance minus the margin balance of the account.
	 */
	private BigDecimal find_cashbalance(Connection conn, String account) {
		// Stays zero when the account has no mcbl row.
		BigDecimal netbalance = BigDecimal.ZERO;
		BigDecimal cashbalance = BigDecimal.ZERO;
		BigDecimal margbalance = BigDecimal.ZERO;
		KnSQL sql = new KnSQL(this);
		try {
			String temp_mcbl = getTableName(conn, "temp_mcbl");
			sql.append(" select s_cashbalance,s_margbalance ");
			sql.append("   from " + temp_mcbl + " ");
			sql.append("  where s_account   = ?account ");
			sql.setParameter("account", account);
			ResultSet rs = sql.executeQuery(conn);
			if (rs.next()) {
				cashbalance = rs.getBigDecimal("s_cashbalance");
				margbalance = rs.getBigDecimal("s_margbalance");
				if (cashbalance == null) {
					cashbalance = BigDecimal.ZERO;
				}
				if (margbalance == null) {
					margbalance = BigDecimal.ZERO;
				}
				// For example, a cash balance of 1500.50 and a margin balance of 200 give 1300.50;
				// a null column counts as zero.
				netbalance = cashbalance.subtract(margbalance);
			}
			rs.close();
		} catch (Exception ex) {
			Trace.error(this, ex);
			// Wrapped as unchecked so callers need not declare it; the export stops here.
			throw new RuntimeException(ex);
		}
		return netbalance;
	}

	/**
	 * Sums the remaining amount of the given type for the account, due on
	 * the date (flagdate 1) or on or after it (flagdate above 1).
	 */
	private BigDecimal find_remainamt(Connection conn, String type,
					  String account, Date duedate, int flagdate) {
		BigDecimal remainamt = BigDecimal.ZERO;
		KnSQL sql = new KnSQL(this);
		try {
			String temp_jcdm = getTableName(conn, "temp_jcdm");
			sql.append(" select sum(s_remainamt) sumremainamt ");
			sql.append("   from " + temp_jcdm + " ");
			sql.append("  where s_cdreftype = ?type ");
			sql.append("    and s_account   = ?account ");
			// flagdate 2 takes every row due on or after the date, so the T2 figure covers later
			// due dates as well.
			if (flagdate > 1) {
				sql.append("    and s_duedate >= ?date ");
			} else {
				sql.append("    and s_duedate = ?date ");
			}
			sql.setParameter("type", type);
			sql.setParameter("account", account);
			sql.setParameter("date", duedate);
			ResultSet rs = sql.executeQuery(conn);
			if (rs.next()) {
				// sum over no matching rows gives SQL null, which becomes zero.
				remainamt = rs.getBigDecimal("sumremainamt");
				if (remainamt == null) {
					remainamt = BigDecimal.ZERO;
				}
			}
			rs.close();
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw new RuntimeException(ex);
		}
		return remainamt;
	}

	/**
	 * Truncates the value to two decimal places.
	 */
	private BigDecimal mod_2dec(BigDecimal a_dec20) {
		// Multiplying by ONE_HUNDRED and taking longValue drops every digit past the second decimal
		// toward zero rather than rounding, e.g. 12.3456 becomes 12.34 and -1.239 becomes -1.23.
		// Digits past the fourth decimal (an amount in thousands has five) drop toward zero too.
		BigDecimal my_dec20 = a_dec20.setScale(4, RoundingMode.DOWN);
		my_dec20 = new BigDecimal(my_dec20.multiply(ONE_HUNDRED).longValue()).divide(ONE_HUNDRED).setScale(4);
		// The scale-4 value has zeros in its last two places, so dropping them to scale 2 needs no
		// rounding mode.
		return my_dec20.setScale(2);
	}

	/**
	 * Writes one line per selected account to the export file and returns
	 * the number of lines.
	 */
	protected int updateOut(Connection conn, Connection conn2)
			throws Exception {
		BigDecimal cash;
		BigDecimal remainamt_DN, remainamt_CN;
		BigDecimal ar_T1, ar_T2, ap_T1, ap_T2;
		int i = 0;
		Date indate = getPostdate();
		Writer writer = null;
		ResultSet rs = null;
		try {
			writer = createWriter();
			// Created lazily and reused for every line through conString.
			if (this.buffer == null) {
				this.buffer = new StringBuffer();
			}

			rs = c_SelTCA(conn2);
			while (rs.next()) {
				i++;
				HashMap out_rec = new HashMap();
				String credittype = rs.getString("s_credittype");
				// The written account id comes from AccountLibrary using the row's s_custacct and
				// s_custcode, not from s_account, which keys the balance lookups.
				out_rec.put("accid",
					    alib.getVTAccountInfo(
						    conn,
						    rs.getString("s_custacct"),
						    rs.getString("s_custcode")).getAccount());

				BigDecimal cashbalance =
					this.find_cashbalance(
						conn,
						rs.getString("s_account"));

				// For example, with "0" a balance of 1234567.89 becomes 1234.56789 after dividing
				// by ONE_THOUSAND, then 1234.56 after mod_2dec; with "1" it stays 1234567.89.
				if (g_keepthdval.equals("0")) {
					// H credit type accounts report zero cash and zero AR, but their AP is still
					// computed.
					if (credittype.equals("H")) {
						cash = BigDecimal.ZERO;
					} else {
						cash = mod_2dec(cashbalance.divide(ONE_THOUSAND));
					}
				} else {
					if (credittype.equals("H")) {
						cash = BigDecimal.ZERO;
					} else {
						cash = mod_2dec(cashbalance);
					}
				}
				out_rec.put("cash", bformat.formatDecimal(cash, 2));

				// T1 amounts use the date from getDimTime with offset 1 and only match rows due on
				// exactly that date.
				remainamt_DN = this.find_remainamt(
					conn,
					"DN",
					rs.getString("s_account"),
					dblib.getDimTime(conn2, indate, 1),
					1);
				remainamt_CN = this.find_remainamt(
					conn,
					"CN",
					rs.getString("s_account"),
					dblib.getDimTime(conn2, indate, 1),
					1);

				if (g_keepthdval.equals("0")) {
					if (credittype.equals("H")) {
						ar_T1 = BigDecimal.ZERO;
					} else {
						ar_T1 = mod_2dec(remainamt_DN.divide(ONE_THOUSAND));
					}
					ap_T1 = mod_2dec(remainamt_CN.divide(ONE_THOUSAND));
				} else {
					if (credittype.equals("H")) {
						ar_T1 = BigDecimal.ZERO;
					} else {
						ar_T1 = mod_2dec(remainamt_DN);
					}
					ap_T1 = mod_2dec(remainamt_CN);
				}
				out_rec.put("ar_T1", bformat.formatDecimal(ar_T1, 2));
				out_rec.put("ap_T1", bformat.formatDecimal(ap_T1, 2));

				// T2 amounts use offset 2 and flagdate 2, so they match rows due on or after that
				// date.
				remainamt_DN = this.find_remainamt(
					conn,
					"DN",
					rs.getString("s_account"),
					dblib.getDimTime(conn2, indate, 2),
					2);
				remainamt_CN = this.find_remainamt(
					conn,
					"CN",
					rs.getString("s_account"),
					dblib.getDimTime(conn2, indate, 2),
					2);

				if (g_keepthdval.equals("0")) {
					if (credittype.equals("H")) {
						ar_T2 = BigDecimal.ZERO;
					} else {
						ar_T2 = mod_2dec(remainamt_DN.divide(ONE_THOUSAND));
					}
					ap_T2 = mod_2dec(remainamt_CN.divide(ONE_THOUSAND));
				} else {
					if (credittype.equals("H")) {
						ar_T2 = BigDecimal.ZERO;
					} else {
						ar_T2 = mod_2dec(remainamt_DN);
					}
					ap_T2 = mod_2dec(remainamt_CN);
				}
				out_rec.put("ar_T2", bformat.formatDecimal(ar_T2, 2));
				out_rec.put("ap_T2", bformat.formatDecimal(ap_T2, 2));
				// This column is always written as zero.
				out_rec.put("EEapp",
					    bformat.formatDecimal(BigDecimal.ZERO, 2));
				this.conString(out_rec);

				writer.write(this.buffer.toString());
			}
			// Closed here so the file is complete before the message is logged; the finally block
			// closes it again only if an exception skipped this line.
			writer.close();
			String msg = "Export " + i + " OK.";
			if (i > 0) {
				msg += " Please look in " + this.getExportpath() +
				       this.getExportfile();
			}
			Trace.debug(msg);
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw ex;
		} finally {
			// The statement behind the result set is closed too; close errors are ignored so they
			// cannot hide an earlier exception.
			if (rs != null) {
				try {
					Statement stmt = rs.getStatement();
					rs.close();
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {}
			}
		}
		// Counts the selected accounts, one line each.
		return i;
	}

	@Override
	public String fetchVersion() {
		// Adds this class's revision line to the inherited version text.
		return super.fetchVersion() + SBTC364.class
				+ "=$Revision: 1.1 $\n";
	}

	public String getInformation() {
		return "Export of SBTC364";
	}

	/**
	 * Returns 1 on success whatever the number of lines written; updateOut's count is not passed
	 * on.
	 */
	public int post(Connection conn, Connection refconn, String userid,
			String userbranch)
			throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch
		    + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		int rowinsert = 0;

		// Rebuilt here so account lookups use this run's global settings.
		this.alib = new AccountLibrary(this.getGlobal());

		// With no post date given, PS.KNDATE is used, which also drives the date filters and
		// getDimTime.
		if (this.getPostdate() == null) {
			this.setPostdate(PS.KNDATE);
		}

		try {
			// The settings must be read before create_temp and updateOut, which branch on them.
			this.sbtp364s_prepareTCC2(conn);
			this.create_temp(conn, refconn);

			this.updateOut(conn, refconn);
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw ex;
		}

		this.log("End for Process.");
		this.log("Current Time : [" + BeanUtility.getCurrentTimestamp()
			 + "]");

		rowinsert++;
		return rowinsert;
	}

	/**
	 * Reads the KEEPTHDVAL and CALTOTAPPR settings.
	 */
	public void sbtp364s_prepareTCC2(Connection conn) throws Exception {

		// Any value other than 0 or 1 becomes "0", which updateOut reads as "divide amounts by
		// ONE_THOUSAND"; "1" writes amounts unscaled.
		this.g_keepthdval = this.dblib.getTCC2String(conn,
				"KEEPTHDVAL", "REFERENCE", PS.KNDATE);
		if (!butil.isInset(this.g_keepthdval, "0,1", ",")) {
			this.g_keepthdval = "0";
		}

		this.g_caltotappr = this.dblib.getTCC2String(conn,
				"CALTOTAPPR", "TRADE", PS.KNDATE);
		// Only a missing CALTOTAPPR falls back to "0"; any other non-null value takes the wider
		// selection branches.
		if (this.g_caltotappr == null) {
			this.g_caltotappr = "0";
		}
	}
}
