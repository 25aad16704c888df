/*
 * Holds one account with a summed amount, filled by fetchResult from the s_account and sumamt
 * columns of the current ResultSet row.
 */
package com.fs.sba.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;

public class LOANINT implements Serializable {

	public String s_account;
	public BigDecimal sumamt;

	public void fetchResult(ResultSet rs) throws Exception {
		s_account = rs.getString("s_account");
		sumamt = rs.getBigDecimal("sumamt");
	}
}
