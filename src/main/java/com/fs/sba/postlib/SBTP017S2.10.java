package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

public class SBTP017S2 extends SBAPostUnit {

	/** Market Right09 */
	private String G_CALMKTRIGHT09 = null;
	/** Cash WithDraw */
	private String G_CashWithDraw = null;
	/** Loan Interest Check Monthly Last Date 1:Yes 0:No */
	private int G_MonthIntLastDate = 0;
	/** WithDraw BC02 1 : Yes 0 : No */
	private int G_WITHDRAWBC = 0;
	/** Customer Fee End Date Setting */
	private int G_CUSTOFEEDNDATE = 0;
	/** Loan Interest Diff Buy Amount option */
	private int G_LOANINTDIFFBUAMT = 0;
	// --[Compensation Record] ----------
	/** Compensation Date */
	java.sql.Date G_compdate = null; // Compensation Date
	/** Compensation Initial Rate */
	BigDecimal G_compinitrate = null; // Compensation Initial Rate

	//////////////////////////////////////////////////////////////////////
	/**
	 * update tmg's blockloan from accrual amount
	 * 
	 * @param conn
	 * @param _account
	 *            custodian account
	 * @exception Exception
	 */
	public void post_sumloanint(Connection conn, String _account)
			throws Exception {
		BigDecimal sumint = BigDecimal.ZERO;
		ResultSet rs;
		rs = C_SelLOANINT(conn, _account);
		// Without a row, zero is posted to TMG.
		if (rs.next()) {
			sumint = rs.getBigDecimal("sumamt");
		}
		rs.close();
		Ex_UpdTMG(conn, sumint, _account);
	}

	/**
	 * compensation initial rate of the post date, cached per post date
	 * @param conn
	 * @return compensation initial rate
	 * @exception Exception
	 */
	public BigDecimal sbtp017_2_getCompInitRate(Connection conn)
			throws Exception {

		// The result is cached per post date. The fields start null, so the first call always
		// queries. If no TML row is found, zero is cached and returned until the post date
		// changes.
		if (fsutil.eq(G_compdate, getPostdate())) {
			return G_compinitrate;
		} else {
			BigDecimal initrate = BigDecimal.ZERO;
			ResultSet rs;
			rs = C_SelTML(conn, getPostdate());
			if (rs.next()) {
				initrate = rs.getBigDecimal("s_comp_initialrate");
			}
			rs.close();
			G_compdate = getPostdate();
			G_compinitrate = initrate;
			return initrate;
		}
	}

	public void setFromaccount(String _fromaccount) {
		setProperty("fromaccount", _fromaccount);
	}

	@Override
	public void setPostflag(String _postflag) {
		setProperty("postflag", _postflag);
	}

	public void setToaccount(String _toaccount) {
		setProperty("toaccount", _toaccount);
	}

	/**
	 * builds the temporary tables used by the posting steps
	 * 
	 * @param conn
	 * @param refconn
	 * @param _pdate
	 * @exception Exception
	 */
	public void sbtp017_2_optimization(Connection conn, Connection refconn,
			java.sql.Date _pdate) throws Exception {
		java.sql.Date _bdate;
		java.sql.Date lastdate;
		log("#- Program Running in Step Create TEMP");
		_bdate = fsutil.getFirstDateOfMonth(_pdate);
		lastdate = fsutil.getLastDateOfMonth(_pdate);
		Ex_Tmp_cbtmg(conn);
		Ex_tcastemp(conn, refconn);
		Create_mcbl_temp_table(conn, _pdate); // create temp table for mcbl
		// Month-end criteria apply only when the bank date for the month's last day is the post
		// date and G_MonthIntLastDate is 1. If that selection affects no rows, the post date is
		// used instead.
		if (fsutil.eq((Date) butil.getBankDate(lastdate, 0), _pdate)
				&& G_MonthIntLastDate == 1) {
			int result = Ex_mcbl_temp(conn, lastdate); // monthly process last
														// date criteria for mcbl
			if (result == 0)
				Ex_mcbl_temp(conn, _pdate);
		} else {
			log("RCC Date [" + _pdate + "]");
			Ex_mcbl_temp(conn, _pdate); // criteria for mcbl
		}
		// Loan Key 종목의 기준일 Right Case
		Create_mcsd_temp_table(conn); // create temp table for LOAN
		Create_jxd_temp_table(conn);
		Create_jxr_temp_table(conn);
		Create_temp_hmcbl_1_table(conn);
		// Loan Interest Key 종목의 계좌, 종목 By Right Case
		Create_mcsd_temp(conn, _pdate); // LOAN case insert temp table
		Create_tmp_right(conn);
		String tabname = getTableName(conn, "mcsd_temp");
		String right_tabname = getTableName(conn, "tmp_right");
		KnSQL knsql = new KnSQL(this);
		// With "0", every tmp_right row feeds purpose '09' from unit1. Otherwise rows split on
		// s_confirmflag: '0' gives '09' from unit1, and '1' gives both '99' from unit2 and '09'
		// from unit3. A confirmed account and share can therefore get two rows.
		if (G_CALMKTRIGHT09.equals("0")) { // ALL : 모든 09가능분을 계산한다.(기본)
			// ALL 09 가까지 다 데이터 만들기.
			knsql
					.append("insert into "
							+ tabname
							+ " (s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit1), sum(unit1*s_price) ");
			knsql.append("from " + right_tabname + " ");
			knsql
					.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
		} else {
			// 09 가능일자에는 09, 99 가능일 때에는 99 가능분까지만 데이터 만들기
			// 09
			knsql
					.append("insert into "
							+ tabname
							+ " (s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit1), sum(unit1*s_price) ");
			knsql.append("from " + right_tabname + " ");
			knsql.append("where s_confirmflag = '0' ");
			knsql
					.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
			// The same KnSQL is reused, so it is cleared before the next statement is appended.
			knsql.clear();

			// 99
			knsql
					.append("insert into "
							+ tabname
							+ " (s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'99', ");
			knsql.append("sum(unit2),sum(unit2*s_price) ");
			knsql.append("from " + right_tabname + " ");
			knsql.append("where s_confirmflag = '1' ");
			knsql
					.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
			knsql.clear();

			// 99 이후에만
			knsql
					.append("insert into "
							+ tabname
							+ " (s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit3),sum(unit3*s_price) ");
			knsql.append("from " + right_tabname + " ");
			knsql.append("where s_confirmflag = '1' ");
			knsql
					.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
		}
		Create_jxd_temp(conn);
		Create_jxr_temp(conn);
		log("=======================================G_LOANINTDIFFBUAMT========================="
				+ G_LOANINTDIFFBUAMT);
		// Option 3 builds jcbl and hmcbl from the month-to-date range. It takes the tloanopt path
		// only when that table exists. Any other value uses the hmcbl_1 variant.
		if (G_LOANINTDIFFBUAMT == 3) {
			if (dblib.isTableExists(conn, "tloanopt")) // Loan Optimization
			{
				Create_tmp_opt(conn, _pdate);
				Create_temp_jcbl1(conn, _pdate, _bdate);
				Create_temp_jcbl(conn);
			} else {
				Create_temp_jcbl(conn, _bdate, _pdate);
			}
			Create_temp_hmcbl(conn, _bdate, _pdate);
		}
		else {
			Create_temp_hmcbl_1(conn, _bdate, _pdate);
		}
		Create_temp_hmcbl1(conn);
		if (G_CashWithDraw.equals("3")) {
			Create_temptab1idx1(conn, _pdate);
			if (G_WITHDRAWBC == 1) // 인출BC02 옵션
			{
				// Both contents are filled with the same row values. One serves MCSD and one
				// serves MCSD outside, and both are passed to the BC02 search.
				MCSDContent Lr_MCSD = new MCSDContent(); // build content
				// MCSD
				Lr_MCSD.init(getGlobal());
				MCSDContent Lr_MCSDo = new MCSDContent(); // build content
				// MCSD outside
				Lr_MCSDo.init(getGlobal());
				ResultSet rs_mcsd = C_SelMCSD1(conn, _pdate); // select mcsd
				while (rs_mcsd.next()) {
					Lr_MCSD.setIntype(rs_mcsd.getString("s_intype"));
					Lr_MCSD.setIndate(rs_mcsd.getDate("s_indate"));
					Lr_MCSD.setInno(rs_mcsd.getString("s_inno"));
					Lr_MCSD.setCustacct(rs_mcsd.getString("s_custacct"));
					Lr_MCSD.setCustcode(rs_mcsd.getString("s_custcode"));
					Lr_MCSD.setSharecode(rs_mcsd.getString("s_sharecode"));
					// A null or non-numeric s_inunit makes this throw and stops the step.
					Lr_MCSD.setInunit(new BigDecimal(rs_mcsd
							.getString("s_inunit")));
					Lr_MCSDo.setIntype(rs_mcsd.getString("s_intype"));
					Lr_MCSDo.setIndate(rs_mcsd.getDate("s_indate"));
					Lr_MCSDo.setInno(rs_mcsd.getString("s_inno"));
					Lr_MCSDo.setCustacct(rs_mcsd.getString("s_custacct"));
					Lr_MCSDo.setCustcode(rs_mcsd.getString("s_custcode"));
					Lr_MCSDo.setSharecode(rs_mcsd.getString("s_sharecode"));
					Lr_MCSDo.setInunit(new BigDecimal(rs_mcsd
							.getString("s_inunit")));
					sbtp017_2_find_BC02(conn, Lr_MCSD, Lr_MCSDo); // find BC02
				}
				rs_mcsd.close();
			}
			Create_temp_bu02idx1(conn);
		}
		Create_tmp_callforce(conn);
		ex_createtmp(conn);
		java.sql.Date _pdate2 = null;
		Date _bdate2 = null;
		int _totaldate = 0;
		// The fee period ends G_CUSTOFEEDNDATE days before the post date and starts on the first
		// of that month. For example, post date on the 3rd with offset 5 gives an end date in the
		// previous month, counted from that month's 1st. The day count is the bank days plus one.
		if (G_CUSTOFEEDNDATE > 0) {
			_pdate2 = fsutil.minus(_pdate, G_CUSTOFEEDNDATE);
			_bdate2 = fsutil.getFirstDateOfMonth(_pdate2);
			_totaldate = butil.getBankDay(_pdate, _bdate2, false) + 1;
			log("Begin Create TSBO TEMP "
					+ BeanUtility.getCurrentTimestamp());
			Create_tsbo_temp(conn, new java.sql.Date(_bdate2.getTime()),
					_pdate2, _totaldate);
			log("END Create TSBO TEMP " + BeanUtility.getCurrentTimestamp());
		} else {
			log("Begin Create TSBO TEMP "
					+ BeanUtility.getCurrentTimestamp());
			// Without the option, the day count stays 0, and that 0 is also passed to the TSA
			// temp.
			Create_tsbo_temp(conn, _bdate, _pdate, _totaldate);
			log("END Create TSBO TEMP " + BeanUtility.getCurrentTimestamp());
		}
		log("Begin Create TSA TEMP " + BeanUtility.getCurrentTimestamp());
		Create_tsa_temp(conn, _bdate, _pdate, new BigDecimal(_totaldate));
		log("END Create TSATEMP " + BeanUtility.getCurrentTimestamp());
		// Primes the compensation rate cache for this post date.
		sbtp017_2_getCompInitRate(conn);
	}
}
