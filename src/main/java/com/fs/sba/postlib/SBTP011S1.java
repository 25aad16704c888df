/*
 * Posts one trade line (JTRContent) to a customer's stock and, when enabled, generates
 * credit/debit notes for it. initial must run first: it builds the stock and account libraries,
 * sets up the two sub-posting units (SBTP011S2 for stock, SBTP011S4 for notes) and loads four
 * account-type lists from TCC2. For each trade, mainposttrade_customer fills in missing
 * per-customer data through check_change. It then clears some split flags by account type, posts
 * the stock, and runs the note module only when autogencndn is "1" and PS.POSTCS is 1.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.JTRContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.HashMap;

/**
 * Post Trade Stock of Customer
 */
public class SBTP011S1 extends SBAPostUnit {
	
	/**
	 * These default-built libraries are replaced in initial by instances built with the global
	 * bean.
	 */
	private StockLibrary stlib = new StockLibrary();
	private AccountLibrary alib = new AccountLibrary();
	/**
	 * Sub-posting units stay null until initial runs, so mainposttrade_customer cannot be called
	 * before it.
	 */
	private SBTP011S2 sbtp011_2 = null;
	private SBTP011S4 sbtp011_4 = null;
	/**
	 * Lists of account types, read once in initial, for which a split flag is forced to "0"; "-"
	 * when TCC2 has no value.
	 */
	private String G_CHNOTSPLITYESTERDAY = null;
	private String G_CHNOTSPLITSAMEDAY = null;
	private String G_CHNOTSPLITTWODAYBEF = null;
	private String G_CHNOTSPLITTHREEDAYBEF = null;
	/**
	 * Shared message buffer that holds the context or error text last passed to dumpLog.
	 */
	private String G_msg = "";
	/**
	 * Margin rate used for CB margin accounts when no CB rate applies or the lookup returns null.
	 */
	private BigDecimal G_HUNDRED = ONE_HUNDRED;

	/**
	 * Delegates with a null global bean; setGlobalBean must then be called before initial, which
	 * uses getGlobal.
	 */
	public SBTP011S1() {
		this(null);
	}
	public SBTP011S1(GlobalBean global) {
		super("SBTP011S1");
		setGlobalBean(global);
	}
	
	//*** Prepare TCC2 Flag ***
	private void prepareTCC2(Connection conn) throws Exception {
		// Each TCC2 lookup is keyed on the CASHBALANCE group at PS.KNDATE, so PS must already be
		// set.
		G_CHNOTSPLITYESTERDAY = dblib.getTCC2String(conn,"NOTSPLITYESTERDAY","CASHBALANCE",PS.KNDATE);
		// A null or empty value is replaced by "-" so the later isInset checks always get a
		// non-empty list.
		if (G_CHNOTSPLITYESTERDAY == null || fsutil.eq(G_CHNOTSPLITYESTERDAY,""))
			G_CHNOTSPLITYESTERDAY = "-";
		G_CHNOTSPLITSAMEDAY = dblib.getTCC2String(conn,"NOTSPLITSAMEDAY","CASHBALANCE",PS.KNDATE);
		if (G_CHNOTSPLITSAMEDAY == null || fsutil.eq(G_CHNOTSPLITSAMEDAY,""))
			G_CHNOTSPLITSAMEDAY = "-";
		G_CHNOTSPLITTWODAYBEF = dblib.getTCC2String(conn,"NOTSPLITTWODAYBEFORE","CASHBALANCE",PS.KNDATE);
		if (G_CHNOTSPLITTWODAYBEF == null || fsutil.eq(G_CHNOTSPLITTWODAYBEF,""))
			G_CHNOTSPLITTWODAYBEF = "-";
		G_CHNOTSPLITTHREEDAYBEF = dblib.getTCC2String(conn,"NOTSPLITTHREEDAYBEFORE","CASHBALANCE",PS.KNDATE);
		if (G_CHNOTSPLITTHREEDAYBEF == null || fsutil.eq(G_CHNOTSPLITTHREEDAYBEF,""))
			G_CHNOTSPLITTHREEDAYBEF = "-";
	}
	
	//*** CHECK DATA BY KEEP (FIRST TIME) ***
	public HashMap check_change(Connection conn,Connection refconn,JTRContent Keep_JTR,JTRContent Lr_JTR,
		String cust_share_net,String cust_net_acct,String shortsell_flag,String sameday_flag,
		String sellbefore_flag,String sell2before_flag,String sell3before_flag,String autogencndn,
		String acct_share_match,String refer_inflag,BigDecimal margin_rate,BigDecimal smargin_rate,
		String vat_flag,BigDecimal set_marginrate, Date _pdate,
		String Gr_CBMargRateFlag) throws Exception {

		Trace.info("****** Check Change ******");

		// G_msg first gets the trade's reference as context, for example "When Posting Trade refer
		// [BU-20240105-123]" for a BU reference.
		G_msg = "When Posting Trade refer ["+Lr_JTR.getReftype()+"-"
			+bformat.formatDate(Lr_JTR.getRefdate(),"yyyyMMdd")+"-"
			+Lr_JTR.getRefno()+"]";
		// The in-flag is looked up again only when the reference type differs from the kept one.
		// This method updates only the reftype of Keep_JTR.
		if (Keep_JTR.getReftype() == null || !fsutil.eq(Keep_JTR.getReftype(),Lr_JTR.getReftype())) {
			refer_inflag = stlib.getInFlag(conn,"C",Lr_JTR.getReftype(),
				Lr_JTR.getPurpose(),"9");
			Keep_JTR.setReftype(Lr_JTR.getReftype());
		}

		alib.setSbaConnection(conn);
		// Account data is loaded on every call, so each flag branch below reads the current
		// account.
		AccountContent adata = alib.getAccountData(conn,Lr_JTR.getAccount(),Lr_JTR.getXchgmkt(),_pdate,true);

		CustomerLibrary custlib = new CustomerLibrary(getGlobal(),Lr_JTR.getCustcode());

		// A new customer reloads every flag. For the same customer, only the margin rate (on a
		// share change) or the account flags (on an account change) are reloaded. vat_flag and
		// autogencndn keep their incoming values.
		if (Keep_JTR.getCustcode() == null || !fsutil.eq(Keep_JTR.getCustcode(),Lr_JTR.getCustcode())) {
			//Check VAT flag of the customer
			vat_flag = custlib.getCustomerFlagString(conn,"EQUITYTRADE","VATFLAG",null);
			if (vat_flag == null) {
				G_msg = "Not Found Vat flag of Customer No. ["+Lr_JTR.getAccount()+"]";
				dumpLog(G_msg);
				abort();
			}

			cust_share_net = adata.getSharenetflag();
			if (cust_share_net == null) {
				G_msg = "Not Found Share Net Flag of Customer No. ["+Lr_JTR.getAccount()+"]";
				dumpLog(G_msg);
				abort();
			}
			cust_net_acct = adata.getAcctnetflag();
			if (cust_net_acct == null) {
				G_msg = "Not Found Acc Net Flag Customer No. ["+Lr_JTR.getAccount()+"]";
				dumpLog(G_msg);
				abort();
			}
			shortsell_flag = adata.getShortsell();
			sameday_flag = adata.getSameday();
			sellbefore_flag = adata.getYesterday();
			sell2before_flag = adata.getTwodaybef();
			sell3before_flag = adata.getThreedaybef();
			// The missing flags are joined into one message. If only shortsell and yesterday are
			// null, the text is "Not Found Shortsell Yesterday of [acct]".
			if (shortsell_flag == null || sameday_flag == null || sellbefore_flag == null ||
				sell2before_flag == null || sell3before_flag == null) {
				G_msg = "Not Found";
				if (shortsell_flag == null)
					G_msg = G_msg.trim() + " Shortsell";
				if (sameday_flag == null)
					G_msg = G_msg.trim() + " Sameday";
				if (sellbefore_flag == null)
					G_msg = G_msg.trim() + " Yesterday";
				if (sell2before_flag == null)
					G_msg = G_msg.trim() + " Twodaybef";
				if (sell3before_flag == null)
					G_msg = G_msg.trim() + " Threedaybef";
				G_msg = G_msg.trim()+" of ["+Lr_JTR.getAccount()+"]";
				dumpLog(G_msg);
				abort();
			}

			custlib = new CustomerLibrary(getGlobal(),Lr_JTR.getCustcode());
			autogencndn = custlib.getCustomerFlagString(conn,"EQUITYTRADE","AUTOGENCNDN",null);
			if (autogencndn == null) {
				G_msg = "Not Found Autogencndn of Customer No. ["+Lr_JTR.getAccount()+"]";
				dumpLog(G_msg);
				abort();
			}

			acct_share_match = adata.getSharematchflag();
			if (acct_share_match == null) {
				G_msg = "Not Found Share Match of Account ["+Lr_JTR.getAccount()+"]";
				dumpLog(G_msg);
				abort();
			}

			// Non-CB accounts use findMarginRate with the SET base rate as an input. CB margin
			// accounts use findCBMarginRate only for BU references and fall back to G_HUNDRED
			// otherwise.
			if (!fsutil.eq(Lr_JTR.getCustacct(),PS.CBMARGIN_ACCTYPE))
				margin_rate = stlib.findMarginRate(conn,Lr_JTR.getCustacct(),Lr_JTR.getCustcode(),
					Lr_JTR.getSharecode(),set_marginrate, _pdate,"1");
			else {
				// Find Margin Rate
				if (fsutil.eq(Lr_JTR.getReftype(),"BU")) {
					// Mode "1" gives the buy margin rate; a null result becomes G_HUNDRED, so the
					// CB path never leaves margin_rate null.
					margin_rate = stlib.findCBMarginRate(conn,Lr_JTR.getCustacct(),Lr_JTR.getCustcode(),
						Lr_JTR.getSharecode(),null,_pdate,"1",Gr_CBMargRateFlag);
					if (margin_rate == null)
						margin_rate = G_HUNDRED;
				} else
					margin_rate = G_HUNDRED;
				// The short margin rate comes from mode "4" and is only set on the CB path;
				// otherwise the incoming smargin_rate is kept.
				smargin_rate = stlib.findCBMarginRate(conn,Lr_JTR.getCustacct(),Lr_JTR.getCustcode(),
					Lr_JTR.getSharecode(),null,_pdate,"4",Gr_CBMargRateFlag);
			}
			// Because of the CB fallback, this check can only fire after findMarginRate returns
			// null.
			if (margin_rate == null) {
				G_msg = "Not Found Margin Rate of Account No. ["+Lr_JTR.getAccount()+"] "+
					"Share Code ["+Lr_JTR.getSharecode()+"] in TSM or TCMR.";
				dumpLog(G_msg);
				abort();
			}
		} else {
			// Same customer, share code changed: find the margin rate again
			if (Keep_JTR.getSharecode() == null || !fsutil.eq(Keep_JTR.getSharecode(),Lr_JTR.getSharecode())) {
				// Same margin rule as for a new customer, re-run only because the share code
				// changed.
				if (!fsutil.eq(Lr_JTR.getCustacct(),PS.CBMARGIN_ACCTYPE))
					margin_rate = stlib.findMarginRate(conn,Lr_JTR.getCustacct(),Lr_JTR.getCustcode(),
						Lr_JTR.getSharecode(),set_marginrate, _pdate,"1");
				else {
					// Find Margin Rate
					if (fsutil.eq(Lr_JTR.getReftype(),"BU")) {
						margin_rate = stlib.findCBMarginRate(conn,Lr_JTR.getCustacct(),Lr_JTR.getCustcode(),
							Lr_JTR.getSharecode(),null,_pdate,"1",Gr_CBMargRateFlag);
						if (margin_rate == null)
							margin_rate = G_HUNDRED;
					} else
						margin_rate = G_HUNDRED;
					smargin_rate = stlib.findCBMarginRate(conn,Lr_JTR.getCustacct(),Lr_JTR.getCustcode(),
						Lr_JTR.getSharecode(),null,_pdate,"4",Gr_CBMargRateFlag);
				}
				if (margin_rate == null) {
					G_msg = "Not Found Margin Rate of Account No. ["+Lr_JTR.getAccount()+"] "+
						"Share Code ["+Lr_JTR.getSharecode()+"] in TSM or TCMR.";
					dumpLog(G_msg);
					abort();
				}
			}
			// An account change for the same customer reloads the account flags. If both share
			// code and account changed, the margin rate is computed twice with the same inputs.
			if (Keep_JTR.getCustacct() == null || !fsutil.eq(Keep_JTR.getCustacct(),Lr_JTR.getCustacct())) {
				acct_share_match = adata.getSharematchflag();
				if (acct_share_match == null) {
					G_msg = "Not Found Share Match of Account ["+Lr_JTR.getAccount()+"]";
					dumpLog(G_msg);
					abort();
				}

				cust_share_net = adata.getSharenetflag();
				if (cust_share_net == null) {
					G_msg = "Not Found Share Net Flag of Customer No. ["+Lr_JTR.getAccount()+"]";
					dumpLog(G_msg);
					abort();
				}

				cust_net_acct = adata.getAcctnetflag();
				if (cust_net_acct == null) {
					G_msg = "Not Found Acc Net Flag Customer No. ["+Lr_JTR.getAccount()+"]";
					dumpLog(G_msg);
					abort();
				}

				shortsell_flag = adata.getShortsell();
				sameday_flag = adata.getSameday();
				sellbefore_flag = adata.getYesterday();
				sell2before_flag = adata.getTwodaybef();
				sell3before_flag = adata.getThreedaybef();

				// Unlike the new-customer branch, the short-sell and day flags are not checked for
				// null here.
				if (!fsutil.eq(Lr_JTR.getCustacct(),PS.CBMARGIN_ACCTYPE))
					margin_rate = stlib.findMarginRate(conn,Lr_JTR.getCustacct(),Lr_JTR.getCustcode(),
						Lr_JTR.getSharecode(),set_marginrate, _pdate,"1");
				else {
					// Find Margin Rate
					if (fsutil.eq(Lr_JTR.getReftype(),"BU")) {
						margin_rate = stlib.findCBMarginRate(conn,Lr_JTR.getCustacct(),Lr_JTR.getCustcode(),
							Lr_JTR.getSharecode(),null,_pdate,"1",Gr_CBMargRateFlag);
						if (margin_rate == null)
							margin_rate = G_HUNDRED;
					} else
						margin_rate = G_HUNDRED;
					smargin_rate = stlib.findCBMarginRate(conn,Lr_JTR.getCustacct(),Lr_JTR.getCustcode(),
						Lr_JTR.getSharecode(),null,_pdate,"4",Gr_CBMargRateFlag);
				}
				if (margin_rate == null) {
					G_msg = "Not Found Margin Rate of Account No. ["+Lr_JTR.getAccount()+"] "+
						"Share Code ["+Lr_JTR.getSharecode()+"] in TSM or TCMR.";
					dumpLog(G_msg);
					abort();
				}
			}
		}

		// Java parameters are copies, so the reassigned values reach the caller only through this
		// map, keyed by parameter name.
		HashMap _hash = new HashMap();
		_hash.put("cust_share_net",cust_share_net);
		_hash.put("cust_net_acct",cust_net_acct);
		_hash.put("shortsell_flag",shortsell_flag);
		_hash.put("sameday_flag",sameday_flag);
		_hash.put("sellbefore_flag",sellbefore_flag);
		_hash.put("sell2before_flag",sell2before_flag);
		_hash.put("sell3before_flag",sell3before_flag);
		_hash.put("autogencndn",autogencndn);
		_hash.put("acct_share_match",acct_share_match);
		_hash.put("refer_inflag",refer_inflag);
		_hash.put("margin_rate",margin_rate);
		_hash.put("smargin_rate",smargin_rate);
		_hash.put("vat_flag",vat_flag);

		return _hash;
	}
	
	@Override
	public String fetchVersion() {
		// The version text is the superclass's version followed by this class and its revision
		// tag.
		StringBuilder sb = new StringBuilder(String.valueOf(super.fetchVersion()));
		sb.append(SBTP011S1.class)
			.append("=$Revision: FS-20131218-103040 $\n");
		return sb.toString();
	}
	
	/** Initialize libraries and sub-modules */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		// PS must be set before the sub-modules' initial calls and before prepareTCC2, which reads
		// PS.KNDATE.
		PS = _ps;

		stlib = new StockLibrary(getGlobal());
		alib = new AccountLibrary(getGlobal());

		// Customer stock module
		sbtp011_2 = new SBTP011S2(getGlobal());
		// Each sub-module gets this unit through obtain and copies its program name, post flag,
		// user and branch. It is then initialized with the same connection and system values.
		sbtp011_2.obtain(this);
		sbtp011_2.setProgname(getProgname());
		sbtp011_2.setPostflag(getPostflag());
		sbtp011_2.setUserid(getUserid());
		sbtp011_2.setUserbranch(getUserbranch());
		sbtp011_2.initial(conn,_ps);

		// Cndn Module
		sbtp011_4 = new SBTP011S4(getGlobal());
		sbtp011_4.obtain(this);
		sbtp011_4.setProgname(getProgname());
		sbtp011_4.setPostflag(getPostflag());
		sbtp011_4.setUserid(getUserid());
		sbtp011_4.setUserbranch(getUserbranch());
		sbtp011_4.initial(conn,_ps);

		// The TCC2 lists are loaded last, after both sub-modules are ready.
		prepareTCC2(conn);
	}

	//*** PROCEDURE POST TRADE STOCK OF CUSTOMER ***
	public void mainposttrade_customer(Connection conn,Connection refconn,
		JTRContent Keep_JTR,JTRContent Lr_JTR,JTRContent Lr_JTR43,
		String cust_share_net,String cust_net_acct,String shortsell_flag,String sameday_flag,
		String sellbefore_flag,String sell2before_flag,String sell3before_flag,String autogencndn,
		String acct_share_match,String refer_inflag,BigDecimal margin_rate,BigDecimal smargin_rate,
		String vat_flag,BigDecimal set_marginrate, Date _pdate,
		String Gr_CBMargRateFlag) throws Exception {

		Trace.info("****** Post Trade Customer ******");

		// When no SET base margin rate is passed in, it is looked up under share code "000SET".
		// The value stays local, so the caller's variable is unchanged.
		if (set_marginrate == null) {
			set_marginrate = stlib.getSharemarginRate(conn,"000SET", _pdate);
			if (set_marginrate == null) {
				G_msg = "Not Found Base Margin Rate of Set Share Code in TSM.";
				dumpLog(G_msg);
				abort();
			}
		}
		// A null cust_share_net marks the per-customer data as not yet loaded, so check_change
		// runs and all thirteen values are taken from its map.
		if (cust_share_net == null) {
			// Check Data in Custcode, Customer is changed or not
			HashMap chk_hash = check_change(conn,refconn,Keep_JTR,Lr_JTR,
				cust_share_net,cust_net_acct,shortsell_flag,sameday_flag,
				sellbefore_flag,sell2before_flag,sell3before_flag,autogencndn,
				acct_share_match,refer_inflag,margin_rate,smargin_rate,
				vat_flag,set_marginrate, _pdate,
				Gr_CBMargRateFlag);

			// The cast types match what check_change stores: String for flags and BigDecimal for
			// the two margin rates.
			cust_share_net = (String)chk_hash.get("cust_share_net");
			cust_net_acct = (String)chk_hash.get("cust_net_acct");
			shortsell_flag = (String)chk_hash.get("shortsell_flag");
			sameday_flag = (String)chk_hash.get("sameday_flag");
			sellbefore_flag = (String)chk_hash.get("sellbefore_flag");
			sell2before_flag = (String)chk_hash.get("sell2before_flag");
			sell3before_flag = (String)chk_hash.get("sell3before_flag");
			autogencndn = (String)chk_hash.get("autogencndn");
			acct_share_match = (String)chk_hash.get("acct_share_match");
			refer_inflag = (String)chk_hash.get("refer_inflag");
			margin_rate = (BigDecimal)chk_hash.get("margin_rate");
			smargin_rate = (BigDecimal)chk_hash.get("smargin_rate");
			vat_flag = (String)chk_hash.get("vat_flag");
		}

		// Turn off split flags for account types listed in TCC2
		if (butil.isInset(Lr_JTR.getCustacct(),G_CHNOTSPLITYESTERDAY))
			sellbefore_flag = "0";
		// Like the yesterday check above, each split flag is set to "0" when the account type is
		// in its TCC2 list. This happens after check_change, so fresh flags are overridden too.
		// Only the note module receives these flags; the stock module does not.
		if (butil.isInset(Lr_JTR.getCustacct(),G_CHNOTSPLITSAMEDAY))
			sameday_flag = "0";
		if (butil.isInset(Lr_JTR.getCustacct(),G_CHNOTSPLITTWODAYBEF))
			sell2before_flag = "0";
		if (butil.isInset(Lr_JTR.getCustacct(),G_CHNOTSPLITTHREEDAYBEF))
			sell3before_flag = "0";

		//Post trade to customer stock
		sbtp011_2.mainpostcuststock(conn,refconn,Lr_JTR,Lr_JTR43,
			cust_share_net,acct_share_match,refer_inflag,
			margin_rate,smargin_rate,
			vat_flag,_pdate);

		// AUTOGENCNDN
		if (fsutil.eq(autogencndn,"1") && PS.POSTCS == 1) {
			// Cndn Module
			sbtp011_4.mainpostcustcndn(conn,refconn,Lr_JTR,refer_inflag,cust_net_acct,shortsell_flag,
				sameday_flag,sellbefore_flag,sell2before_flag,sell3before_flag);
		}
	}
}
