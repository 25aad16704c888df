/*
 * Holds one account status row of 23 fields: string keys and codes, two BigDecimal credit lines,
 * several dates and a remark. It is filled only through fetchResult and has no parse or toString.
 */
package com.fs.sba.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

/**
<b>TACCSTATUS</b>
<p>account status</p>
*/
public class TACCSTATUS implements Serializable {

	public String account;
	public String product;
	public String xchgmkt;
	public String accounttype;
	public String custcode;
	public String custacct;
	public String acctstatus;
	public String credittype;
	public String cashcreditflag;
	public String creditlineflag;
	public BigDecimal appcreditline;
	public BigDecimal sellcreditline;
	public Date apprdate;
	public Date lineeffective;
	public Date lineexpire;
	public Date lasttradedate;
	public String mktid;
	public String branch;
	public String settleid;
	public Date opendate;
	public Date effdate;
	public Date enddate;
	public String remark;
	/**
	 * Reads each field from the current row by the column named s_ plus the field name. The query
	 * must therefore select all 23 columns, or the getter throws SQLException. Columns that are
	 * SQL NULL give null fields, not zero or empty values.
	 */
	public void fetchResult(ResultSet rs) throws Exception {
		account = rs.getString("s_account");
		product = rs.getString("s_product");
		xchgmkt = rs.getString("s_xchgmkt");
		accounttype = rs.getString("s_accounttype");
		custcode = rs.getString("s_custcode");
		custacct = rs.getString("s_custacct");
		acctstatus = rs.getString("s_acctstatus");
		credittype = rs.getString("s_credittype");
		cashcreditflag = rs.getString("s_cashcreditflag");
		creditlineflag = rs.getString("s_creditlineflag");
		appcreditline = rs.getBigDecimal("s_appcreditline");
		sellcreditline = rs.getBigDecimal("s_sellcreditline");
		apprdate = rs.getDate("s_apprdate");
		lineeffective = rs.getDate("s_lineeffective");
		lineexpire = rs.getDate("s_lineexpire");
		lasttradedate = rs.getDate("s_lasttradedate");
		mktid = rs.getString("s_mktid");
		branch = rs.getString("s_branch");
		settleid = rs.getString("s_settleid");
		opendate = rs.getDate("s_opendate");
		effdate = rs.getDate("s_effdate");
		enddate = rs.getDate("s_enddate");
		remark = rs.getString("s_remark");
	}
}
