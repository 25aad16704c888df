package com.fs.sba.struct;

import java.io.Serializable;
import java.sql.Date;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
	margin closed balance list of single customer's account 
*/
public class HMCBLRecord implements Serializable {

	private String account = null;
	private Map<String, HMCBL> hmcblmap = new TreeMap<String, HMCBL>();

	public HMCBLRecord(String account) {
		this(account, null);
	}

	public HMCBLRecord(String account, HMCBL rec) {
		this.account = account;
		addHMCBL(rec);
	}

	public HMCBL addHMCBL(HMCBL rec) {
		// The key is the date's yyyy-mm-dd string, so only one record per date survives and the
		// records are kept in date order. A null date is stored under "null", after every date.
		if ( rec != null ) hmcblmap.put(rec.s_postdate + "", rec);
		return rec;
	}

	public void clear() {
		hmcblmap.clear();
	}

	public String getAccount() {
		return account;
	}

	public HMCBL getHMCBL(Date _postdate) throws Exception {
		// This uses the same string form as addHMCBL, so a null date finds the record stored with
		// a null postdate.
		return hmcblmap.get(_postdate + "");
	}

	public Collection<HMCBL> getHMCBLs() {
		return hmcblmap.values();
	}

}
