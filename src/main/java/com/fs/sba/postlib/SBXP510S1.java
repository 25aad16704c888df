/*
 * Posts a share event's holdings into per-customer MXS rows and their per-sequence MXSD rows.
 * initial must run first: it binds the helper libraries to the global bean and builds the
 * custodiantab5 temp table, which every holdings query filters against. post_custmxs reads net
 * holdings of the event's share, either from mcsm or from a tempmcsm table built for it. For each
 * holding with a qualifying purpose it adds the units to a matching MXS row or inserts a new one,
 * which may be under a redirected account and purpose. create_mxsd then turns an MXS row's unit
 * totals into new and confirmed unit counts for one TXSD sequence, using the ratio and rounding
 * rules in sbxp510_check_roundup.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXSContent;
import com.fs.dev.smart.db.MXSDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TCAXContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXSContent;
import com.fs.dev.smart.db.TXSDContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Post unit named "SBXP510S1"; share and cust hold the most recent lookup and are overwritten on
 * each record build.
 */
public class SBXP510S1 extends SBAPostUnit {

	/**
	 * Default instances are replaced in initial by instances built with the global bean, so the
	 * post methods should run only after initial.
	 */
	private AccountLibrary alib = new AccountLibrary();
	private StockLibrary slib = new StockLibrary();
	private CustomerLibrary custlib = new CustomerLibrary();
	private XLibrary xlib = new XLibrary();
	//------------------------------------
	private SharecodeContent share = null;
	/**
	 * Filled by sbxp510_create_custmxsrecord to take the customer type for the new MXS row.
	 */
	private CustomerNameContent cust = null;
	//------------------------------------
	private BigDecimal G_zero = BigDecimal.ZERO;
	private String G_msg = "";
	/**
	 * Starts true and nothing here changes it, so a missing TCAX name is logged and defaulted
	 * instead of aborting.
	 */
	private boolean G_I_ERROR = true;
	
	/**
	 * Passes a null global bean; setGlobalBean receives it unchanged.
	 */
	public SBXP510S1(){ this(null); }
	
	public SBXP510S1(GlobalBean global){
		super("SBXP510S1");
		setGlobalBean(global);
	}
	
	/**
	 * Returns holdings of one share whose net units are nonzero and whose customer is not in
	 * custodiantab5, so createCustodianTab5 must already have run on this connection.
	 */
	private ResultSet C_SelMCSM1(Connection conn, String _sharecode) throws Exception
	{
		String custodiantab5 = getTableName(conn, "custodiantab5");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mcsm ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_positiveunit - s_negativeunit <> 0 ");
		knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab5 + ") ");
									 
		knsql.setParameter("s_sharecode", _sharecode);
		
		return knsql.executeQuery(conn);
	}

	/**
	 * Looks up an existing MXS row by share, event date, customer account, customer code and
	 * purpose; post_custmxs uses it to decide between adding to a row and inserting one.
	 */
	private ResultSet C_SelMXS2(Connection conn, String _sharecode, Date _xdate, String _custacct, String _custcode, String _purpose) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxs ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.append("   and s_custacct     = ?s_custacct ");
		knsql.append("   and s_custcode     = ?s_custcode ");
		knsql.append("   and s_purpose      = ?s_purpose ");
		
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_purpose", _purpose);
		
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Finds the MXSD row for one sequence number; create_mxsd updates it if present, otherwise
	 * inserts.
	 */
	private ResultSet C_SelMXSD1(Connection conn ,String _sharecode, Date _xdate, String _account,
								 String _purpose, int _seqno) throws Exception
	{	
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxsd ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.append("   and s_account      = ?s_account ");
		knsql.append("   and s_purpose      = ?s_purpose ");
		knsql.append("   and s_seqno        = ?s_seqno ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		knsql.setParameter("s_seqno", _seqno);
		return knsql.executeQuery(conn);
	}

	/**
	 * Builds custodiantab5 from vtcust joined with vtcustinfo, keeping customer codes flagged as
	 * custodian ('1') or of customer type '3'; these customers are excluded from posting.
	 */
	private void createCustodianTab5(Connection conn) throws Exception{
		boolean informix = KN0001.isINFORMIX(conn);
		
		String custodiantab5 = getTableName(conn, "custodiantab5");
		
		KnSQL knsql = new KnSQL(this);
		// Non-Informix databases take the select-into target before the from clause, while
		// Informix takes "into temp ... with no log" at the end, so the clause is placed by
		// dialect.
		knsql.append("select a.v_custcode s_custcode ");
		if(informix==false)
			knsql.append("into " + custodiantab5 + " ");
		knsql.append("  from vtcust a, vtcustinfo b ");
		knsql.append(" where (b.v_custodianflag = '1' or a.v_custtype = '3') ");
		knsql.append("   and a.v_custcode = b.v_custcode ");
		
		if(informix)
			knsql.append(" into temp " + custodiantab5 + " with no log");
		knsql.executeUpdate(conn);
		knsql.clear();
		// The fixed index name custidx15 speeds the "not in" subqueries in both holdings queries.
		knsql.append("create index custidx15 on " + custodiantab5 + "(s_custcode) ");
		knsql.executeUpdate(conn);
	}	
	
	/**
	 * Overwrites the customer-side units before the event with an already summed value, keyed by
	 * account rather than customer account and code.
	 */
	private void Ex_UpdMXS1(Connection conn ,BigDecimal _custunitbfxs, String _sharecode,
							Date _xdate, String _account, String _purpose) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxs set s_custunitbfxs = ?s_custunitbfxs ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_account   = ?s_account ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		
		knsql.setParameter("s_custunitbfxs", _custunitbfxs);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Same as Ex_UpdMXS1 but for the company-side units; the caller chooses one by the TCAX name
	 * flag.
	 */
	private void Ex_UpdMXS2(Connection conn ,BigDecimal _compunitbfxs, String _sharecode,
							Date _xdate, String _account, String _purpose) throws Exception
	{		
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxs set s_compunitbfxs = ?s_compunitbfxs ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_account   = ?s_account ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		
		knsql.setParameter("s_compunitbfxs", _compunitbfxs);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Writes only the four recomputed unit columns, leaving the rest of the MXSD row untouched.
	 */
	private void Ex_UpdMXSD3(Connection conn ,MXSDContent Lr_MXSD) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxsd ");
		knsql.append("   set s_custunitconfirm    = ?s_custunitconfirm, ");
		knsql.append("       s_custunitnew        = ?s_custunitnew, ");
		knsql.append("       s_compunitconfirm    = ?s_compunitconfirm, ");
		knsql.append("       s_compunitnew        = ?s_compunitnew ");
		knsql.append(" where s_sharecode          = ?s_sharecode ");
		knsql.append("   and s_xdate              = ?s_xdate ");
		knsql.append("   and s_account            = ?s_account ");
		knsql.append("   and s_purpose            = ?s_purpose ");
		knsql.append("   and s_seqno              = ?s_seqno ");
		knsql.setParameter("s_custunitconfirm", Lr_MXSD.getCustunitconfirm());
		knsql.setParameter("s_custunitnew", Lr_MXSD.getCustunitnew());
		knsql.setParameter("s_compunitconfirm", Lr_MXSD.getCompunitconfirm());
		knsql.setParameter("s_compunitnew", Lr_MXSD.getCompunitnew());
		knsql.setParameter("s_sharecode", Lr_MXSD.getSharecode());
		knsql.setParameter("s_xdate", Lr_MXSD.getXdate());
		knsql.setParameter("s_account", Lr_MXSD.getAccount());
		knsql.setParameter("s_purpose", Lr_MXSD.getPurpose());
		knsql.setParameter("s_seqno", Lr_MXSD.getSeqno());
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Runs once per initial call and creates the custodian exclusion table.
	 */
	private void prepareTCC2(Connection conn) throws Exception
	{
		createCustodianTab5(conn);
	}
	
	/**
	 * Converts a holding of _totunit units under an old:new ratio into the post-event unit count,
	 * adding one extra unit when the leftover reaches _roundup. Divisions use scale 10 with
	 * HALF_UP, and the result is cut with roundDecimal mode "D" to 0 places. _old must be nonzero;
	 * create_mxsd skips this call when it is zero.
	 */
	private BigDecimal sbxp510_check_roundup(BigDecimal _totunit, BigDecimal _old, BigDecimal _new,
							 				 BigDecimal _roundup, String _roundupflag) throws Exception
	{
		BigDecimal _unit 	= G_zero;
		BigDecimal _newunit = G_zero;
		BigDecimal _intunit = G_zero;
		BigDecimal _result 	= G_zero;
		
		//--< 查詢與過戶後股數差異值 >--
		if(fsutil.eq(_roundupflag,"1")){
			// For flag "1" the leftover is measured in ratio units: the fractional part left after
			// cutting _totunit/_old to a whole number.
			_intunit = fsutil.roundDecimal(_totunit.divide(_old, 10, RoundingMode.HALF_UP), "D", 0);
			_unit    = _totunit.divide(_old, 10, RoundingMode.HALF_UP).subtract(_intunit);
		}else if(butil.isInset(_roundupflag, "0,2")){
			// For flags "0" and "2" the leftover is measured in share units as the remainder of
			// _totunit divided by _old.
			_unit = _totunit.remainder(_old);
		}else{
			G_msg = "Unknown roundupflag[" + _roundupflag + "]";
			dumpLog(G_msg);
			// An unknown flag logs its value and calls abort() before any unit count is computed.
			abort();
		}
		//--< 折讓單位成數balanceunitdeduction值 >--
		if(fsutil.ge(_unit, _roundup) && !fsutil.eq(_roundup, G_zero)){
			// Reached only when the leftover is at least _roundup and _roundup is nonzero, so a
			// zero _roundup never adds the extra unit.
			_result = BigDecimal.ONE;
		}
		//--< 計算過戶後股數 >--
		if(butil.isInset(_roundupflag, "0,1")){
			// Example for flag "0": _totunit 1050, _old 1000 and _new 1100 give remainder 50; with
			// _roundup 50 the extra unit applies, so 1050 × 1.1 + 1 = 1156.
			_newunit = fsutil.roundDecimal(_totunit.multiply(_new.divide(_old, 10, RoundingMode.HALF_UP)).add(_result), "D", 0);
		}else if(fsutil.eq(_roundupflag, "2")){
			// Flag "2" multiplies the whole number of old lots, plus any extra lot, by _new, so
			// partial lots below _roundup add nothing.
			_intunit = fsutil.roundDecimal(_totunit.divide(_old, 10, RoundingMode.HALF_UP), "D", 0);
			_newunit = fsutil.roundDecimal(_intunit.add(_result).multiply(_new), "D", 0);
		}
		
		return _newunit;
	}
	
	/**
	 * Builds, but does not insert, an MXS row for one holding under the given customer account and
	 * purpose. Net units go to the company or customer side by the TCAX name flag, and all other
	 * amounts start at zero.
	 */
	private MXSContent sbxp510_create_custmxsrecord(Connection conn, Connection refconn, MCSMContent Lr_MCSM,
													TXSContent Lr_TXS, String fn_flag, String _sonpurpose,
													String _ccustacct, Date _pdate) throws Exception
	{
		MXSContent Lr_MXS = new MXSContent();
		Lr_MXS.init(getGlobal());
		
		share  = slib.getSharecodeInfo(conn, Lr_MCSM.getSharecode());
		String _xchgmkt =  share.getXchgmkt();
		String _board = share.getBoard();
		// Trading branch data is read for the date that getDimTime gives for the event date with
		// offset -1 on refconn.
		Date _tempdate = dblib.getDimTime(refconn, Lr_TXS.getXdate(), -1);
		String _xsname = null;
		
		// Only fn_flag "0" consults TCAX, and it uses the holding's own customer account; any
		// other flag treats the name flag as "1".
		if(fsutil.eq(fn_flag, "0")){
			TCAXContent tcax = xlib.getXAccountData(conn, Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
															_xchgmkt, _board, "XS");
			_xsname = tcax.getXname();
			// A missing name flag is logged and defaulted to "1" while G_I_ERROR is true;
			// otherwise the code logs and calls abort().
			if(_xsname == null){
				G_msg = "Not Found XSname flag of Account No. [" + Lr_MCSM.getAccount() + "] Share [" + Lr_MCSM.getSharecode() + "]";
				if(G_I_ERROR){
					log(G_msg);
					G_msg = "Xchgmkt [" + _xchgmkt + "] in TCAX.";
					log(G_msg);
					_xsname = "1";
				}else{
					log("Xchgmkt [" + _xchgmkt + "] in TCAX. " + G_msg);
					abort();
				}
			}
		}else{
			_xsname = "1";
		}
		Lr_MXS.setSharecode(Lr_TXS.getSharecode());
		Lr_MXS.setXdate(Lr_TXS.getXdate());
		Lr_MXS.setClosedate(Lr_TXS.getClosedate());
		cust = custlib.getCustomerNameInfo(conn, Lr_MCSM.getCustcode());
		Lr_MXS.setCusttype(cust.getCusttype());
		Lr_MXS.setCustacct(_ccustacct);
		Lr_MXS.setCustcode(Lr_MCSM.getCustcode());
		VTACCContent vtacc = alib.getVTAccountInfo(conn, Lr_MXS.getCustacct(), Lr_MXS.getCustcode());
		Lr_MXS.setAccount(vtacc.getAccount());
		Lr_MXS.setPurpose(_sonpurpose);
		
		// Name flag "0" puts the net units (positive minus negative) on the company side; any
		// other value puts them on the customer side.
		if(fsutil.eq(_xsname, "0")){
			//集保單位
			Lr_MXS.setCustunitbfxs(G_zero);
			Lr_MXS.setCompunitbfxs(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
		}else{
			Lr_MXS.setCustunitbfxs(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
			Lr_MXS.setCompunitbfxs(G_zero);
		}
		Lr_MXS.setCustunitdep(G_zero);
		Lr_MXS.setCustunitwd(G_zero);
		Lr_MXS.setCustduty(G_zero);
		Lr_MXS.setCustfee(G_zero);
		Lr_MXS.setCustamt(G_zero);
		Lr_MXS.setCompunitdep(G_zero);
		Lr_MXS.setCompunitwd(G_zero);
		Lr_MXS.setCompduty(G_zero);
		Lr_MXS.setCompfee(G_zero);
		Lr_MXS.setCompamtconfirm(G_zero);
		Lr_MXS.setCompamtnew(G_zero);
		
		Lr_MXS.setUserid("9999999999");
		Lr_MXS.setUserbranch("00");
		Lr_MXS.setEditdate(null);
		Lr_MXS.setEdittime(null);
	
		share  = slib.getSharecodeInfo(conn, Lr_MXS.getSharecode());
		
		// The share is looked up again by the MXS share code, taken from TXS, because the exchange
		// market chosen here selects the TRX row.
		TRXContent trx = alib.getTrxInfo(conn, Lr_MXS.getAccount(), share.getXchgmkt(), _tempdate);
		Lr_MXS.setTrxbranch(trx.getTrxbranch());
		Lr_MXS.setTrxmktid(trx.getTrxmktid());
		Lr_MXS.setTrxsettleid(trx.getTrxsettleid());
		Lr_MXS.setTrxteamid(trx.getTrxteamid());

		return Lr_MXS;
	}
	
	/**
	 * Computes each side's total as units before the event plus deposits minus withdrawals and
	 * converts it with sbxp510_check_roundup. Confirmed units are set equal to the new units, and
	 * the MXSD row is updated or inserted.
	 */
	public void create_mxsd(Connection conn, TXSDContent Lr_TXSD, MXSContent Lr_MXS) throws Exception
	{
		MXSDContent Lr_MXSD = new MXSDContent();
		Lr_MXSD.init(getGlobal());
		
		BigDecimal _custtotunit = G_zero;
		BigDecimal _comptotunit = G_zero;
		_custtotunit = Lr_MXS.getCustunitbfxs().add(Lr_MXS.getCustunitdep()).subtract(Lr_MXS.getCustunitwd());
		_comptotunit = Lr_MXS.getCompunitbfxs().add(Lr_MXS.getCompunitdep()).subtract(Lr_MXS.getCompunitwd());
		
		ResultSet rs_mxsd = C_SelMXSD1(conn, Lr_MXS.getSharecode(), Lr_MXS.getXdate(),
									   Lr_MXS.getAccount(), Lr_MXS.getPurpose(), Lr_TXSD.getSeqno());
		// An existing row keeps its other columns and only the unit columns are rewritten through
		// Ex_UpdMXSD3.
		if(rs_mxsd != null && rs_mxsd.next()){
			Lr_MXSD.fetchResult(rs_mxsd);		
			// A zero old ratio term gives zero new units, which keeps the division in
			// sbxp510_check_roundup from running with a zero divisor.
			if(!fsutil.eq(Lr_TXSD.getOld(), G_zero)){
				Lr_MXSD.setCustunitnew(sbxp510_check_roundup(_custtotunit, Lr_TXSD.getOld(), Lr_TXSD.getNew(),
											   				 Lr_TXSD.getRoundup(), Lr_TXSD.getRoundupflag()));
				Lr_MXSD.setCompunitnew(sbxp510_check_roundup(_comptotunit, Lr_TXSD.getOld(), Lr_TXSD.getNew(),
				   						   					 Lr_TXSD.getRoundup(), Lr_TXSD.getRoundupflag()));
			}else{
				Lr_MXSD.setCustunitnew(G_zero);
				Lr_MXSD.setCompunitnew(G_zero);
			}
			Lr_MXSD.setCustunitconfirm(Lr_MXSD.getCustunitnew());
			Lr_MXSD.setCompunitconfirm(Lr_MXSD.getCompunitnew());
			Ex_UpdMXSD3(conn, Lr_MXSD);
		}else{
			// A new row takes its shared fields from the MXS row through retain, then gets the
			// TXSD sequence number and confirmflag "0".
			Lr_MXSD.retain(Lr_MXS);
			Lr_MXSD.setSeqno(Lr_TXSD.getSeqno());

			if(!fsutil.eq(Lr_TXSD.getOld(), G_zero)){
				Lr_MXSD.setCustunitnew(sbxp510_check_roundup(_custtotunit, Lr_TXSD.getOld(), Lr_TXSD.getNew(),
											 Lr_TXSD.getRoundup(), Lr_TXSD.getRoundupflag()));
				Lr_MXSD.setCompunitnew(sbxp510_check_roundup(_comptotunit, Lr_TXSD.getOld(), Lr_TXSD.getNew(),
											 Lr_TXSD.getRoundup(), Lr_TXSD.getRoundupflag()));
			}else{
				Lr_MXSD.setCustunitnew(G_zero);
				Lr_MXSD.setCompunitnew(G_zero);
			}
			Lr_MXSD.setCustunitconfirm(Lr_MXSD.getCustunitnew());
			Lr_MXSD.setCompunitconfirm(Lr_MXSD.getCompunitnew());
			Lr_MXSD.setConfirmflag("0");
			Lr_MXSD.insert(conn);
		}
		rs_mxsd.close();
	}

	@Override
	public String fetchVersion(){
		return super.fetchVersion() +
			   SBXP510S1.class + "=$Revision: FS-20131218-103040 $\n";
	}
	
	/**
	 * Must be called before post_custmxs or create_mxsd: it sets PS, which post_custmxs reads for
	 * cash account types, and creates custodiantab5.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception{
		PS = _ps;
		alib = new AccountLibrary(getGlobal());
		slib = new StockLibrary(getGlobal());
		custlib = new CustomerLibrary(getGlobal());
		xlib = new XLibrary(getGlobal());
		prepareTCC2(conn);
	}
	
	/**
	 * Returns ONE if at least one holding qualified for posting and ZERO otherwise. Rows for
	 * redirected accounts are merged into existing MXS rows, while all others are inserted.
	 */
	public BigDecimal post_custmxs(Connection conn, Connection refconn, TXSContent Lr_TXS, Date _pdate, String fn_flag) throws Exception
	{
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());
		MXSContent Lr_MXS = new MXSContent();
		Lr_MXS.init(getGlobal());
		
		String _ccustacct = null;
		String _temppurpose = null;
		String _xsname = null;
		String _xchgmkt = null;
		String _board = null;
		BigDecimal _result = G_zero;
		
		String custodiantab5 = getTableName(conn, "custodiantab5");
		String tempmcsm = getTableName(conn, "tempmcsm");
		
		ResultSet rs_mcsm = null;
		
		//Table(mcsm) Cursor
		KnSQL knsql = new KnSQL(this);
		
		// fn_flag "0" reads mcsm directly; any other value builds tempmcsm through create_TempMCSM
		// and reads it in account, code and purpose order.
		if(fsutil.eq(fn_flag, "0")){
			rs_mcsm = C_SelMCSM1(conn, Lr_TXS.getSharecode());
		}else{
			xlib.create_TempMCSM(conn, Lr_TXS.getSharecode(), _pdate, "XS", fn_flag, "0");
			knsql.append("select * ");
			knsql.append("  from "+tempmcsm+" ");
			knsql.append(" where s_sharecode = ?s_sharecode ");
			knsql.append("   and s_positiveunit - s_negativeunit <> 0 ");
			knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab5 + ") ");
			knsql.append(" order by s_custacct,s_custcode,s_purpose ");
			knsql.setParameter("s_sharecode", Lr_TXS.getSharecode());
			rs_mcsm = knsql.executeQuery(conn);
		}
		
		try{
		while(rs_mcsm.next()){
			Lr_MCSM.fetchResult(rs_mcsm);
			// A holding qualifies when is_Okpurpose accepts its purpose and that purpose starts
			// with "0", or starts with "1" while the event's Xsonxr is "1".
			if( (xlib.is_Okpurpose(conn, "XS", Lr_MCSM.getPurpose(), Lr_TXS.getXsonxr()) && fsutil.eq(Lr_MCSM.getPurpose().substring(0,1), "0")) ||
				(xlib.is_Okpurpose(conn, "XS", Lr_MCSM.getPurpose(), Lr_TXS.getXsonxr()) && fsutil.eq(Lr_MCSM.getPurpose().substring(0,1), "1") && 
				 fsutil.eq(Lr_TXS.getXsonxr(), "1")) ) {
				_result = BigDecimal.ONE;
				
				// Reinitialised per row so values from the previous holding do not carry into the
				// lookup or merge.
				Lr_MXS.init(getGlobal());
				// Non-cash accounts that is_chgXacct marks are redirected to the son account and
				// purpose from TXX2; all others post under their own account and purpose.
				if(!butil.isInset(Lr_MCSM.getCustacct(), PS.CASH_ACCTYPE) && xlib.is_chgXacct(conn, "XS", Lr_MCSM.getCustacct(), Lr_MCSM.getSharecode(),
										  Lr_MCSM.getPurpose())){
					TXX2Content txx = xlib.get_Sonpurpose(conn, "XS", Lr_MCSM.getCustacct(), Lr_MCSM.getSharecode(),
														  Lr_MCSM.getPurpose());
					_ccustacct = txx.getSoncustacct();
					_temppurpose = txx.getSonpurpose(); 
					// Keeps the son purpose's second character but forces the first to "0", so
					// "15" becomes "05"; the son purpose needs at least two characters.
					_temppurpose = "0" + _temppurpose.substring(1, 2);
					ResultSet rs_mxs = C_SelMXS2(conn, Lr_MCSM.getSharecode(), Lr_TXS.getXdate(),
												 _ccustacct, Lr_MCSM.getCustcode(), _temppurpose);
					// When the redirected row already exists, this holding's net units are added
					// to its company or customer units, by the TCAX name flag of the son account.
					if(rs_mxs != null && rs_mxs.next()){
						Lr_MXS.fetchResult(rs_mxs);
						share = slib.getSharecodeInfo(conn,Lr_MCSM.getSharecode());
						_xchgmkt = share.getXchgmkt();
						_board = share.getBoard();
						TCAXContent tcax = xlib.getXAccountData(conn, _ccustacct, Lr_MCSM.getCustcode(),
															_xchgmkt, _board, "XS");
						_xsname = tcax.getXname();
						if(fsutil.eq(_xsname, "0")){
							Lr_MXS.setCompunitbfxs(Lr_MXS.getCompunitbfxs().add(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit())));
							Ex_UpdMXS2(conn, Lr_MXS.getCompunitbfxs(), Lr_MXS.getSharecode(),
									   Lr_MXS.getXdate(), Lr_MXS.getAccount(), Lr_MXS.getPurpose());
						}else{
							Lr_MXS.setCustunitbfxs(Lr_MXS.getCustunitbfxs().add(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit())));
							Ex_UpdMXS1(conn, Lr_MXS.getCustunitbfxs(), Lr_MXS.getSharecode(),
									   Lr_MXS.getXdate(), Lr_MXS.getAccount(), Lr_MXS.getPurpose());
						}
					}else{
						// No row yet for the redirected key, so one is built under the son account
						// and forced purpose and inserted.
						Lr_MXS = sbxp510_create_custmxsrecord(conn, refconn, Lr_MCSM, Lr_TXS, "0", _temppurpose, _ccustacct, _pdate);
						Lr_MXS.insert(conn);
					}
					rs_mxs.close();
				}else{
					Lr_MXS = sbxp510_create_custmxsrecord(conn, refconn, Lr_MCSM, Lr_TXS, "0", Lr_MCSM.getPurpose(), Lr_MCSM.getCustacct(), _pdate);
					Lr_MXS.insert(conn);
				}
			}
		}
		}finally{
		// Runs even if posting fails part way, so the cursor is closed and tempmcsm is dropped
		// whenever it was built.
		rs_mcsm.close();
		
		if(!fsutil.eq(fn_flag, "0")){
			TemporaryTable t = createTemporaryTable("tempmcsm");
			t.drop(conn);
		}
		}
		
		// Stays ZERO when no holding passed the purpose test, even if rows were read.
		return _result;
	}
}
