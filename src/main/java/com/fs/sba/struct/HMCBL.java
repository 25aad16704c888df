package com.fs.sba.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
	history of margin closed balance list
*/
public class HMCBL implements Serializable {
	public String s_account;
	/**
	 * HMCBLRecord keys its entries by this date's string form.
	 */
	public Date s_postdate;
	public BigDecimal s_margbalance;
	public BigDecimal buyamt;
}
