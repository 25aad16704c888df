/*
 * Computes monthly credit-balance interest for each account that has HMCBL postings in the month
 * of a given date. initial must run first: it stores the post system values, rebuilds the account
 * library and loads the customer accounts to skip into the shared field G_SKIPCUSTACCT, which the
 * HMCBL query adds to its where clause. mainpost_creditbalance_interest then walks the distinct
 * accounts from that query. It drops accounts whose branch is in the skip-branch setting or which
 * have a close date on or before month end. For each remaining account it generates two reference
 * numbers, calls the p_cbinterest stored procedure and logs the JMI and JPI values it returns.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.JMIContent;
import com.fs.dev.smart.db.JPIContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;

public class SBTP920S1 extends SBAPostUnit {
	private AccountLibrary alib = new AccountLibrary();
	private GenerateRefer	grefer 			= GenerateRefer.getInstance();
	
	/**
	 * Holds the skip list after getFilterQoute; null means no account is excluded. It is set only
	 * by prepareTCC2, so C_SelHMCBL1 applies no account filter until initial has run.
	 */
	private String G_SKIPCUSTACCT = null;
	private String	G_msg					= "";

	public SBTP920S1() {
		this(null);
	}

	public SBTP920S1(GlobalBean global) {
		super("SBTP920S1");
		setGlobalBean(global);
	}

	/**
	 * this will call p_CbInterest stored procedure
	 *
	 * @param _account
	 * @param _xchgmkt
	 * @param _todate
	 * @param _csflag
	 * @param jpi_runno
	 * @param jmi_runno
	 * @return
	 * @throws Exception
	 */
	private CallableStatement C_CBInterest(Connection conn, String _account,
			String _xchgmkt, Date _todate, String _csflag, String jpi_runno,
			String jmi_runno) throws Exception {
		// Parameters 1 to 6 are inputs, 7 to 10 return the JMI reference type, date, number and
		// amount, 11 to 14 return the same for JPI, and 15 is a further decimal output.
		CallableStatement cstmt = conn
				.prepareCall("{ call p_cbinterest(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) }");

		cstmt.setString(1, _account);
		cstmt.setString(2, _xchgmkt);
		cstmt.setDate(3, _todate);
		cstmt.setString(4, _csflag);
		cstmt.setString(5, jpi_runno);
		cstmt.setString(6, jmi_runno);

		cstmt.registerOutParameter(7, Types.CHAR);
		cstmt.registerOutParameter(8, Types.DATE);
		cstmt.registerOutParameter(9, Types.CHAR);
		cstmt.registerOutParameter(10, Types.DECIMAL);

		cstmt.registerOutParameter(11, Types.CHAR);
		cstmt.registerOutParameter(12, Types.DATE);
		cstmt.registerOutParameter(13, Types.CHAR);
		cstmt.registerOutParameter(14, Types.DECIMAL);
		cstmt.registerOutParameter(15, Types.DECIMAL);

		// On failure the statement is closed before the exception is rethrown; on success the
		// caller owns the open statement and must close it after reading the outputs.
		try {
			cstmt.execute();
		} catch (Exception ex) {
			cstmt.close();
			throw ex;
		}
		return cstmt;
	}

	/**
	 * ดึง HMCBL ที่จะเอาไม่คำนวณ interest ออกเมื่อใน 1 period (1st - lastdate
	 * ของเดือน)
	 *
	 * @param conn
	 * @param _firstdate
	 * @param _lastdate
	 * @return
	 * @throws Exception
	 */
	private ResultSet C_SelHMCBL1(Connection conn, Date _firstdate,
			Date _lastdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select distinct s_custacct,s_custcode,s_account,s_xchgmkt ");
		knsql.append("  from hmcbl ");

		// append - where
		knsql.append(" where s_postdate >= ?firstdate ");
		knsql.append("   and s_postdate <= ?lastdate ");
		
		// A null, empty or whitespace-only account property leaves every account in the query.
		if (getAccount() != null && !getAccount().trim().equals("")) {
			knsql.append(" and s_account = ?s_account ");
			knsql.setParameter("s_account", getAccount());
		}

		// The skip list is concatenated into the SQL text rather than bound as a parameter, so it
		// enters the in-list exactly as prepareTCC2 left it.
		if (G_SKIPCUSTACCT != null) {
			knsql
					.append(new StringBuilder(" and s_custacct not in (").append(
							G_SKIPCUSTACCT.trim()).append(") ").toString());
		}

		knsql.setParameter("firstdate", _firstdate);
		knsql.setParameter("lastdate", _lastdate);
		return knsql.executeQuery(conn);
	}

	// เตรียม SKIP ก่อนคำนวณ
	private void prepareTCC2(Connection conn) throws Exception {
		// This setting is read as of PS.KNDATE, whereas the branch skip list in
		// mainpost_creditbalance_interest is read as of the posting date.
		G_SKIPCUSTACCT = dblib.getTCC2String(conn, "SKIPCUSTACCT", "INTEREST",
				PS.KNDATE);
		Trace.info(new StringBuilder("SKIP CUST ACCT ").append(G_SKIPCUSTACCT)
				.toString());
		dumpLog(new StringBuilder("SKIP CUST ACCT ").append(G_SKIPCUSTACCT)
				.toString());

		if (G_SKIPCUSTACCT != null) {
			G_SKIPCUSTACCT = BeanUtility.getFilterQoute(G_SKIPCUSTACCT);
		}
	}

	private boolean sbtp920_unclose_account(Connection conn, Connection refconn, String _account, Date _lastdate)
			throws Exception {
		// Stays false when the query returns no row, so only a returned count of zero gives true.
		boolean result = false;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select count(*) s_count ");
		knsql.append("  from tacc ");
		knsql.append(" where s_account    = ?s_account ");
		knsql.append("   and s_closedate <= ?s_closedate ");

		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_closedate", _lastdate);

		// Runs on refconn; the conn argument is not used here.
		ResultSet rs = knsql.executeQuery(refconn);
		if (rs != null && rs.next()) {
			// An account whose close date is on or before month end gets a count of 1 or more, so
			// it returns false and the caller skips it.
			if (rs.getInt("s_count") > 0) {
				result = false;
			} else {
				result = true;
			}
		}
		rs.close();

		return result;
	}

	@Override
	public String fetchVersion() {
		return new StringBuilder().append(super.fetchVersion()).append(
				SBTP920S1.class).append("=$Revision: FS-20131218-103040 $\n")
				.toString();
	}

	/**
	 * When set, this property limits the HMCBL query to one account.
	 */
	public String getAccount() {
		return getProperty("account");
	}

	/**
	 *
	 * @param conn
	 * @param _ps
	 * @throws Exception
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		// PS has to be assigned before prepareTCC2 runs, because that method reads PS.KNDATE.
		PS = _ps;
		alib = new AccountLibrary(getGlobal());
		
		prepareTCC2(conn);
	}

	/**
	 * คำนวณ interest creditbalance สำหรับ 1 period (1st - lastdate ของเดือน)
	 *
	 * @param conn
	 * @param refconn
	 * @param _pdate
	 * @throws Exception
	 */
	public void mainpost_creditbalance_interest(Connection conn,
			Connection refconn, Date _pdate) throws Exception {
		// Both content objects are reused for every account, so each iteration overwrites the
		// previous account's values before logging them.
		JMIContent Lr_JMI = new JMIContent();
		JPIContent Lr_JPI = new JPIContent();

		// Any day in a month maps to that month's first and last day. Both days bound the HMCBL
		// query, and the last day is also the procedure's to-date and the seed for the reference
		// numbers.
		Date _firstdate = fsutil.getFirstDateOfMonth(_pdate);
		Date _lastdate = fsutil.getLastDateOfMonth(_pdate);
		// Passed unchanged as the csflag input of every procedure call.
		String _csflag = "0";

		dumpLog(new StringBuilder("Run from [").append(_firstdate).append(
				"] to [").append(_lastdate).append("]").toString());

		// A null result turns off branch filtering, and account data is then never loaded.
		String _skipbranch = dblib.getTCC2String(conn, "SKIPBRANCH",
				"INTEREST", _pdate);

		G_msg = new StringBuilder("SKIP BRANCH CODE ").append(_skipbranch)
				.toString();
		dumpLog(G_msg);

		// calling data value
		String _account = null;
		String _xchgmkt = null;
		String _custbranch = null;
		String jpi_runno = null;
		String jmi_runno = null;
		AccountContent acct = null;

		CallableStatement c_bal = null;

		// Select Account balance
		ResultSet rs_hmcbl = C_SelHMCBL1(conn, _firstdate, _lastdate);
		try {
		while (rs_hmcbl.next()) {
			_account = rs_hmcbl.getString("s_account");
			_xchgmkt = rs_hmcbl.getString("s_xchgmkt");

			// Cut เอา Branch ที่ไม่เกี่ยวออก
			if (_skipbranch != null) {
				// The account lookup is only needed to get the branch, so it happens only when a
				// skip-branch list exists.
				acct = alib.getAccountData(refconn, _account, _xchgmkt, _pdate, false);
				_custbranch = acct.getBranch();

				if (butil.isInset(_custbranch, _skipbranch)) {
					G_msg = new StringBuilder("SKIP ").append(_account).append(
							" Branch ").append(_custbranch).toString();
					dumpLog(G_msg);
					continue;
				}
			}

			if (sbtp920_unclose_account(conn,refconn, _account, _lastdate)) {
				dumpLog("TEST Call Store");
				// Two reference numbers are generated per account from the same mask and month-end
				// string: the IP one goes in as jpi_runno and the IN one as jmi_runno.
				jpi_runno = grefer.generateRefNo("#####", "IP", _lastdate
						.toString());
				jmi_runno = grefer.generateRefNo("#####", "IN", _lastdate
						.toString());

				// call store p_CbInterest
				c_bal = C_CBInterest(conn, _account, _xchgmkt, _lastdate,
						_csflag, jpi_runno, jmi_runno);
				// Output values can be read only after execute, so they are copied into the
				// content objects before the statement is closed.
				Lr_JMI.setReftype(c_bal.getString(7));
				Lr_JMI.setRefdate(c_bal.getDate(8));
				Lr_JMI.setRefno(c_bal.getString(9));
				Lr_JMI.setIntamt(c_bal.getBigDecimal(10));

				Lr_JPI.setReftype(c_bal.getString(11));
				Lr_JPI.setRefdate(c_bal.getDate(12));
				Lr_JPI.setRefno(c_bal.getString(13));
				Lr_JPI.setIntamt(c_bal.getBigDecimal(14));
				c_bal.close();

				G_msg = new StringBuilder("Return from store JMI[").append(
						_account).append(" ").append(Lr_JMI.getReftype())
						.append("-").append(Lr_JMI.getRefdate()).append("-")
						.append(Lr_JMI.getRefno()).append("-").append(
								Lr_JMI.getSeqno()).append(" ").append(
								Lr_JMI.getIntamt()).toString();
				dumpLog(G_msg);

				G_msg = new StringBuilder("Return from store JPI[").append(
						_account).append(" ").append(Lr_JPI.getReftype())
						.append("-").append(Lr_JPI.getRefdate()).append("-")
						.append(Lr_JPI.getRefno()).append("-").append(
								Lr_JPI.getSeqno()).append(" ").append(
								Lr_JPI.getIntamt()).toString();
				dumpLog(G_msg);
			}
		} // end while
		} finally {
			// Closes the account cursor even when a lookup or procedure call throws partway
			// through the loop.
			rs_hmcbl.close();
		}
	}

	public void setAccount(String _account) {
		setProperty("account", _account);
	}
}
