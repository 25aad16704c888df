/*
 * Turns one HTR transaction row at a time into general ledger postings driven by rows of the tglc
 * table. chk_command_htr and chk_command_htr2 add B or S to a master table prefix according to the
 * transaction's reference type, read the matching tglc rows for the transaction branch, and hand
 * each row's command string to a post_ method. Each post_ method checks the reference type and the
 * row's filter fields, derives one amount from the transaction, and passes it to sbrp599 as
 * update_MGL followed by insert_MGLD. process_command_htrgainloss instead sums two costs from a
 * configured table and posts their difference. initial must run first so kn0001 and sbrp599 carry
 * this unit's settings.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.HTRContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/*
 * Posts HTR buy/sell transactions to the general ledger according to the
 * commands configured in TGLC.
 */
public class SBRP511S1 extends SBAPostUnit
{
	/**
	 * Zero used as the comparison value and as the fallback when a summed cost in
	 * process_command_htrgainloss comes back null.
	 */
	private BigDecimal G_ZERO = BigDecimal.ZERO;
	/**
	 * Source of the share type and settle id lookups in brp511_chk_filter; initial replaces this
	 * default instance with one built on the global bean.
	 */
	private KN0001 kn0001 = new KN0001();
	/**
	 * Performs the ledger writes (update_MGL, insert_MGLD) and the team id match; initial replaces
	 * it with an instance that has received program name, user, branch, GL-day-before and post
	 * date from this unit, so posting before initial goes through this default instance without
	 * those settings.
	 */
	private SBRP599S1 sbrp599 = new SBRP599S1();
	
	/**
	 * Builds the unit without a global bean; the one-argument constructor attaches whatever bean
	 * it is given, and initial reads it back through getGlobal.
	 */
	public SBRP511S1()
	{
		this(null);
	}
	public SBRP511S1(GlobalBean global)
	{
		// Registers the program name SBRP511S1 with the SBAPostUnit base before the global bean is
		// attached.
		super("SBRP511S1");
		setGlobalBean(global);
	}
	/**
	 * Decides whether a tglc row applies to a transaction: each of ten dimensions must either
	 * contain the transaction's value, as tested by butil.isInset against the row's field, or hold
	 * the wildcard X. Branch, market and team come from the trx fields of the transaction,
	 * customer type and sub ledger from the caller, and share type and settle id are looked up
	 * from the share code. Team ids go through sbrp599.chk_teamid instead of isInset. Java
	 * evaluates && left to right, so the first failing dimension ends the test.
	 */
	private boolean brp511_chk_filter(Connection conn,TGLCContent Lr_TGLC , HTRContent Lr_HTR,
										String _subledger , String _custtype ) throws Exception
	{
		Trace.debug("brp511_chk_filter");
		String tmp_custacct = "" ;
		String tmp_custcode = "" ;
		String _settleid = "";
		String _sharetype = "";
		boolean _result = false ;

		tmp_custacct = Lr_HTR.getCustacct();
		tmp_custcode = Lr_HTR.getCustcode();

		// Both lookups run before any comparison, so every call makes two kn0001 lookups even when
		// an early dimension already fails.
		_sharetype = kn0001.kn_share_sharetype(conn,Lr_HTR.getSharecode());
		_settleid = kn0001.kn_share_stc(conn,Lr_HTR.getSharecode());
		Trace.debug("[_sharetype:"+_sharetype+"] , [_settleid:"+_settleid+"]");
		
		// The wildcard test compares the whole field with X, so a field such as X,A only matches
		// through isInset, not through the equals test.
		if ((butil.isInset(Lr_HTR.getTrxbranch(), Lr_TGLC.getCustbranch()) ||
						 "X".equals(Lr_TGLC.getCustbranch())) &&
				(butil.isInset(_custtype, Lr_TGLC.getCusttype()) ||
						"X".equals(Lr_TGLC.getCusttype()))   &&
				(butil.isInset(tmp_custacct, Lr_TGLC.getCustacct()) ||
						"X".equals(Lr_TGLC.getCustacct()))   &&
				(butil.isInset(tmp_custcode, Lr_TGLC.getCustcode()) ||
						"X".equals(Lr_TGLC.getCustcode()))   &&
				(butil.isInset(Lr_HTR.getTrxmktid(), Lr_TGLC.getMktid()) ||
						"X".equals(Lr_TGLC.getMktid()))      &&
				(butil.isInset(_settleid, Lr_TGLC.getSettleid()) ||
						"X".equals(Lr_TGLC.getSettleid()))    &&
			    (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), Lr_HTR.getTrxteamid()) ||
			            "X".equals(Lr_TGLC.getTeamid()))  &&
				(butil.isInset(_subledger, Lr_TGLC.getSubledger()) ||
						"X".equals(Lr_TGLC.getSubledger()))	 &&
                (butil.isInset(Lr_HTR.getXchgmkt(), Lr_TGLC.getXchgmkt()) ||
                        "X".equals(Lr_TGLC.getXchgmkt()))	 &&
                (butil.isInset(_sharetype, Lr_TGLC.getSharetype()) ||
                        "X".equals(Lr_TGLC.getSharetype())) )
		{
			_result = true ;
		}
		else
			_result = false  ;
		return _result ;
	}
	/**
	 * Returns the tcsh rows for a share whose validity span covers the given dates: s_effdate on
	 * or before _effdate and s_enddate strictly after _enddate. With equal dates a row running
	 * from day 1 to day 10 matches day 9 but not day 10. The caller must close the result set.
	 */
	private ResultSet C_SelTCSH(Connection conn,String _sharecode,Date _effdate,Date _enddate) throws Exception
	{
		KnSQL knsql = new KnSQL(this) ;
		knsql.append("select * from tcsh  ");
		knsql.append(" where s_sharecode = ?s_sharecode and ");
		knsql.append(" s_effdate <= ?s_effdate and s_enddate > ?s_enddate " );
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_effdate",_effdate);
		knsql.setParameter("s_enddate",_enddate);
		return knsql.executeQuery(conn);
    }
	/**
	 * Selects tglc rows for the master table name and either the given branch or the wildcard
	 * branch X, so branch-neutral rows are returned together with branch-specific ones; the caller
	 * closes the result set.
	 */
	private ResultSet C_SelTGLC1(Connection conn,String _mastertbl,String _custbranch) throws Exception
	{
		KnSQL knsql = new KnSQL(this) ;
		knsql.append("select * ");
		knsql.append("  from tglc ");
		knsql.append(" where s_mastertbl = ?s_mastertbl ");
		knsql.append("   and (s_custbranch = ?s_custbranch or s_custbranch = 'X') ");
		knsql.setParameter("s_mastertbl", _mastertbl);
		knsql.setParameter("s_custbranch", _custbranch);
		return knsql.executeQuery(conn);
    }
	/**
	 * Returns true when at least one tcsh row for the share is valid on _pdate, which is passed as
	 * both bounds; the result set is closed here. Only the CSH posting variants use it, as an
	 * extra gate ahead of the filter check.
	 */
	private boolean is_OwncompShare(Connection conn,String _sharecode,Date _pdate) throws Exception
	{
		boolean _result = false ;
		ResultSet rs = C_SelTCSH(conn,_sharecode,_pdate,_pdate);
		if(rs != null && rs.next()) _result = true;
		if(rs != null) rs.close();
		return _result ;
	}
	  /*****************************************************************
	 Procedure : P_HTR_BUAMT
	 Description : พ.ท.บันทึกขายลดหนี้หรือเพิ่มหนี้

	 Assumption : None

	 Return value : None

*******************************************************************/
	private void post_BUAMT(Connection conn,Date _pdate,String _subledger,
							String _custtype,TGLCContent Lr_TGLC,
							HTRContent Lr_HTR) throws Exception
	{
		String _loccode = "" ;
		// Only the buy-side reference types BU and BH are posted here; any other type returns
		// without writing.
		if("BU".equals(Lr_HTR.getReftype()) || "BH".equals(Lr_HTR.getReftype()) )
		{
			_loccode = _loccode + Lr_HTR.getBrokerno();
			// A tglc row that passes the filter posts the transaction's stored amount unchanged.
			if( brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
			{
				// update_MGL runs before insert_MGLD with the same amount, as in every post_
				// method: one ledger update plus one detail row carrying the transaction's
				// reference, customer, market, team, sub ledger, share, purpose and exchange
				// market fields. The 0 argument and the four single-space arguments are passed the
				// same way by every post_ method.
				sbrp599.update_MGL(conn,_pdate,Lr_TGLC,Lr_HTR.getAmt(),"0",Lr_HTR.getRefdate());
				sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,Lr_HTR.getAmt(),"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
					Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
					Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
					Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
			}
		}
	}

		/*****************************************************************
	 Procedure : P_HTR_BUAMTXCOM
	 Description : พ.ท.บันทึกขายลดหนี้หรือเพิ่มหนี้

	 Assumption : None

	 Return value : None

***************************************************************** */
	private void post_BUAMTXCOM(Connection conn,Date _pdate,String _subledger,
								String _custtype,TGLCContent Lr_TGLC,
								HTRContent Lr_HTR) throws Exception
	{
		// Same reference-type gate and filter as post_BUAMT; && short-circuits, so the filter and
		// its share lookups are skipped for sell-side transactions.
		if( ("BU".equals(Lr_HTR.getReftype()) || "BH".equals(Lr_HTR.getReftype()) ) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			// Posts the gross trade value, unit times price, instead of the stored amount; e.g.
			// 1,000 units at 5.50 post 5,500. The product is computed once for update_MGL and
			// again for insert_MGLD.
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,fsutil.multiply(Lr_HTR.getUnit(),Lr_HTR.getPrice()),"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,fsutil.multiply(Lr_HTR.getUnit(),Lr_HTR.getPrice()), "0", Lr_HTR.getRefdate(), Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(), Lr_HTR.getRefno(), Lr_HTR.getTrxbranch(), _custtype, Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(), Lr_HTR.getTrxmktid(), Lr_HTR.getTrxteamid(), _subledger, " ", " ", " ", " ",
				Lr_HTR.getSharecode(), Lr_HTR.getPurpose() , Lr_HTR.getXchgmkt());
		}
	}
	/*****************************************************************
	 Procedure : P_HTR_BUCOM
	 Description : พ.ท.บันทึกขายลดหนี้หรือเพิ่มหนี้

	 Assumption : None

	 Return value : None

******************************************************************/
	private void post_BUCOM(Connection conn,Date _pdate,String _subledger,
							String _custtype,TGLCContent Lr_TGLC,
							HTRContent Lr_HTR) throws Exception
	{
		BigDecimal _amt = BigDecimal.ZERO ;
		if( ("BU".equals(Lr_HTR.getReftype()) || "BH".equals(Lr_HTR.getReftype()) ) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			// Commission is the sub part plus the broker part, e.g. 30 plus 20 posts 50.
			_amt = fsutil.add(Lr_HTR.getCommsub(),Lr_HTR.getCommbroker());
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}

	/*****************************************************************
	 Procedure : P_HTR_BUCOMCSH
	 Description : พ.ท.บันทึกขายลดหนี้หรือเพิ่มหนี้

     Assumption : None

	 Return value : None

*******************************************************************/
	private void post_BUCOMCSH(Connection conn,Date _pdate,String _subledger,
								String _custtype,TGLCContent Lr_TGLC,
								HTRContent Lr_HTR) throws Exception
	{
		BigDecimal _amt = BigDecimal.ZERO ;
		// The tcsh check sits before the filter, so a share with no tcsh row valid on _pdate posts
		// nothing and the filter's lookups are not made.
		if( ("BU".equals(Lr_HTR.getReftype()) || "BH".equals(Lr_HTR.getReftype()) ) &&
			is_OwncompShare(conn,Lr_HTR.getSharecode(),_pdate) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			// Posts the same commission total as post_BUCOM; only the tcsh gate differs.
			_amt = fsutil.add(Lr_HTR.getCommsub(),Lr_HTR.getCommbroker());
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}
	/*****************************************************************
	 Procedure : P_HTR_BUCOMVAT
	 Description : พ.ท. รับอนุมัติใบเพิ่ม/ลดหนี้

	 Assumption : None

	 Return value : None

******************************************************************/
	private void post_BUCOMVAT(Connection conn,Date _pdate,String _subledger,
							   String _custtype,TGLCContent Lr_TGLC,
							   HTRContent Lr_HTR) throws Exception
	{
		BigDecimal _amt = BigDecimal.ZERO ;

		if( ("BU".equals(Lr_HTR.getReftype()) || "BH".equals(Lr_HTR.getReftype()) ) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			// Adds VAT to commission in three steps: commsub plus commbroker, then vatsub, then
			// vatbroker; e.g. 30 + 20 + 2.10 + 1.40 posts 53.50.
			_amt = fsutil.add(Lr_HTR.getCommsub(),Lr_HTR.getCommbroker());
			_amt = fsutil.add(_amt,Lr_HTR.getVatsub());
			_amt = fsutil.add(_amt,Lr_HTR.getVatbroker());
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}

	/*******************************************************************************
	 Procedure : P_HTR_BUDIFF_GAIN

	 Assumption : None

	 Return value : None

********************************************************************************/
	private void post_BUDIFF_GAIN(Connection conn,Date _pdate,TGLCContent Lr_TGLC , BigDecimal _amt) throws Exception
	{
		// Posts a cost difference computed by process_command_htrgainloss rather than a
		// transaction, so _pdate serves as post date, reference date and second date alike.
		sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt ,"0",_pdate);
		// The detail row takes its branch, customer, market, team, sub ledger and exchange market
		// values from the tglc row itself, uses reference type BU with the fixed number 00000, and
		// leaves share code and purpose empty.
		sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",_pdate,"BU",
			_pdate,"00000",Lr_TGLC.getCustbranch(),Lr_TGLC.getCusttype(),Lr_TGLC.getCustacct(),Lr_TGLC.getCustcode(),
			Lr_TGLC.getMktid(),Lr_TGLC.getTeamid(),Lr_TGLC.getSubledger()," "," "," "," ","","",Lr_TGLC.getXchgmkt());
	}
	/****************************************************************************************************************
	 Procedure : P_HTR_BUDIFF_LOSS

	 Assumption : None

	 Return value : None

*****************************************************************************************************************/
	private void post_BUDIFF_LOSS(Connection conn,Date _pdate,TGLCContent Lr_TGLC , BigDecimal _amt) throws Exception
	{
		// Written the same way as post_BUDIFF_GAIN; which of the two runs is decided in
		// process_command_htrgainloss by the sign of the cost difference and the row's command.
		sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt ,"0",_pdate);
		sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",_pdate,"BU",
							_pdate,"00000",Lr_TGLC.getCustbranch(),Lr_TGLC.getCusttype(),Lr_TGLC.getCustacct(),Lr_TGLC.getCustcode(),
							Lr_TGLC.getMktid(),Lr_TGLC.getTeamid(),Lr_TGLC.getSubledger()," "," "," "," ","","",Lr_TGLC.getXchgmkt());
	}
	/*****************************************************************
	 Procedure : P_HTR_BUDUTY
	 Description : พ.ท. รับอนุมัติใบเพิ่ม/ลดหนี้

	 Assumption : None

	 Return value : None

******************************************************************/
	private void post_BUDUTY (Connection conn,Date _pdate,String _subledger,
							  String _custtype,TGLCContent Lr_TGLC,
							  HTRContent Lr_HTR) throws Exception
	{
		// Posts the transaction's dutycust value unchanged for BU or BH transactions that pass the
		// filter.
		if( ("BU".equals(Lr_HTR.getReftype()) || "BH".equals(Lr_HTR.getReftype()) ) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,Lr_HTR.getDutycust(),"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,Lr_HTR.getDutycust(),"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}
	/*****************************************************************
	 Procedure : P_HTR_BUVAT
	 Description : พ.ท. รับอนุมัติใบเพิ่ม/ลดหนี้

	 Assumption : None

	 Return value : None

********************************************************************/
	private void post_BUVAT(Connection conn,Date _pdate,String _subledger,
							String _custtype,TGLCContent Lr_TGLC,
							HTRContent Lr_HTR) throws Exception
	{
		BigDecimal  _amt = BigDecimal.ZERO  ;
		if( ("BU".equals(Lr_HTR.getReftype()) || "BH".equals(Lr_HTR.getReftype()) ) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			// VAT alone, sub part plus broker part, without commission.
			_amt = fsutil.add(Lr_HTR.getVatsub(),Lr_HTR.getVatbroker());
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}
	/*****************************************************************
	 Procedure : P_HTR_SEAMT
	 Description : พ.ท.บันทึกเพิ่มหนี้หรือลดหนี้

	 Assumption : None

	 Return value : None

******************************************************************/
	private void post_SEAMT(Connection conn,Date _pdate,String _subledger,
							String _custtype,TGLCContent Lr_TGLC,
							HTRContent Lr_HTR) throws Exception
	{
		// Sell-side counterpart of post_BUAMT: only reference types SE and SH are posted.
		if( ("SE".equals(Lr_HTR.getReftype()) || "SH".equals(Lr_HTR.getReftype())) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,Lr_HTR.getAmt(),"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,Lr_HTR.getAmt(),"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}

	/*****************************************************************
	 Procedure : P_HTR_SEAMTXCOM
	 Description : พ.ท.บันทึกเพิ่มหนี้หรือลดหนี้

	 Assumption : None

	 Return value : None

*****************************************************************/
	private void post_SEAMTXCOM(Connection conn,Date _pdate,String _subledger,
								String _custtype,TGLCContent Lr_TGLC,
								HTRContent Lr_HTR) throws Exception
	{
		if( ("SE".equals(Lr_HTR.getReftype()) || "SH".equals(Lr_HTR.getReftype())) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			// Gross value unit times price, as in post_BUAMTXCOM but for SE and SH transactions.
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,fsutil.multiply(Lr_HTR.getUnit(),Lr_HTR.getPrice()),"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,fsutil.multiply(Lr_HTR.getUnit(),Lr_HTR.getPrice()),"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",Lr_HTR.getSharecode(),
				Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}

	/*****************************************************************
	Procedure : P_HTR_SECOM
	 Description : พ.ท.บันทึกเพิ่มหนี้หรือลดหนี้

	 Assumption : None

	 Return value : None

*****************************************************************/
	private void post_SECOM(Connection conn,Date _pdate,String _subledger,
							String _custtype,TGLCContent Lr_TGLC,
							HTRContent Lr_HTR) throws Exception
	{
		BigDecimal _amt = BigDecimal.ZERO ;
		if( ("SE".equals(Lr_HTR.getReftype()) || "SH".equals(Lr_HTR.getReftype())) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			// Commission sub plus broker part for sell-side transactions.
			_amt = fsutil.add(Lr_HTR.getCommsub(),Lr_HTR.getCommbroker());
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}
	/*****************************************************************
	 Procedure : P_HTR_SECOMCSH

	 Assumption : None

	 Return value : None

*****************************************************************/
	private void post_SECOMCSH(Connection conn,Date _pdate,String _subledger,
							   String _custtype,TGLCContent Lr_TGLC,
							   HTRContent Lr_HTR) throws Exception
	{
		BigDecimal _amt = BigDecimal.ZERO ;
		// As in post_BUCOMCSH, the share must have a tcsh row valid on _pdate before the filter is
		// evaluated.
		if( ("SE".equals(Lr_HTR.getReftype()) || "SH".equals(Lr_HTR.getReftype())) &&
			is_OwncompShare(conn,Lr_HTR.getSharecode(),_pdate) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			_amt = fsutil.add(Lr_HTR.getCommsub(),Lr_HTR.getCommbroker());
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}
	/*****************************************************************
	 Procedure : P_HTR_SECOMVAT
	 Description : พ.ท.บันทึกเพิ่มหนี้หรือลดหนี้

	 Assumption : None

	 Return value : None

*******************************************************************/
	private void post_SECOMVAT(Connection conn,Date _pdate,String _subledger,
							   String _custtype,TGLCContent Lr_TGLC,
							   HTRContent Lr_HTR) throws Exception
	{
		BigDecimal _amt = BigDecimal.ZERO ;
		if( ("SE".equals(Lr_HTR.getReftype()) || "SH".equals(Lr_HTR.getReftype())) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			// Commission plus both VAT parts, summed in the same order as post_BUCOMVAT.
			_amt = fsutil.add(Lr_HTR.getCommsub(),Lr_HTR.getCommbroker());
			_amt = fsutil.add(_amt,Lr_HTR.getVatsub());
			_amt = fsutil.add(_amt,Lr_HTR.getVatbroker());
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}
	/*******************************************************************************
	 Procedure : P_HTR_SEDIFF_GAIN

	 Assumption : None

	 Return value : None

********************************************************************************/
	private void post_SEDIFF_GAIN(Connection conn,Date _pdate,TGLCContent Lr_TGLC , BigDecimal _amt) throws Exception
	{
		// Sell-side gain posting; identical to post_BUDIFF_GAIN except that the detail row carries
		// reference type SE.
		sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt ,"0",_pdate);
		sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",_pdate,"SE",
			_pdate,"00000",Lr_TGLC.getCustbranch(),Lr_TGLC.getCusttype(),Lr_TGLC.getCustacct(),Lr_TGLC.getCustcode(),
			Lr_TGLC.getMktid(),Lr_TGLC.getTeamid(),Lr_TGLC.getSubledger()," "," "," "," ","","",Lr_TGLC.getXchgmkt());
	}
		/*******************************************************************************
	 Procedure : P_HTR_SEDIFF_LOSS

	 Assumption : None

	 Return value : None

********************************************************************************/
	private void post_SEDIFF_LOSS(Connection conn,Date _pdate,TGLCContent Lr_TGLC , BigDecimal _amt) throws Exception
	{
		// Sell-side loss posting with reference type SE and reference number 00000, dimensions
		// again taken from the tglc row.
		sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt ,"0",_pdate);
		sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",_pdate,"SE",
			_pdate,"00000",Lr_TGLC.getCustbranch(),Lr_TGLC.getCusttype(),Lr_TGLC.getCustacct(),Lr_TGLC.getCustcode(),
			Lr_TGLC.getMktid(),Lr_TGLC.getTeamid(),Lr_TGLC.getSubledger()," "," "," "," ","","",Lr_TGLC.getXchgmkt());
	}
	/******************************************************************
	 Procedure : P_HTR_SEDUTY
	 Description : พ.ท. รับอนุมัติใบเพิ่ม/ลดหนี้ (ภาษี)

	 Assumption : None

	 Return value : None

********************************************************************/
	private void post_SEDUTY(Connection conn,Date _pdate,String _subledger,
							 String _custtype,TGLCContent Lr_TGLC,
							 HTRContent Lr_HTR) throws Exception
	{
		// Posts dutycust unchanged for SE and SH transactions that pass the filter.
		if( ("SE".equals(Lr_HTR.getReftype()) || "SH".equals(Lr_HTR.getReftype())) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,Lr_HTR.getDutycust(),"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,Lr_HTR.getDutycust(),"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}
	/*****************************************************************
	 Procedure : P_HTR_SEVAT
	 Description : พ.ท. รับอนุมัติใบเพิ่ม/ลดหนี้

	 Assumption : None

	 Return value : None

******************************************************************/
	private void post_SEVAT(Connection conn,Date _pdate,String _subledger,
							String _custtype,TGLCContent Lr_TGLC,
							HTRContent Lr_HTR) throws Exception
	{
		BigDecimal _amt = BigDecimal.ZERO ;
		if( ("SE".equals(Lr_HTR.getReftype()) || "SH".equals(Lr_HTR.getReftype())) &&
			brp511_chk_filter(conn,Lr_TGLC,Lr_HTR,_subledger,_custtype) )
		{
			// VAT only, sub plus broker part, for sell-side transactions.
			_amt = fsutil.add(Lr_HTR.getVatsub(),Lr_HTR.getVatbroker());
			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate());
			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_HTR.getRefdate(),Lr_HTR.getReftype(),
				Lr_HTR.getRefdate(),Lr_HTR.getRefno(),Lr_HTR.getTrxbranch(),_custtype,Lr_HTR.getCustacct(),
				Lr_HTR.getCustcode(),Lr_HTR.getTrxmktid(),Lr_HTR.getTrxteamid(),_subledger," "," "," "," ",
				Lr_HTR.getSharecode(),Lr_HTR.getPurpose(),Lr_HTR.getXchgmkt());
		}
	}

	// Turns a comma separated list into a quoted SQL list, e.g. a,b -> ('a','b')
	public String brp511_cuttext(String _text)
	{
		String _text1 = "" 	;
		// A null _text fails here with a NullPointerException; an empty one skips the loop and
		// yields ('').
		int _numtext  = _text.length();

		_text1 = "('" ;
		// Trace for a,b: ('a, then ('a',' at the comma, then ('a','b, closed below to ('a','b'). A
		// single quote in the input is doubled so it stays literal inside the SQL string, and
		// _text1 is trimmed before each append, so spaces are lost: a, b also gives ('a','b').
		for(int i = 0;i < _numtext; i++)
		{
			// Each comma closes the current quoted item and opens the next; a comma in the last
			// position is dropped, so a, gives ('a') rather than an empty trailing item.
			if(String.valueOf(_text.charAt(i)).equals(","))
			{
				if(i != _numtext-1)
				_text1 = _text1.trim() + "'" + _text.charAt(i) + "'";
			}
			else if(_text.charAt(i) == '\'')
				_text1 = _text1.trim() + "''";
			else
				_text1 = _text1.trim() + _text.charAt(i);
		}
		// Closes the final item and the list; chk_condition pastes the result straight into SQL
		// text.
		_text1 = _text1.trim() + "')";
		return(_text1);
	}

	/**
	 * Posts one transaction against every tglc row of its master table and branch whose command is
	 * one of the plain command names. _mastertbl is a prefix to which B or S is added. One
	 * TGLCContent instance is refilled for each row, so a post_ method only sees the current row's
	 * values.
	 */
	public void chk_command_htr(Connection conn,Date _pdate,String _subledger,
								String _custtype,String _mastertbl,
								HTRContent Lr_HTR , BigDecimal _amt) throws Exception
	{
		Trace.debug("chk_command_htr.....") ;
		TGLCContent Lr_TGLC = new TGLCContent();
		Lr_TGLC.init(getGlobal());
		// BU and BH select the B table and every other reference type the S table, e.g. a prefix P
		// with reference type SH becomes PS.
		if("BU".equals(Lr_HTR.getReftype()) || "BH".equals(Lr_HTR.getReftype()))
			_mastertbl = _mastertbl + "B" ;
		else
			_mastertbl = _mastertbl + "S"  ;
					
		// Rows are matched on the transaction branch; rows with branch X come back as well and are
		// filtered again per dimension by brp511_chk_filter.
		ResultSet rs_SelTGLC1 = C_SelTGLC1(conn,_mastertbl,Lr_HTR.getTrxbranch());
		try {
		while(rs_SelTGLC1.next())
		{
			// fetchResult overwrites the shared TGLCContent with the current row before dispatch.
			Lr_TGLC.fetchResult(rs_SelTGLC1);
			String r_command = Lr_TGLC.getCommand();

			Trace.debug("command : "+r_command);
			// Exact, case-sensitive command match; a command not listed here, including the
			// suffix-3 and DIFF names, is skipped without error. A buy command reaching an SE or
			// SH transaction still calls its post_ method, which then posts nothing because of its
			// reference-type gate.
			if("BUAMT" .equals(r_command))
				post_BUAMT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUCOM" .equals(r_command))
				post_BUCOM(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUVAT" .equals(r_command))
				post_BUVAT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUDUTY" .equals(r_command))
				post_BUDUTY(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUAMTXCOM" .equals(r_command))
				post_BUAMTXCOM(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUCOMVAT" .equals(r_command))
				post_BUCOMVAT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SEAMT" .equals(r_command))
				post_SEAMT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SECOM" .equals(r_command))
				post_SECOM(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SEVAT" .equals(r_command))
				post_SEVAT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SEDUTY" .equals(r_command))
				post_SEDUTY(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SEAMTXCOM" .equals(r_command))
				post_SEAMTXCOM(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SECOMVAT" .equals(r_command))
				post_SECOMVAT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SECOMCSH" .equals(r_command))
				post_SECOMCSH(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUCOMCSH" .equals(r_command))
				post_BUCOMCSH(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
		}
		} finally {
			// Closed in finally so an exception from a posting still releases the result set.
			rs_SelTGLC1.close();
		}
	}

/*************************************************************
** same as chk_command_htr, for the commands ending in 3
**************************************************************/

	public void chk_command_htr2(Connection conn,Date _pdate,String _subledger,
								 String _custtype,String _mastertbl,
								 HTRContent Lr_HTR , BigDecimal _amt) throws Exception
{
		// Reuses one TGLCContent for all rows, as chk_command_htr does.
		TGLCContent Lr_TGLC = new TGLCContent();
		Lr_TGLC.init(getGlobal());
		// Same B/S suffix rule as chk_command_htr.
		if("BU".equals(Lr_HTR.getReftype()) || "BH".equals(Lr_HTR.getReftype()))	
			_mastertbl = _mastertbl + "B";
		else
			_mastertbl = _mastertbl + "S";

		ResultSet rs_SelTGLC1 = C_SelTGLC1(conn,_mastertbl,Lr_HTR.getTrxbranch());
		try {

		while(rs_SelTGLC1.next())
		{
			Lr_TGLC.fetchResult(rs_SelTGLC1);
			String r_command = Lr_TGLC.getCommand();

			// The suffix-3 commands map to the same post_ methods as their plain names; no branch
			// here calls post_BUCOMCSH or post_SECOMCSH, so rows with such commands are skipped.
			if("BUAMT3" .equals(r_command))
				post_BUAMT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUCOM3" .equals(r_command))
				post_BUCOM(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUVAT3" .equals(r_command))
					post_BUVAT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUDUTY3" .equals(r_command))
					post_BUDUTY(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("BUAMTXCOM3" .equals(r_command))
				post_BUAMTXCOM(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if ("BUCOMVAT3" .equals(r_command))
				post_BUCOMVAT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SEAMT3" .equals(r_command))
				post_SEAMT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SECOM3" .equals(r_command))
				post_SECOM(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SEVAT3" .equals(r_command))
				post_SEVAT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SEDUTY3" .equals(r_command))
				post_SEDUTY(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SEAMTXCOM3" .equals(r_command))
				post_SEAMTXCOM(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
			else if("SECOMVAT3" .equals(r_command))
				post_SECOMVAT(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_HTR);
		}
		} finally {
			// Released even when a posting throws.
			rs_SelTGLC1.close();
		}
}

	/**
	 * Builds the extra and-conditions used by process_command_htrgainloss from a tglc row: each
	 * non-empty field other than the wildcard X becomes column in (list) via brp511_cuttext, and
	 * empty or X fields add nothing. Branch, market and team fields map to the trxbranch, trxmktid
	 * and trxteamid columns. Example: custtype A,B with every other field X gives and custtype in
	 * ('A','B').
	 */
	public String chk_condition(TGLCContent Lr_TGLC)
	{
		String Condition = "" ;
		// The field values go into the statement text rather than bound parameters, so
		// brp511_cuttext's quote doubling is what keeps a quote inside a value literal.
		if(Lr_TGLC.getXchgmkt().length() > 0 && !"X".equals(Lr_TGLC.getXchgmkt()))
			Condition = Condition.trim() + " and xchgmkt in "+ brp511_cuttext(Lr_TGLC.getXchgmkt());
		if(Lr_TGLC.getCustbranch().length() > 0 && !"X".equals(Lr_TGLC.getCustbranch()))
			Condition = Condition.trim() + " and trxbranch in "+ brp511_cuttext(Lr_TGLC.getCustbranch());
		if(Lr_TGLC.getCusttype().length() > 0 && !"X".equals(Lr_TGLC.getCusttype()))
			Condition = Condition.trim() + " and custtype in "+ brp511_cuttext(Lr_TGLC.getCusttype());
		if(Lr_TGLC.getCustacct().length() > 0 && !"X".equals(Lr_TGLC.getCustacct()))
			Condition = Condition.trim() + " and custacct in "+ brp511_cuttext(Lr_TGLC.getCustacct());
		if(Lr_TGLC.getCustcode().length() > 0 && !"X".equals(Lr_TGLC.getCustcode()))
			Condition = Condition.trim() + " and custcode in "+ brp511_cuttext(Lr_TGLC.getCustcode());
		if(Lr_TGLC.getMktid().length() > 0 && !"X".equals(Lr_TGLC.getMktid()))
			Condition = Condition.trim() + " and trxmktid in "+ brp511_cuttext(Lr_TGLC.getMktid());
		if(Lr_TGLC.getTeamid().length() > 0 && !"X".equals(Lr_TGLC.getTeamid()))
			Condition = Condition.trim() + " and trxteamid in "+ brp511_cuttext(Lr_TGLC.getTeamid());
		if(Lr_TGLC.getSubledger().length() > 0 && !"X".equals(Lr_TGLC.getSubledger()))
			Condition = Condition.trim() + " and subledger in "+ brp511_cuttext(Lr_TGLC.getSubledger());
		if(Lr_TGLC.getSettleid().length() > 0 && !"X".equals(Lr_TGLC.getSettleid()))
			Condition = Condition.trim() + " and settleid in "+ brp511_cuttext(Lr_TGLC.getSettleid());
		if(Lr_TGLC.getSharetype().length() > 0 && !"X".equals(Lr_TGLC.getSharetype()))
			Condition = Condition.trim() + " and sharetype in "+ brp511_cuttext(Lr_TGLC.getSharetype());
		return (Condition) ;
	}
	/**
	 * Extends the base version text with this class and its revision marker, ending with a
	 * newline.
	 */
	@Override
	public String fetchVersion()
	{
		return super.fetchVersion()+
		SBRP511S1.class+
		"=$Revision: FS-20131218-103040 $"+
		"\n";
	}
	/**
	 * Reads the gldaybefore property stored by setGLDayBefore; initial forwards it to sbrp599, so
	 * it must be set before initial runs.
	 */
	public String getGLDayBefore()
	{
		return getProperty("gldaybefore");
	}
	/**
	 * Prepares the helpers: stores the post system value in PS, rebuilds kn0001 and sbrp599 on the
	 * global bean, links each to this unit with obtain and initialises it with the connection. The
	 * settings copied into sbrp599 are read once here, so later changes on this unit do not reach
	 * sbrp599 until initial runs again.
	 */
	public void initial(Connection conn,PostSystemValue _ps) throws Exception
	{
		this.PS = _ps ;
		
		kn0001 = new KN0001(getGlobal());
		kn0001.obtain(this);
		kn0001.initial(conn,PS);
		
		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		// Program name, user, branch, GL-day-before and post date are copied from this unit before
		// sbrp599.initial, so they must be set on this unit beforehand.
		sbrp599.setProgname(getProgname());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setGLDayBefore(getGLDayBefore());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn,PS);
	}
	/**
	 * Posts the difference between two summed costs for one tglc row whose command is a DIFF name.
	 * It totals htrlcost and htrcost from the configured table for rows on _pdate whose reference
	 * type is the command's first two letters, narrowed by chk_condition, and subtracts htrcost
	 * from htrlcost. A negative difference is negated and posted only for BUDIFF_GAIN or
	 * SEDIFF_LOSS, a positive one only for BUDIFF_LOSS or SEDIFF_GAIN; zero, or any other command,
	 * posts nothing.
	 */
	public void process_command_htrgainloss(Connection conn,Date _pdate,TGLCContent Lr_TGLC) throws Exception
	{
		Trace.debug("process_command_htrgainloss.....") ;
		String Condition = "";
		BigDecimal  _amt = BigDecimal.ZERO ;
		BigDecimal htrl_amt = BigDecimal.ZERO ;
		BigDecimal htr_amt = BigDecimal.ZERO ;

		// The source table name comes from configuration under the key htrgainloss_table2 and is
		// pasted into the statement text.
		String htrgainloss_table2 = getTableName(conn,"htrgainloss_table2");
		KnSQL sql = new KnSQL(this) ;
		Condition = chk_condition(Lr_TGLC);
		sql.append("select sum(htrlcost) as htrlcost,sum(htrcost) as htrcost");
		sql.append("  from "+htrgainloss_table2+" ");
		sql.append(" where s_refdate =?refdate");
		sql.append(" and s_reftype =?reftype");
		sql.append(Condition);
		sql.setParameter("refdate",_pdate);
		// Reference type is the command's first two characters, e.g. SEDIFF_GAIN filters on SE; a
		// null or empty command binds an empty reference type.
		if(Lr_TGLC.getCommand() != null && !"".equals(Lr_TGLC.getCommand()))
			sql.setParameter("reftype",Lr_TGLC.getCommand().substring(0,2));
		else
			sql.setParameter("reftype","");
		ResultSet C_SelGL_HTR =  sql.executeQuery(conn);
		try {

		// SUM without GROUP BY returns one row even when nothing matches, with null totals; those
		// nulls become zero below so the subtraction still runs.
		if (C_SelGL_HTR != null && C_SelGL_HTR.next()) {
			htrl_amt = C_SelGL_HTR.getBigDecimal("htrlcost");
			htr_amt = C_SelGL_HTR.getBigDecimal("htrcost");
			Trace.debug("[htrl_amt:"+htrl_amt+"] , [htr_amt:"+htr_amt+"]");
			if(htrl_amt == null) htrl_amt = G_ZERO;
			if(htr_amt == null) htr_amt = G_ZERO;
			// Example: htrlcost 1,200 and htrcost 1,000 give 200, posted by BUDIFF_LOSS or
			// SEDIFF_GAIN; 1,000 against 1,200 give -200, posted as 200 by BUDIFF_GAIN or
			// SEDIFF_LOSS.
			_amt = fsutil.minus(htrl_amt,htr_amt);
			if(!fsutil.eq(_amt,G_ZERO))
			{
				if(fsutil.lt(_amt,G_ZERO))
				{
					// Multiplying by -1 makes the posted amount positive; the direction is carried
					// by which command row receives it.
					_amt = fsutil.multiply(_amt,BigDecimal.ONE.negate());
					if(Lr_TGLC.getCommand() != null && "BUDIFF_GAIN".equals(Lr_TGLC.getCommand()) )
						post_BUDIFF_GAIN(conn,_pdate,Lr_TGLC,_amt);
					else if(Lr_TGLC.getCommand() != null && "SEDIFF_LOSS".equals(Lr_TGLC.getCommand()) )
						post_SEDIFF_LOSS(conn,_pdate,Lr_TGLC,_amt);
				}
				else
				{
					if(Lr_TGLC.getCommand() != null && "BUDIFF_LOSS".equals(Lr_TGLC.getCommand()) )
						post_BUDIFF_LOSS(conn,_pdate,Lr_TGLC,_amt);
					else if(Lr_TGLC.getCommand() != null && "SEDIFF_GAIN".equals(Lr_TGLC.getCommand()) )
						post_SEDIFF_GAIN(conn,_pdate,Lr_TGLC,_amt);
				}
			}
		}
		} finally {
			// Released in finally, so a failing posting does not leave the result set open.
			C_SelGL_HTR.close();
		}
	}
	/**
	 * Stores the value later read by getGLDayBefore and passed to sbrp599 during initial.
	 */
	public void setGLDayBefore(String GLDayBefore)
	{
		setProperty("gldaybefore", GLDayBefore);
	}
}
