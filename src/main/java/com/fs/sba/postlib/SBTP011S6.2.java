package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.MBFSContent;
import com.fs.dev.smart.db.TTRNContent;
import com.fs.dev.smart.lib.CompanyLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * The G_ fields keep state between calls on one instance, including the last account checked and
 * its closed flag.
 */
public class SBTP011S6 extends SBAPostUnit {
	private StockLibrary					stlib					= new StockLibrary();
	
	private String G_credit_reftype = "CN";
	private String G_debit_reftype = "DN";
	
	private String G_fair_contractnote_isCN = "1";			// 0 : E.Q. = DN	1 : E.Q. = CN
			
	/**
	 * Customer type whose remains are always cleared during re-netting.
	 */
	private String G_port_custtype = "5";
	/**
	 * Customer type treated as inflag "1" unless X mode is on.
	 */
	private String G_subbroke_custtype = "3";	
	/**
	 * "1" turns on FIFO spreading of the net amount through the temp jcdd table.
	 */
	private String G_NETAMTFIFO = "0";
	private String G_TAXREFERBRANCH = "0";
	
	private String G_XMODE_FLAG = null;
	
	private boolean G_Accisclosed = false;
	private String G_account = "xxxx";
	
	private String G_msg = "";
	private BigDecimal G_zero = BigDecimal.ZERO;
	
	private void Ex_InsMBFS1(Connection conn,String _action,String _reposttype,Date _repostdate,String _repostno,String _cdreftype,Date _cdrefdate,String _cdrefno,int _cdseqno) throws Exception{
		MBFSContent Lr_MBFS = new MBFSContent();
		Lr_MBFS.init(getGlobal());
		Lr_MBFS.setAction                (_action);
		Lr_MBFS.setReposttype            (_reposttype);
		Lr_MBFS.setRepostdate            (_repostdate);
		Lr_MBFS.setRepostno              (_repostno);
		Lr_MBFS.setCdreftype             (_cdreftype);
		Lr_MBFS.setCdrefdate             (_cdrefdate);
		Lr_MBFS.setCdrefno               (_cdrefno);
		Lr_MBFS.setCdseqno               (_cdseqno);
		Lr_MBFS.insert                   (conn);
	}

	private void Ex_InsTTRN1(Connection conn,String _runtype,Date _effdate,String _branch,String _runno) throws Exception{
		TTRNContent Lr_TTRN = new TTRNContent();

		
		Lr_TTRN.init(getGlobal());
		Lr_TTRN.setRuntype               (_runtype);
		Lr_TTRN.setEffdate               (_effdate);
		Lr_TTRN.setBranch                (_branch);
		Lr_TTRN.setRunno                 (_runno);
		Lr_TTRN.insert                   (conn);
	}

	/**
	 * Points the jcdd row named by the map's reftype, refdate, refno and seqno at the given
	 * contract note and copies its three remain amounts. The map values must be of the cast types
	 * or a ClassCastException is thrown.
	 */
	private void Ex_UpdJCDD1(Connection conn,String _reftype,Date _refdate,String _refno,int _seqno,HashMap Lr_JCDD,String _trxbranch,String _trxmktid,String _trxsettleid,String _trxteamid,Date _duedate) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_cdreftype        = ?s_cdreftype, ");
		knsql.append("    s_cdrefdate        = ?s_cdrefdate, ");
		knsql.append("    s_cdrefno          = ?s_cdrefno, ");
		knsql.append("    s_cdseqno          = ?s_cdseqno, ");
		knsql.append("    s_remainamt        = ?s_remainamt, ");
		knsql.append("    s_dueremainamt     = ?s_dueremainamt, ");
		knsql.append("    s_chqpassremainamt = ?s_chqpassremainamt, ");
		knsql.append("    s_trxbranch        = ?s_trxbranch, ");
		knsql.append("    s_trxmktid         = ?s_trxmktid, ");
		knsql.append("    s_trxsettleid      = ?s_trxsettleid, ");
		knsql.append("    s_trxteamid        = ?s_trxteamid, ");
		knsql.append("    s_duedate          = ?s_duedate ");
		knsql.append(" where s_reftype       = ?s_reftype ");
		knsql.append("   and s_refdate       = ?s_refdate ");
		knsql.append("   and s_refno         = ?s_refno ");
		knsql.append("   and s_seqno         = ?s_seqno ");
		knsql.setParameter("s_cdreftype", _reftype);
		knsql.setParameter("s_cdrefdate", _refdate);
		knsql.setParameter("s_cdrefno", _refno);
		knsql.setParameter("s_cdseqno", _seqno);
		knsql.setParameter("s_remainamt"       , (BigDecimal)Lr_JCDD    .get("remainamt")   );
		knsql.setParameter("s_dueremainamt"    , (BigDecimal)Lr_JCDD    .get("dueremainamt"));
		knsql.setParameter("s_chqpassremainamt", (BigDecimal)Lr_JCDD    .get("chqpassremainamt"));
		knsql.setParameter("s_trxbranch"       , _trxbranch        );
		knsql.setParameter("s_trxmktid"        , _trxmktid         );
		knsql.setParameter("s_trxsettleid"     , _trxsettleid      );
		knsql.setParameter("s_trxteamid"       , _trxteamid        );
		knsql.setParameter("s_duedate"         , _duedate              );
		knsql.setParameter("s_reftype"         , (String)Lr_JCDD .get("reftype")          );
		knsql.setParameter("s_refdate"         , (Date)Lr_JCDD   .get("refdate")            );
		knsql.setParameter("s_refno"           , (String)Lr_JCDD .get("refno")            );
		knsql.setParameter("s_seqno"           , (Integer)Lr_JCDD.get("seqno")            );
		knsql.executeUpdate(conn);
	}

	/**
	 * Update Jcdd
	 * @param conn
	 * @param _transtype
	 */
	private void Ex_UpdJCDD2(Connection conn,String _transtype,String _trxteamid,String _reftype,Date _refdate,String _refno,int _seqno) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_transtype2   = ?s_transtype2, ");
		knsql.append("    s_trxteamid    = ?s_trxteamid ");
		knsql.append(" where s_seqno     = ?s_seqno ");
		knsql.append("   and s_refdate   = ?s_refdate ");
		knsql.append("   and s_refno     = ?s_refno ");
		knsql.append("   and s_reftype   = ?s_reftype ");
		knsql.setParameter("s_transtype2", _transtype);
		knsql.setParameter("s_trxteamid" , _trxteamid );
		knsql.setParameter("s_reftype" , _reftype );
		knsql.setParameter("s_refdate" , _refdate );
		knsql.setParameter("s_refno" , _refno );
		knsql.setParameter("s_seqno" , _seqno );
		knsql.executeUpdate(conn);
	}

	/**
	 * Same as Ex_UpdJCDD1 but also sets transtype2 and leaves the due date as it is.
	 */
	private void Ex_UpdJCDD3(Connection conn,String _reftype,Date _refdate,String _refno,int _seqno,HashMap Lr_JCDD,String _transtype2,String _trxbranch,String _trxmktid,String _trxsettleid,String _trxteamid) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_cdreftype        = ?s_cdreftype, ");
		knsql.append("    s_cdrefdate        = ?s_cdrefdate, ");
		knsql.append("    s_cdrefno          = ?s_cdrefno, ");
		knsql.append("    s_cdseqno          = ?s_cdseqno, ");
		knsql.append("    s_remainamt        = ?s_remainamt, ");
		knsql.append("    s_dueremainamt     = ?s_dueremainamt, ");
		knsql.append("    s_chqpassremainamt = ?s_chqpassremainamt, ");
		knsql.append("    s_transtype2       = ?s_transtype2, ");
		knsql.append("    s_trxbranch        = ?s_trxbranch, ");
		knsql.append("    s_trxmktid         = ?s_trxmktid, ");
		knsql.append("    s_trxsettleid      = ?s_trxsettleid, ");
		knsql.append("    s_trxteamid        = ?s_trxteamid ");
		knsql.append(" where s_seqno         = ?s_seqno ");
		knsql.append("   and s_refdate       = ?s_refdate ");
		knsql.append("   and s_refno         = ?s_refno ");
		knsql.append("   and s_reftype       = ?s_reftype ");
		knsql.setParameter("s_cdreftype", _reftype);
		knsql.setParameter("s_cdrefdate", _refdate);
		knsql.setParameter("s_cdrefno", _refno);
		knsql.setParameter("s_cdseqno", _seqno);
		knsql.setParameter("s_remainamt"       , (BigDecimal)Lr_JCDD    .get("remainamt")   );
		knsql.setParameter("s_dueremainamt"    , (BigDecimal)Lr_JCDD    .get("dueremainamt"));
		knsql.setParameter("s_chqpassremainamt", (BigDecimal)Lr_JCDD    .get("chqpassremainamt"));
		knsql.setParameter("s_transtype2"      , _transtype2        );
		knsql.setParameter("s_trxbranch"       , _trxbranch        );
		knsql.setParameter("s_trxmktid"        , _trxmktid         );
		knsql.setParameter("s_trxsettleid"     , _trxsettleid      );
		knsql.setParameter("s_trxteamid"       , _trxteamid        );
		knsql.setParameter("s_reftype"         , (String)Lr_JCDD .get("reftype")          );
		knsql.setParameter("s_refdate"         , (Date)Lr_JCDD   .get("refdate")            );
		knsql.setParameter("s_refno"           , (String)Lr_JCDD .get("refno")            );
		knsql.setParameter("s_seqno"           , (Integer)Lr_JCDD.get("seqno")            );
		knsql.executeUpdate(conn);
	}	
	private void Ex_UpdJCDD4(Connection conn,BigDecimal _remainamt,BigDecimal _dueremainamt,BigDecimal _chqpassremainamt,String _reftype,Date _refdate,String _refno,int _seqno) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_remainamt        = ?s_remainamt, ");
		knsql.append("    s_dueremainamt     = ?s_dueremainamt, ");
		knsql.append("    s_chqpassremainamt = ?s_chqpassremainamt ");
		knsql.append(" where s_seqno         = ?s_seqno ");
		knsql.append("   and s_refdate       = ?s_refdate ");
		knsql.append("   and s_refno         = ?s_refno ");
		knsql.append("   and s_reftype       = ?s_reftype ");
		knsql.setParameter("s_remainamt"          ,_remainamt          );
		knsql.setParameter("s_dueremainamt"       ,_dueremainamt       );
		knsql.setParameter("s_chqpassremainamt"   ,_chqpassremainamt   );
		knsql.setParameter("s_reftype"            ,_reftype            );
		knsql.setParameter("s_refdate"            ,_refdate            );
		knsql.setParameter("s_refno"              ,_refno              );
		knsql.setParameter("s_seqno"              ,_seqno              );
		knsql.executeUpdate(conn);
	}
	/**
	 * Update JCDD
	 * @param conn
	 * @param _transtype
	 */
	private void Ex_UpdJCDD5(Connection conn,String _transtype,String _trxteamid,Date _pdate,String _custacct,String _custcode) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_transtype2    = ?s_transtype2, ");
		knsql.append("    s_trxteamid     = ?s_trxteamid ");
		// Only rows with transtype1 '1' and transtype2 still '0' are matched. Once transtype2 is
		// set to a non-zero value, running this again does not touch those rows.
		knsql.append(" where s_cdrefdate  = '999991231' ");
		knsql.append("   and s_editdate   = ?s_editdate ");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '0' ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		knsql.setParameter("s_transtype2", _transtype);
		knsql.setParameter("s_trxteamid" , _trxteamid);
		knsql.setParameter("s_editdate"  , _pdate    );
		knsql.setParameter("s_custacct"  , _custacct );
		knsql.setParameter("s_custcode"  , _custcode );
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Overwrites the running number for one runtype, date and branch. If no such row exists,
	 * nothing is updated.
	 */
	private void Ex_UpdTTRN1(Connection conn,String _runno,String _runtype,Date _effdate,String _branch) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update ttrn set s_runno = ?s_runno ");
		knsql.append(" where s_runtype = ?s_runtype ");
		knsql.append("   and s_effdate = ?s_effdate ");
		knsql.append("   and s_branch  = ?s_branch ");
		knsql.setParameter("s_runno", _runno);
		knsql.setParameter("s_runtype", _runtype);
		knsql.setParameter("s_effdate", _effdate);
		knsql.setParameter("s_branch", _branch);
		knsql.executeUpdate(conn);
	}
	
	// a zero amount counts as a debit note only when zero is not treated as a credit note
	private boolean is_DN(BigDecimal _amt) throws Exception{
		boolean _result = false;
		if(fsutil.eq(G_fair_contractnote_isCN, "1")){
			if(fsutil.lt(_amt, G_zero) ){
				_result = true;
			}
		}else if(fsutil.le(_amt, G_zero) ){
			_result = true;
		}
		return _result;
	}
	/**
	 * Get parameter .
	 * @param conn
	 * @throws Exception 
	 */
	private void prepareTCC2(Connection conn) throws Exception{
		TemporaryTable t1 = createTemporaryTable("tempjcdd");
		// The table is created to get its name, then dropped, so the select below can build it
		// again under that name with jcdd's column types.
		String jcdd_temptable = t1.create(conn, false);
		t1.drop(conn);
		// tax reference numbering by branch
		G_TAXREFERBRANCH = dblib.getTCC2String(conn,"TAXREFERBYBRANCH", "TRADE" , PS.KNDATE);
		// A missing or empty setting falls back to "0", numbering by head office without a branch
		// prefix.
		if(G_TAXREFERBRANCH == null || fsutil.eq(G_TAXREFERBRANCH, "")){
			G_TAXREFERBRANCH = "0";
		}
		boolean informix = KN0001.isINFORMIX(conn);
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_reftype, s_refdate, s_refno, s_seqno, s_subtype, s_amt, ");
		knsql.append("       s_remainamt, s_dueremainamt, s_chqpassremainamt ");
		if(!informix){
			knsql.append("into "+jcdd_temptable+" ");
		}
		knsql.append("  from jcdd ");
		// The false condition copies only the column layout and no rows. Informix needs the "into
		// temp" clause after the where, other databases take "into" before "from".
		knsql.append(" where 1 = 2 ");
		if(informix){
			knsql.append(" into temp "+jcdd_temptable+" with no log");
		}
		knsql.executeUpdate(conn);
	}
					
	/**
	 * Get next refean number in system .
	 * @param conn
	 * @param _reftype
	 * @param _refdate
	 * @return reftype, refdate and refno of the new number
	 * @throws Exception 
	 */
	private HashMap sbtp011_6_gettaxrefer(Connection conn,String _reftype,Date _refdate) throws Exception{
		String _buffrefno = null;
		int _runno = 0;
		String _refno = C_UpdateRunno1(conn,_reftype,_refdate,CompanyLibrary.getHeadOffice(conn));
		if(_refno == null){
			_refno = "00000001";
			Ex_InsTTRN1(conn,_reftype,_refdate,CompanyLibrary.getHeadOffice(conn),_refno);
		}else{
			// Increments the stored counter and pads it to 8 digits, e.g. "00000041" becomes
			// "00000042". parseInt throws on a counter that is not all digits.
			_runno = Integer.parseInt(_refno) + 1;
			_refno = bformat.formatDecimal(_runno,"00000000");
			Ex_UpdTTRN1(conn,_refno,_reftype,_refdate,CompanyLibrary.getHeadOffice(conn));
		}
		_buffrefno = bformat.formatDecimal(_runno,"0000000#");
		
		HashMap _hash = new HashMap();
		_hash.put("reftype",_reftype);
		_hash.put("refdate",_refdate);
		_hash.put("refno",_buffrefno);
		
		return _hash;
	}
	
	/**
	 * Get next refean number in system, prefixed by the branch unless numbering is by head office.
	 * @param conn
	 * @param _reftype
	 * @param _refdate
	 * @param _branch
	 * @return reftype, refdate and refno of the new number
	 * @throws Exception 
	 */
	private HashMap sbtp011_6_gettaxreferbranch(Connection conn,String _reftype,Date _refdate,String _branch) throws Exception{
		String _refno = null;
		String _buffrefno = null;
		int _runno = 0;
		// With flag "1" the counter is kept per branch. Otherwise all branches share the
		// head-office counter.
		if(fsutil.eq(G_TAXREFERBRANCH, "1")){
			_refno = C_UpdateRunno1(conn,_reftype,_refdate,_branch);
		}else{
			_refno = C_UpdateRunno1(conn,_reftype,_refdate,CompanyLibrary.getHeadOffice(conn));
		}
		if(_refno == null){
			_refno = "00000001";
			Ex_InsTTRN1(conn,_reftype,_refdate,_branch,_refno);
		}else{
			_runno = Integer.parseInt(_refno) + 1;
			_refno = bformat.formatDecimal(_runno,"00000000");
			Ex_UpdTTRN1(conn,_refno,_reftype,_refdate,CompanyLibrary.getHeadOffice(conn));
		}
		// Any flag value other than "0" puts the trimmed branch in front of the 8-digit number and
		// reparses it as an int, e.g. branch "01" and "00000042" give 100000042. Integer.parseInt
		// throws once the combined value passes 2147483647, e.g. branch "25" gives "2500000042".
		if(!fsutil.eq(G_TAXREFERBRANCH, "0")){
			_refno = _branch.trim() + _refno;
			_runno = Integer.parseInt(_refno);
		}
		_buffrefno = bformat.formatDecimal(_runno,"0000000#");
		
		HashMap _hash = new HashMap();
		_hash.put("reftype",_reftype);
		_hash.put("refdate",_refdate);
		_hash.put("refno",_buffrefno);
		
		return _hash;
	}
	
	/**
	 * Initial ReNetAmt FIFO.
	 * @param conn
	 * @throws Exception 
	 */
	private void sbtp011_6_init_renetamt(Connection conn) throws Exception{
		// Clears the temp rows from an earlier run before new ones are kept.
		if(fsutil.eq(G_NETAMTFIFO, "1")){
			Ex_DelTEMPJCDD1(conn);
		}	
	}
	/**
	 * Get account is closed ? .
	 * @param conn
	 * @param refconn
	 * @param _account
	 * @param _pdate
	 * @return closed flag, looked up again only when the account changes
	 */
	private boolean sbtp011_6_isClosed(Connection conn,Connection refconn,String _account,Date _pdate) throws Exception{
		Date _closedate = null;
		// The close date is looked up again only when the account differs from the last one seen,
		// so "xxxx" makes the first call always look up. A missing close date counts as closed.
		if(!fsutil.eq(_account,G_account)){
			_closedate = C_SelTCAClose(conn,refconn,_account,_pdate);
			if(_closedate == null){
				G_Accisclosed   = true;
			}else{
				G_Accisclosed   = false;
			}
			G_account       = _account;
		}
		return G_Accisclosed;
	}
	/**
	 * keeping docinfo to run ReNetAmt.
	 * @param conn
	 * @param Lr_ArrayJCDD
	 * @throws Exception 
	 */
	private void sbtp011_6_keep_renetamt(Connection conn,HashMap Lr_ArrayJCDD) throws Exception{
		// Keeps this jcdd entry for the later FIFO re-net.
		if(fsutil.eq(G_NETAMTFIFO, "1")){
			Ex_InsTEMPJCDD1(conn,Lr_ArrayJCDD);
		}	
	}

	/**
	 * Update Remain by ReNetAmt on TEMPJCDD 
	 * @param conn
	 * @param _fn_flag
	 * @param _custtype 
	 * @param _amt
	 * @throws Exception
	 */
	private void sbtp011_6_renetamt(Connection conn,String _fn_flag,String _cdreftype,String _custtype,BigDecimal _amt) throws Exception{
		String _inflag = null;
		String l_reftype = null;
		String l_subtype = null;
		Date   l_refdate = null;
		String l_refno   = null;
		int    l_seqno   = 0;
		BigDecimal l_amt = G_zero;
		BigDecimal l_remainamt = G_zero;
		BigDecimal l_dueremainamt = G_zero;
		BigDecimal l_chqpassremainamt = G_zero;
		// With FIFO off this does nothing, like the init and keep steps, so all three must agree
		// on G_NETAMTFIFO.
		if(fsutil.eq(G_NETAMTFIFO, "1")){
			dumpLog("--- Run ReNetAmt ---");
			ResultSet rs_jcdd = C_SelTEMPJCDD1(conn);
			while(rs_jcdd.next()){
				l_reftype = rs_jcdd .getString("s_reftype");
				l_refdate = rs_jcdd .getDate("s_refdate");
				l_refno   = rs_jcdd .getString("s_refno");
				l_seqno   = rs_jcdd .getInt("s_seqno");
				
				// Sub-broker customers outside X mode count as inflag "1" without a lookup. Every
				// other customer gets the flag from the stock library.
				if(fsutil.eq(_custtype, G_subbroke_custtype) && !fsutil.eq(G_XMODE_FLAG, "1")){
					_inflag = "1";
				}else{
					_inflag = stlib.getInFlag(conn, "A", l_reftype, l_subtype, "9");
				}
				
				// Only inflag "1" with a debit note, or inflag "0" with a credit note, takes a
				// share of the amount. The opposite pairs get zero. Any other combination keeps
				// the values of the previous row, or zero on the first row, because these locals
				// live outside the loop.
				if ( fsutil.eq(_inflag,"1") && fsutil.eq(_cdreftype,G_debit_reftype) ) {
					// The row takes the smaller of the amount still to spread and l_amt, and that
					// share is subtracted, so rows later in the result order get only what is
					// left.
					if ( fsutil.lt(_amt,l_amt) ) {
						l_remainamt = _amt;
					} else {
						l_remainamt = l_amt;
					}
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
					_amt = _amt.subtract(l_remainamt);
				} else if(fsutil.eq(_inflag,"0") && fsutil.eq(_cdreftype, G_debit_reftype)){
					l_remainamt = G_zero;			
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
				} else if(fsutil.eq(_inflag,"0") && fsutil.eq(_cdreftype, G_credit_reftype)){
					if ( fsutil.lt(_amt,l_amt) ) {
						l_remainamt = _amt;
					} else {
						l_remainamt = l_amt;
					}
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
					_amt = _amt.subtract(l_remainamt);
				} else if(fsutil.eq(_inflag,"1") && fsutil.eq(_cdreftype,G_credit_reftype)){
					l_remainamt = G_zero;
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
				}
				// no remain for the port customer type
				if ( fsutil.eq(_custtype,G_port_custtype) ) {
					l_remainamt = G_zero;
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
				}
				// no remain for debit notes with fn_flag 4
				if ( fsutil.eq(_fn_flag,"4") && fsutil.eq(_cdreftype,G_debit_reftype) ) {
					// Only remainamt is cleared here; the due and cheque-pass remains keep their
					// values.
					l_remainamt = G_zero;
				}
				
				G_msg = "Refer ["+l_reftype+"-"+rs_jcdd.getDate("s_refdate")+"-"+rs_jcdd.getString("s_refno")+"]"+
						" Amt ["+l_remainamt+"]";
				dumpLog(G_msg);
				
				// The update is keyed by the row just read, so each temp row writes back only its
				// own jcdd entry.
				Ex_UpdJCDD4(conn, l_remainamt,l_dueremainamt,l_chqpassremainamt,l_reftype,l_refdate,l_refno,l_seqno);
			}
			rs_jcdd.close();
		}
	}
}
