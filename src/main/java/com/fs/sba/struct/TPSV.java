/*
 * Holds one share value factor row keyed by custacct, custcode, sharecode and s_effdate.
 * fetchResult copies those five columns from the current ResultSet row and leaves nulls where the
 * columns are SQL NULL.
 */
package com.fs.sba.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

/**
	table primary share value
*/
public class TPSV implements Serializable {
	public String s_custacct;
	public String s_custcode;
	public String s_sharecode;
	public Date s_effdate;
	public BigDecimal s_valuefactor;

	public void fetchResult(ResultSet rs) throws Exception {
		s_custacct = rs.getString("s_custacct");
		s_custcode = rs.getString("s_custcode");
		s_sharecode = rs.getString("s_sharecode");
		s_effdate = rs.getDate("s_effdate");
		s_valuefactor = rs.getBigDecimal("s_valuefactor");
	}
}
