/*
 * Holds one account row with its customer fields, two dates and a list of TACCS shares. It is
 * filled either from a ResultSet row by fetchResult or, through parse, from the comma-separated
 * name=value text that toString writes. getKeyable returns account as the key. add builds the
 * taccs list lazily, and clear and parse leave it untouched.
 */
package com.fs.sba.struct;

import com.fs.dev.post.PostDataAdapter;

import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
<b>TACC</b>
<p>table account</p>
*/
public class TACC extends PostDataAdapter {
	public String account;
	public String custcode;
	public String custtype;
	public String custacct;
	public Date opendate;
	public Date closedate;
	public String frontaccount;
	/**
	 * Stays null until add receives a non-null TACCS, so getTACCS may return null.
	 */
	public List<TACCS> taccs = null;

	public void add(TACCS ta) {
		if ( ta == null ) return;
		if ( taccs == null ) taccs = new ArrayList<TACCS>();
		taccs.add(ta);
	}

	public void clear() {
		account = null;
		custcode = null;
		custtype = null;
		custacct = null;
		opendate = null;
		closedate = null;
		frontaccount = null;
	}

	public void fetchResult(ResultSet rs) throws Exception {
		account = rs.getString("s_account");
		custcode = rs.getString("s_custcode");
		custtype = rs.getString("s_custtype");
		custacct = rs.getString("s_custacct");
		opendate = rs.getDate("s_opendate");
		closedate = rs.getDate("s_closedate");
		frontaccount = rs.getString("s_frontaccount");
		
	}

	public String getKeyable() {
		return account;
	}

	public List<TACCS> getTACCS() {
		return taccs;
	}

	/**
	 * Calls clear first, so any field absent from text ends up null. Each pass takes off one
	 * comma-separated param: for example, "account=A1, custcode=C9" gives "account=A1" and then
	 * "custcode=C9" after trimming. Values cannot contain commas.
	 */
	public void parse(String text) throws Exception {
		clear();
		if ( text == null ) return;
		int index = 0, idx = 0;
		String param = null, aname = null, avalue = null;
		
		for (;;) {
			index = text.indexOf(",");
			// A comma at position 0 does not count as a separator, and the whole rest of text
			// becomes the last param.
			if ( index > 0 ) {
				param = text.substring(0, index);
				text = text.substring(index + 1);
			} else {
				param = text;
			}
			param = param.trim();
			idx = param.indexOf("=");
			// Names must match exactly, so a space before "=" or an unknown name causes the param
			// to be skipped.
			if ( idx > 0 ) {
				aname = param.substring(0, idx);
				avalue = param.substring(idx + 1);
				if ( "account".equals(aname) ) {
					account = avalue;
				} else if ( "custcode".equals(aname) ) {
					custcode = avalue;
				} else if ( "custtype".equals(aname) ) {
					custtype = avalue;
				} else if ( "custacct".equals(aname) ) {
					custacct = avalue;
				} else if ( "opendate".equals(aname) ) {
					// Date.valueOf accepts only yyyy-[m]m-[d]d and otherwise throws
					// IllegalArgumentException. A blank value, which toString writes for null,
					// leaves the date null.
					if ( avalue.trim().length() > 0 ) opendate = Date.valueOf(avalue);
				} else if ( "closedate".equals(aname) ) {
					if ( avalue.trim().length() > 0 ) closedate = Date.valueOf(avalue);
				} else if ( "frontaccount".equals(aname) ) {
					frontaccount = avalue;
				}
			}
			if ( index <= 0 ) break;
		}
	}

	@Override
	public String toString() {
		return "account=" + (account == null ? "" : account) 
			+ ", custcode=" + (custcode == null ? "" : custcode) 
			+ ", custtype=" + (custtype == null ? "" : custtype) 
			+ ", custacct=" + (custacct == null ? "" : custacct) 
			+ ", opendate=" + (opendate == null ? "" : opendate) 
			+ ", closedate=" + (closedate == null ? "" : closedate) 
			+ ", frontaccount=" + (frontaccount == null ? "" : frontaccount);
	}
}
