/*
 * Groups the TMGContent entries of one account in a hash map keyed by custacct, custcode and
 * market, joined with hyphens and read through the TMGContent getters. A later entry with the same
 * three values replaces the earlier one, and getTMGContents returns the map's live values view.
 */
package com.fs.sba.struct;

import com.fs.dev.smart.db.TMGContent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
	records of eod tmg list
*/
public class TMGRecord implements Serializable {

	private String account = null;
	private Map<String, TMGContent> tmgmap = new HashMap<String, TMGContent>();

	public TMGRecord(String account) {
		this(account, null);
	}

	public TMGRecord(String account, TMGContent rec) {
		this.account = account;
		addTMGContent(rec);
	}

	/**
	 * Synchronized together with getTMGContent and clear, but getTMGContents does not take this
	 * lock.
	 */
	public synchronized TMGContent addTMGContent(TMGContent rec) {
		// A null part is joined as the text "null", so getTMGContent finds such an entry only when
		// it is passed the same null.
		if ( rec != null ) tmgmap.put(rec.getCustacct() + "-" + rec.getCustcode() + "-" + rec.getXchgmkt(), rec);
		return rec;
	}

	public synchronized void clear() {
		tmgmap.clear();
	}

	public String getAccount() {
		return account;
	}

	public synchronized TMGContent getTMGContent(String _custacct, String _custcode, String _xchgmkt) throws Exception {
		return tmgmap.get(_custacct + "-" + _custcode + "-" + _xchgmkt);
	}

	public Collection<TMGContent> getTMGContents() {
		return tmgmap.values();
	}

}
