/*
 * Plain serializable holder of one row with four string keys and seven BigDecimal amounts, and no
 * behaviour; CBTMGRecord indexes it by s_custacct, s_custcode and s_xchgmkt.
 */
package com.fs.sba.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
	ClosedBalance as TradeMarginGroup
*/
public class CBTMG implements Serializable {
	public String s_custacct;
	public String s_custcode;
	public String s_account;
	public String s_xchgmkt;
	public BigDecimal s_ar_trade;
	public BigDecimal s_ar_redeem;
	public BigDecimal s_ar_int;
	public BigDecimal s_ar_overdue;
	public BigDecimal s_ar_cashmarginbuy;
	public BigDecimal s_ar_other;
	public BigDecimal s_ap_trade;
}
