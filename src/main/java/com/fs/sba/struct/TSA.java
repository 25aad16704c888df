package com.fs.sba.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Holds one s_transferringfee amount for a custacct and custcode pair, which fetchResult copies
 * from the three same-named columns of the current ResultSet row.
 */
public class TSA implements Serializable {
	public String s_custacct;
	public String s_custcode;
	public BigDecimal s_transferringfee;

	public void fetchResult(ResultSet rs) throws Exception {
		s_custacct = rs.getString("s_custacct");
		s_custcode = rs.getString("s_custcode");
		s_transferringfee = rs.getBigDecimal("s_transferringfee");
	}
}
