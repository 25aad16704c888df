/*
 * Groups the CBTMG rows of one account in two hash maps that addCBTMG always fills together. One
 * map is keyed by custacct, custcode and market joined with hyphens; the other is keyed by market
 * alone. Lookups read either map, getCBTMGs exposes the full-key map, and clear empties both.
 */
package com.fs.sba.struct;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
	records of eod closed balance from tltd by trade margin group
*/
public class CBTMGRecord implements Serializable {

	private String account = null;
	private Map<String, CBTMG> cbtmgmap = new HashMap<String, CBTMG>();
	private Map<String, CBTMG> xcbtmgmap = new HashMap<String, CBTMG>();

	public CBTMGRecord(String account) {
		this(account, null);
	}

	public CBTMGRecord(String account, CBTMG rec) {
		this.account = account;
		addCBTMG(rec);
	}

	public CBTMG addCBTMG(CBTMG rec) {
		if ( rec != null ) {
			cbtmgmap.put(rec.s_custacct + "-" + rec.s_custcode + "-" + rec.s_xchgmkt, rec);
			// Only the last row added for a market is kept here, while the full-key map may hold
			// several rows of that market under different customer keys.
			xcbtmgmap.put(rec.s_xchgmkt, rec);
		}
		return rec;
	}

	public void clear() {
		cbtmgmap.clear();
		xcbtmgmap.clear();
	}

	public String getAccount() {
		return account;
	}

	public CBTMG getCBTMG(String _custacct, String _custcode, String _xchgmkt) throws Exception {
		return cbtmgmap.get(_custacct + "-" + _custcode + "-" + _xchgmkt);
	}

	public CBTMG getCBTMGByXchgmkt(String _xchgmkt) throws Exception {
		return xcbtmgmap.get(_xchgmkt);
	}

	public Collection<CBTMG> getCBTMGs() {
		return cbtmgmap.values();
	}

}
