/*
 * Posts general-ledger entries for one transaction record (HEWTContent) according to rule rows
 * from the tglc table. A caller invokes chk_command_hewt or chk_command_hewt2 with a master table
 * name. The method reads the matching tglc rows and routes each row by its command string to one
 * of five post methods. Each post method handles only "EW" records: it works out an amount, runs
 * the row's filter checks, then passes the amount to SBRP599S1's update_MGL and insert_MGLD. Call
 * initial before posting, because it rebuilds both helpers with the global bean, the connection
 * and the post system values.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.HEWTContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBRP571S1 extends SBAPostUnit {

	/**
	 * Used only by sbrp571_chk_filter to look up the customer's settle id; initial replaces this
	 * unconfigured instance with one built from the global bean.
	 */
	private KN0001 kn0001 = new KN0001();

	/**
	 * Supplies the team-id check and both posting calls; initial replaces it with an instance that
	 * shares this unit's program name, user, branch and post date.
	 */
	private SBRP599S1 sbrp599 = new SBRP599S1();

	public SBRP571S1() {
		// Passes a null global bean, so the helpers built later in initial get whatever getGlobal
		// returns at that time.
		this(null);
	}

	public SBRP571S1(GlobalBean global) {
		// Registers this unit under the name "SBRP571S1" with SBAPostUnit before the global bean
		// is attached.
		super("SBRP571S1");
		setGlobalBean(global);
	}

	/**
	 * Returns every tglc rule row for the master table whose s_custbranch equals the transaction
	 * branch or is 'X'. The SQL tests for equality, so for branch "01" a row holding "01" or "X"
	 * is returned and any other text is not. The caller owns the result set and closes it.
	 */
	private ResultSet C_SelTGLC1(Connection conn, String masterbl, String custbranch)
	                                                                                 throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select * from");
		sql.append(" tglc");
		sql.append(" where s_mastertbl = ?masterbl");
		sql.append(" and (s_custbranch = ?custbranch or s_custbranch = 'X')");

		// Values are bound as named parameters by KnSQL rather than pasted into the SQL text.
		sql.setParameter("masterbl", masterbl);
		sql.setParameter("custbranch", custbranch);

		return sql.executeQuery(conn);
	}


	/**
	 * Posts the transaction's stored amount (getAmt) for an EWAMT or EWAMT3 rule row.
	 */
	private void post_EWAMT(Connection conn, Date _pdate, String _subledger, String _custtype,
	                        TGLCContent Lr_TGLC, HEWTContent Lr_HEWT) throws Exception {
		Trace.debug("post_EWAMT.....");

		String _loccode = "";

		// Records whose reftype is not "EW" are skipped without a message, before the filter runs
		// its settle-id lookup.
		if ("EW".equals(Lr_HEWT.getReftype())) {
			// The location code is "000" followed by the broker number, so broker "12" gives
			// "00012".
			_loccode = "000" + Lr_HEWT.getBrokerno();

			if (sbrp571_chk_filter(conn, Lr_TGLC, Lr_HEWT, _subledger, _custtype) == true) {

				// The same amount goes first to update_MGL and then to insert_MGLD. The refdate is
				// passed to insert_MGLD twice, and the "0" and "1" flags are forwarded as given.
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_HEWT.getAmt(), "0",
				                   Lr_HEWT.getRefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_HEWT.getAmt(), "0", Lr_HEWT
				                                                                          .getRefdate(),
				                    Lr_HEWT.getReftype(), Lr_HEWT.getRefdate(),
				                    Lr_HEWT.getRefno(), Lr_HEWT.getTrxbranch(), _custtype,
				                    Lr_HEWT.getCustacct(), Lr_HEWT.getCustcode(),
				                    Lr_HEWT.getTrxmktid(), Lr_HEWT.getTrxteamid(),
				                    _subledger, "1", _loccode, "", "", Lr_HEWT.getSharecode(),
				                    Lr_HEWT.getPurpose(), Lr_HEWT.getXchgmkt());
			}
		}
	}

	/**
	 * Posts unit times price rather than the stored amount. For example, 1000 units at 2.50 post
	 * 2500.00.
	 */
	private void post_EWAMTXCOM(Connection conn, Date _pdate, String _subledger, String _custtype,
	                            TGLCContent Lr_TGLC, HEWTContent Lr_HEWT) throws Exception {
		Trace.debug("post_EWAMTXCOM.....");

		String _loccode = "";

		if ("EW".equals(Lr_HEWT.getReftype())) {
			_loccode = "000" + Lr_HEWT.getBrokerno();

			if (sbrp571_chk_filter(conn, Lr_TGLC, Lr_HEWT, _subledger, _custtype) == true) {

				// The product is computed separately for each of the two calls, and both calls
				// receive the same value.
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(
				                                                          Lr_HEWT.getUnit(),
				                                                          Lr_HEWT.getPrice()), "0",
				                   Lr_HEWT.getRefdate());
				sbrp599
				       .insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(
				                                                           Lr_HEWT.getUnit(),
				                                                           Lr_HEWT.getPrice()), "0",
				                    Lr_HEWT.getRefdate(), Lr_HEWT.getReftype(),
				                    Lr_HEWT.getRefdate(), Lr_HEWT.getRefno(),
				                    Lr_HEWT.getTrxbranch(), _custtype, Lr_HEWT.getCustacct(),
				                    Lr_HEWT.getCustcode(), Lr_HEWT.getTrxmktid(),
				                    Lr_HEWT.getTrxteamid(), _subledger, "1", _loccode, "", "",
				                    Lr_HEWT.getSharecode(), Lr_HEWT.getPurpose(),
				                    Lr_HEWT.getXchgmkt());
			}
		}
	}

	/**
	 * Posts only the commission (getCommsub) for an EWCOM or EWCOM3 rule row.
	 */
	private void post_EWCOM(Connection conn, Date _pdate, String _subledger, String _custtype,
	                        TGLCContent Lr_TGLC, HEWTContent Lr_HEWT) throws Exception {
		Trace.debug("post_EWCOM.....");

		String _loccode = "";
		BigDecimal _amt = BigDecimal.ZERO;

		if ("EW".equals(Lr_HEWT.getReftype())) {
			_loccode = "000" + Lr_HEWT.getBrokerno();

			if (sbrp571_chk_filter(conn, Lr_TGLC, Lr_HEWT, _subledger, _custtype) == true) {

				_amt = Lr_HEWT.getCommsub();

				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_HEWT.getRefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", Lr_HEWT.getRefdate(), Lr_HEWT
				                                                                                     .getReftype(),
				                    Lr_HEWT.getRefdate(), Lr_HEWT.getRefno(),
				                    Lr_HEWT.getTrxbranch(), _custtype, Lr_HEWT.getCustacct(),
				                    Lr_HEWT.getCustcode(), Lr_HEWT.getTrxmktid(),
				                    Lr_HEWT.getTrxteamid(), _subledger, "1", _loccode, "", "",
				                    Lr_HEWT.getSharecode(), Lr_HEWT.getPurpose(),
				                    Lr_HEWT.getXchgmkt());
			}
		}
	}

	/**
	 * Posts commission plus VAT, so a commsub of 100.00 and a vatsub of 7.00 post 107.00.
	 */
	private void post_EWCOMVAT(Connection conn, Date _pdate, String _subledger, String _custtype,
	                           TGLCContent Lr_TGLC, HEWTContent Lr_HEWT) throws Exception {
		Trace.debug("post_EWCOMVAT.....");

		String _loccode = "";
		BigDecimal _amt = BigDecimal.ZERO;

		if ("EW".equals(Lr_HEWT.getReftype())) {
			_loccode = "000" + Lr_HEWT.getBrokerno();

			if (sbrp571_chk_filter(conn, Lr_TGLC, Lr_HEWT, _subledger, _custtype) == true) {

				_amt = fsutil.add(Lr_HEWT.getCommsub(), Lr_HEWT.getVatsub());

				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_HEWT.getRefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", Lr_HEWT.getRefdate(), Lr_HEWT
				                                                                                     .getReftype(),
				                    Lr_HEWT.getRefdate(), Lr_HEWT.getRefno(),
				                    Lr_HEWT.getTrxbranch(), _custtype, Lr_HEWT.getCustacct(),
				                    Lr_HEWT.getCustcode(), Lr_HEWT.getTrxmktid(),
				                    Lr_HEWT.getTrxteamid(), _subledger, "1", _loccode, "", "",
				                    Lr_HEWT.getSharecode(), Lr_HEWT.getPurpose(),
				                    Lr_HEWT.getXchgmkt());
			}
		}
	}

	/**
	 * Posts only the VAT (getVatsub) for an EWVAT or EWVAT3 rule row.
	 */
	private void post_EWVAT(Connection conn, Date _pdate, String _subledger, String _custtype,
	                        TGLCContent Lr_TGLC, HEWTContent Lr_HEWT) throws Exception {
		Trace.debug("post_EWVAT.....");

		String _loccode = "";
		BigDecimal _amt = BigDecimal.ZERO;

		if ("EW".equals(Lr_HEWT.getReftype())) {
			_loccode = "000" + Lr_HEWT.getBrokerno();

			if (sbrp571_chk_filter(conn, Lr_TGLC, Lr_HEWT, _subledger, _custtype) == true) {

				_amt = Lr_HEWT.getVatsub();

				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_HEWT.getRefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", Lr_HEWT.getRefdate(), Lr_HEWT
				                                                                                     .getReftype(),
				                    Lr_HEWT.getRefdate(), Lr_HEWT.getRefno(),
				                    Lr_HEWT.getTrxbranch(), _custtype, Lr_HEWT.getCustacct(),
				                    Lr_HEWT.getCustcode(), Lr_HEWT.getTrxmktid(),
				                    Lr_HEWT.getTrxteamid(), _subledger, "1", _loccode, "", "",
				                    Lr_HEWT.getSharecode(), Lr_HEWT.getPurpose(),
				                    Lr_HEWT.getXchgmkt());
			}
		}
	}

	// Each TGLC criterion must match the transaction, or be "X" to match anything.
	private boolean sbrp571_chk_filter(Connection conn, TGLCContent Lr_TGLC,
	                                   HEWTContent Lr_HEWT, String _subledger,
	                                   String _custtype) throws Exception {
		boolean result = false;
		String tmp_custacct = Lr_HEWT.getCustacct();
		String tmp_custcode = Lr_HEWT.getCustcode();
		String _settleid = "";

		// Looks up the settle id for the customer code as of the transaction's refdate. This runs
		// once for every rule row checked, even when an earlier criterion would already fail.
		_settleid = kn0001.kn_cust_settleid(conn, Lr_HEWT.getCustcode(), Lr_HEWT.getRefdate());

		// Each field on the rule row may hold a set of values that isInset tests against. The team
		// id is the one exception: it goes through sbrp599.chk_teamid instead. The first failing
		// criterion ends the test early, so a row with custtype "X" and mktid "A1" rejects a
		// transaction whose market id is "B2".
		if (!(butil.isInset(Lr_HEWT.getTrxbranch(), Lr_TGLC.getCustbranch()) || "X".equals(Lr_TGLC
		                                                                                          .getCustbranch()))
		        || !(butil.isInset(_custtype, Lr_TGLC.getCusttype()) || "X".equals(Lr_TGLC
		                                                                                  .getCusttype()))
		        || !(butil.isInset(tmp_custacct, Lr_TGLC.getCustacct()) || "X".equals(Lr_TGLC
		                                                                                     .getCustacct()))
		        || !(butil.isInset(tmp_custcode, Lr_TGLC.getCustcode()) || "X".equals(Lr_TGLC
		                                                                                     .getCustcode()))
		        || !(butil.isInset(Lr_HEWT.getTrxmktid(), Lr_TGLC.getMktid()) || "X".equals(Lr_TGLC
		                                                                                           .getMktid()))
		        || !(butil.isInset(_settleid, Lr_TGLC.getSettleid()) || "X".equals(Lr_TGLC
		                                                                                  .getSettleid()))
		        || !(sbrp599.chk_teamid(Lr_TGLC.getTeamid(), Lr_HEWT.getTrxteamid()) || "X"
		                                                                                    .equals(Lr_TGLC
		                                                                                                   .getTeamid()))
		        || !(butil.isInset(_subledger, Lr_TGLC.getSubledger()) || "X".equals(Lr_TGLC
		                                                                                    .getSubledger()))
		        || !(butil.isInset(Lr_HEWT.getXchgmkt(), Lr_TGLC.getXchgmkt()) || "X"
		                                                                                    .equals(Lr_TGLC
		                                                                                                   .getXchgmkt()))) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * A single transaction can post several entries, one for each rule row whose command matches
	 * and whose filter passes. Rows with any other command are ignored.
	 */
	public void chk_command_hewt(Connection conn, Date _pdate, String _subledger, String _custtype,
	                             String _mastertbl, HEWTContent Lr_HEWT, BigDecimal _amt)
	                                                                                     throws Exception {
		Trace.debug("chk_command_hewt.....");

		ResultSet rs = SBRP571S1.this.C_SelTGLC1(conn, _mastertbl, Lr_HEWT.getTrxbranch());
		if (rs != null) {
			while (rs.next()) {
				// A fresh TGLCContent is built for each row, so each post call sees only that
				// row's criteria.
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs);

				// Command names are compared exactly and are case-sensitive.
				if ("EWAMT".equals(Lr_TGLC.getCommand())) {

					SBRP571S1.this.post_EWAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_HEWT);

				} else if ("EWCOM".equals(Lr_TGLC.getCommand())) {

					SBRP571S1.this.post_EWCOM(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_HEWT);

				} else if ("EWVAT".equals(Lr_TGLC.getCommand())) {

					SBRP571S1.this.post_EWVAT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_HEWT);

				} else if ("EWAMTXCOM".equals(Lr_TGLC.getCommand())) {

					SBRP571S1.this.post_EWAMTXCOM(conn, _pdate, _subledger, _custtype, Lr_TGLC,
					                              Lr_HEWT);

				} else if ("EWCOMVAT".equals(Lr_TGLC.getCommand())) {

					SBRP571S1.this.post_EWCOMVAT(conn, _pdate, _subledger, _custtype, Lr_TGLC,
					                             Lr_HEWT);

				}
			}
		}
		// Closes the cursor once every rule row has been processed.
		rs.close();
	}

	/**
	 * Matches the same five commands as chk_command_hewt, but with a "3" suffix. Both rule sets
	 * run through the same post methods and filter.
	 */
	public void chk_command_hewt2(Connection conn, Date _pdate, String _subledger,
	                              String _custtype, String _mastertbl, HEWTContent Lr_HEWT,
	                              BigDecimal _amt) throws Exception {
		Trace.debug("chk_command_hewt2.....");

		ResultSet rs = SBRP571S1.this.C_SelTGLC1(conn, _mastertbl, Lr_HEWT.getTrxbranch());
		if (rs != null) {
			while (rs.next()) {
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs);

				if ("EWAMT3".equals(Lr_TGLC.getCommand())) {
					SBRP571S1.this.post_EWAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_HEWT);
				} else if ("EWCOM3".equals(Lr_TGLC.getCommand())) {
					SBRP571S1.this.post_EWCOM(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_HEWT);
				} else if ("EWVAT3".equals(Lr_TGLC.getCommand())) {
					SBRP571S1.this.post_EWVAT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_HEWT);
				} else if ("EWAMTXCOM3".equals(Lr_TGLC.getCommand())) {
					SBRP571S1.this.post_EWAMTXCOM(conn, _pdate, _subledger, _custtype, Lr_TGLC,
					                              Lr_HEWT);
				} else if ("EWCOMVAT3".equals(Lr_TGLC.getCommand())) {
					SBRP571S1.this.post_EWCOMVAT(conn, _pdate, _subledger, _custtype, Lr_TGLC,
					                             Lr_HEWT);
				}
			}
		}
		rs.close();
	}

	@Override
	public String fetchVersion() {
		// Adds this class and its revision marker to the superclass's version text, ending the
		// entry with a newline.
		StringBuffer vers = new StringBuffer(String.valueOf(super.fetchVersion()));
		vers
		   .append(SBRP571S1.class)
		   .append("=$Revision: FS-20131218-103040 $\n");
		return vers.toString();
	}

	/**
	 * Stores the post system values and then rebuilds both helpers in this order: construct with
	 * the global bean, obtain(this), then initial(conn, PS). The posting calls rely on these
	 * configured instances.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		PS = _ps;
		kn0001 = new KN0001(getGlobal());
		kn0001.obtain(this);
		kn0001.initial(conn, PS);

		// The program name, user, branch and post date are copied into sbrp599 before its own
		// initial call, so they are already set when that call runs.
		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgname());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);

	}

}
