/*
 * Holds one account share row with customer keys, an exchange market and a credit line amount.
 * Rows come from a ResultSet through fetchResult, or from toString-style text through parse, and
 * TACC.add collects them under an account; getKeyable returns account.
 */
package com.fs.sba.struct;

import com.fs.dev.post.PostDataAdapter;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
<b>TACCS</b>
<p>table account share</p>
*/
public class TACCS extends PostDataAdapter {
	public String account;
	public String custcode;
	public String custacct;
	public String xchgmkt;
	public BigDecimal appcreditline;

	public void clear() {
		account = null;
		custcode = null;
		custacct = null;
		xchgmkt = null;
		appcreditline = null;
	}

	/**
	 * getBigDecimal gives null when s_appcreditline is SQL NULL, and toString then writes that as
	 * blank.
	 */
	public void fetchResult(ResultSet rs) throws Exception {
		account = rs.getString("s_account");
		custcode = rs.getString("s_custcode");
		custacct = rs.getString("s_custacct");
		xchgmkt = rs.getString("s_xchgmkt");
		appcreditline = rs.getBigDecimal("s_appcreditline");
	}

	public String getKeyable() {
		return account;
	}

	/**
	 * Parses the same comma-separated name=value form as TACC.parse after clearing every field.
	 * Unknown names, and params with no "=" after position 0, are skipped. A non-numeric
	 * appcreditline throws NumberFormatException.
	 */
	public void parse(String text) throws Exception {
		clear();
		if ( text == null ) return;
		int index = 0, idx = 0;
		String param = null, aname = null, avalue = null;
		
		for (;;) {
			index = text.indexOf(",");
			if ( index > 0 ) {
				param = text.substring(0, index);
				text = text.substring(index + 1);
			} else {
				param = text;
			}
			param = param.trim();
			idx = param.indexOf("=");
			if ( idx > 0 ) {
				aname = param.substring(0, idx);
				avalue = param.substring(idx + 1);
				if ( "account".equals(aname) ) {
					account = avalue;
				} else if ( "custcode".equals(aname) ) {
					custcode = avalue;
				} else if ( "custacct".equals(aname) ) {
					custacct = avalue;
				} else if ( "xchgmkt".equals(aname) ) {
					// A blank market stays null, while blank account, custcode and custacct are
					// kept as empty strings.
					if ( avalue.trim().length() > 0 ) xchgmkt = avalue;
				} else if ( "appcreditline".equals(aname) ) {
					// A blank appcreditline, as toString writes for a null value, stays null.
					if ( avalue.trim().length() > 0 ) appcreditline = new BigDecimal(avalue);
				}
			}
			if ( index <= 0 ) break;
		}
	}

	@Override
	public String toString() {
		return "account=" + (account == null ? "" : account) 
			+ ", custcode=" + (custcode == null ? "" : custcode) 
			+ ", custacct=" + (custacct == null ? "" : custacct) 
			+ ", xchgmkt=" + (xchgmkt == null ? "" : xchgmkt) 
			+ ", appcreditline=" + (appcreditline == null ? "" : appcreditline);
	}
}
