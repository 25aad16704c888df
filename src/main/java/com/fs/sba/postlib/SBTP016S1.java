/*
 * Posts credit-balance settlements for paytype '60' and stages each settled detail in a temporary
 * tjcdd table before turning it into a jcbl balance record. The first pass walks pending
 * credit-note rows in mcq, loads each matching jcdm header, spreads its remaining amount over the
 * header's jcdd details, and writes the detail and header vouchers (JRPD/JRCQ, then JRPM/JCQ). The
 * second pass zeroes qualifying debit-note headers in jcdm and stages their details as well.
 * initial must run before mainpost_CreditBalance, because it sets PS and builds the SBTP016S2
 * helper that assigns jcbl sequence numbers and updates mcbl. keep_JRPD and keep_JRCQ carry the
 * current voucher numbering from detail generation to header generation.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCBLTContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.JRPDContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.TCBRContent;
import com.fs.dev.smart.db.TCBSContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.JCBLCreditBalanceLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Post Credit Balance.<br>
 * <b>Classname:</b>SBTP016S1
 * 
 * @version $Revision: FS-20131218-103040 $
 */
public class SBTP016S1 extends SBAPostUnit{
	/**
	 * Replaced in initial by an instance built with the global bean; supplies trading-unit info
	 * for vouchers and the TRADE receive info for the clearing bank.
	 */
	private AccountLibrary  alib 			= new AccountLibrary();
	private GenerateRefer   grefer 			= GenerateRefer.getInstance();
	/**
	 * Null until initial runs; post_create_JCBL uses it for jcbl sequence numbers and mcbl
	 * updates, so initial is a precondition for posting.
	 */
	private SBTP016S2 		sbtp016_2 		= null;
	/**
	 * G_custacct, G_custcode, G_account and G_xchgmkt hold the account key whose mcbl cash balance
	 * was read last, so the balance is queried again only when consecutive mcq rows change
	 * account.
	 */
	private String			G_custacct 		= null;
	private String			G_custcode 		= null;
	private String			G_account 		= null;
	private String          G_xchgmkt       = null;
	/**
	 * Effective date used for future-dated DN headers in sbtp016_1_Gen_JRPM_JCQ; it applies only
	 * when not null, otherwise the posting date is used.
	 */
	private Date			G_Effdate 		= null;
	/**
	 * Kept at instance level so the voucher reference and running rpseqno survive between detail
	 * calls; sbtp016_1_Gen_JRPM_JCQ later reads its reference and trading-unit fields for the
	 * header.
	 */
	private JRPDContent 	keep_JRPD 		= new JRPDContent();
	/**
	 * Holds the cd reference of the last detail voucher written; sbtp016_1_Gen_JRPD_JRCQ compares
	 * against it to decide whether a new voucher number is needed.
	 */
	private JRCQContent 	keep_JRCQ 		= new JRCQContent();
	private String 			G_msg 			= "";
	private BigDecimal      G_zero 			= BigDecimal.ZERO;
	/**
	 * Looks up the TCBR credit-balance rule for each staged detail in post_create_JCBL.
	 */
	private JCBLCreditBalanceLibrary  jcblib= new JCBLCreditBalanceLibrary(getGlobal());
	
	/**
	 * Delegates with a null global bean; one can be attached later through setGlobalBean.
	 */
	public SBTP016S1(){
		this((GlobalBean) null);
	}
	
	/**
	 * constructor.
	 * @param global
	 */
	public SBTP016S1(GlobalBean global){
		// Registers the unit under its program name with the base class before the global bean is
		// attached.
		super("SBTP016S1");
		setGlobalBean(global);
	}
	
	/**
	 * Resolves the physical name of the tjcdd staging table and removes every row, leaving the
	 * table structure in place.
	 */
	private void C_DelTJCDD(java.sql.Connection conn) throws Exception{
		String tableName = this.getTableName(conn, "tjcdd");
		KnSQL knsql = new KnSQL(this);
        knsql.append("delete from "+tableName+" ");
        knsql.executeUpdate(conn);
	}
	
	/**
	 * Details of one cd reference in refno order; used by the second pass, which stages every
	 * matching detail regardless of order.
	 */
	private java.sql.ResultSet C_SelJCDD(java.sql.Connection conn, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append(" order by s_refno ");
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * The ordering by subtype, reftype, refdate and refno fixes which details receive the header's
	 * remaining amount first in a partial settlement, since allocation stops once the budget
	 * reaches zero.
	 */
	private java.sql.ResultSet C_SelJCDD1(java.sql.Connection conn, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append(" order by s_subtype,s_reftype,s_refdate,s_refno ");
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Selects DN headers with custacct '6', paytype '60' and a positive remaining amount. Types 9
	 * and 5, and type 6 with transtype2 below '4' (a string comparison), qualify only when due on
	 * or before the posting date. Type 6 with transtype2 '4' qualifies at any due date, provided
	 * it has not been posted yet.
	 */
	private java.sql.ResultSet C_SelJCDM(java.sql.Connection conn, java.sql.Date _pdate)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jcdm ");
		knsql.append(" where s_cdreftype      = 'DN' ");
		knsql.append("   and s_custacct       = '6' ");
		knsql.append("   and ((((s_transtype1 = '9' or s_transtype1  = '5') ");
		knsql.append("    or (s_transtype1    = '6' and s_transtype2 < '4')) ");
		knsql.append("   and s_duedate       <= ?s_duedate) ");
		knsql.append("    or (s_transtype1    = '6' ");
		knsql.append("   and s_transtype2     = '4' ");
		knsql.append("   and s_postdate is null)) ");
		knsql.append("   and s_paytype        = '60' ");
		knsql.append("   and s_remainamt      > 0 ");
		knsql.append(" order by s_transtype1,s_cdreftype,s_cdrefdate,s_cdrefno ");
		
		knsql.setParameter("s_duedate",_pdate);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Reads a single jcdm header by its full cd reference; the caller uses only the first row.
	 */
	private java.sql.ResultSet C_SelJCDM2(java.sql.Connection conn, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jcdm ");
		knsql.append(" where s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns zero when no mcbl row matches the four-part account key; a SQL null balance comes
	 * back as null.
	 */
	private java.math.BigDecimal C_SelMCBL(java.sql.Connection conn, java.lang.String _custacct, java.lang.String _custcode, java.lang.String _account,java.lang.String _xchgmkt)
	throws Exception{
		java.math.BigDecimal result = java.math.BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_cashbalance ");
		knsql.append("  from mcbl ");
		knsql.append(" where s_custcode = ?s_custcode ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_account  = ?s_account ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		java.sql.ResultSet rs = knsql.executeQuery(conn);
		if((rs != null) && rs.next()) {
			result = rs.getBigDecimal("s_cashbalance");
		}
		rs.close();
		return result;
	}
	
	/**
	 * Selects pending CN payment rows: status '0', not yet printed, paytype '60', and an account
	 * accepted by fn_is_custacct('CBMARGIN'). The date and transtype rule matches C_SelJCDM but
	 * uses the settle date. Rows are sorted by account key first, so consecutive rows can reuse
	 * the cached cash balance.
	 */
	private java.sql.ResultSet C_SelMCQ1(java.sql.Connection conn, java.sql.Date _pdate)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mcq ");
		knsql.append(" where s_cdreftype      = 'CN' ");
		knsql.append("   and "+this.getDBPrefix()+"fn_is_custacct('CBMARGIN', s_custacct)     = '1' ");
		knsql.append("   and ((((s_transtype1 = '9' or s_transtype1  = '5') ");
		knsql.append("    or (s_transtype1    = '6' and s_transtype2 < '4')) ");
		knsql.append("   and s_settledate      <= ?s_settledate) ");
		knsql.append("    or (s_transtype1    = '6' and s_transtype2 = '4')) ");
		knsql.append("   and s_status         = '0' ");
		knsql.append("   and s_paytype        = '60' ");
		knsql.append("   and s_printdate is null ");
		knsql.append(" order by s_custacct,s_custcode,s_account,s_transtype1,s_cdrefdate,s_transtype2,s_cdrefno ");
		knsql.setParameter("s_settledate",_pdate);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Sums jcm pay amounts that join an mcq line (cd key plus cdseqno) to one detail reference and
	 * seqno. An aggregate without GROUP BY yields one row even when nothing matches, so the result
	 * can be null rather than zero.
	 */
	private java.math.BigDecimal C_SelMCQ3(java.sql.Connection conn,java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno,
			int _cdseqno,java.lang.String _reftype, java.sql.Date _refdate, java.lang.String _refno, int _seqno) throws Exception{
		java.math.BigDecimal result = java.math.BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(b.s_payamt) s_payamt ");
		knsql.append("  from mcq a,jcm b ");
		knsql.append(" where a.s_cdreftype = ?s_cdreftype ");
		knsql.append("   and a.s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and a.s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and a.s_cdseqno   = ?s_cdseqno ");
		knsql.append("   and a.s_paytype   = '60' ");
		knsql.append("   and b.s_reftype   = ?s_reftype ");
		knsql.append("   and b.s_refdate   = ?s_refdate ");
		knsql.append("   and b.s_refno     = ?s_refno ");
		knsql.append("   and b.s_seqno     = ?s_seqno ");
		knsql.append("   and a.s_cdreftype = b.s_cdreftype ");
		knsql.append("   and a.s_cdrefdate = b.s_cdrefdate ");
		knsql.append("   and a.s_cdrefno   = b.s_cdrefno ");
		knsql.append("   and a.s_cdseqno   = b.s_cdseqno ");
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.setParameter("s_cdseqno",_cdseqno);
		knsql.setParameter("s_reftype",_reftype);
		knsql.setParameter("s_refdate",_refdate);
		knsql.setParameter("s_refno",_refno);
		knsql.setParameter("s_seqno",_seqno);
		java.sql.ResultSet rs = knsql.executeQuery(conn);
		if((rs != null) && rs.next()) {
			result = rs.getBigDecimal("s_payamt");
		}
		rs.close();
		return result;
	}
	
	/**
	 * Returns the generation-day offset as a string, or null when no tcbs row exists;
	 * find_CB_gendate then leaves the generation date null.
	 */
	private java.lang.String C_SelTCBS(java.sql.Connection conn, java.lang.String _cbreftype, java.lang.String _transtype1, java.lang.String _transtype2, java.lang.String _subtype)
	throws Exception{
        String result = null;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_genday ");
		knsql.append("  from tcbs ");
		knsql.append(" where s_cbreftype  = ?s_cbreftype ");
		knsql.append("   and s_transtype1 = ?s_transtype1 ");
		knsql.append("   and s_transtype2 = ?s_transtype2 ");
		knsql.append("   and s_subtype    = ?s_subtype ");
		knsql.setParameter("s_cbreftype",_cbreftype);
		knsql.setParameter("s_transtype1",_transtype1);
		knsql.setParameter("s_transtype2",_transtype2);
		knsql.setParameter("s_subtype",_subtype);
		java.sql.ResultSet rs = knsql.executeQuery(conn);
		if((rs != null) && rs.next()) {
			result = String.valueOf(rs.getInt("s_genday"));
		}
		rs.close();
		return result;
	}
	
	/**
	 * Every staged row in refno order, read after each pass to create the jcbl records.
	 */
	private java.sql.ResultSet C_SelTJCDD1(java.sql.Connection conn)
	throws Exception{
		String tableName = this.getTableName(conn, "tjcdd");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+tableName+" ");
		knsql.append(" order by s_refno ");
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns the cdseqno of a staged row with the same cd key and detail reference, or -1 when
	 * none exists. seqno is not part of the match, so two details sharing a reference collapse
	 * into one staged row.
	 */
	private int C_SelTJCDD2(java.sql.Connection conn,java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno, java.lang.String _reftype, java.sql.Date _refdate, java.lang.String _refno)
	throws Exception{
		String tableName = this.getTableName(conn, "tjcdd");
		int result = -1;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_cdseqno ");
		knsql.append("  from "+tableName+" ");
		knsql.append(" where s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_reftype   = ?s_reftype ");
		knsql.append("   and s_refdate   = ?s_refdate ");
		knsql.append("   and s_refno     = ?s_refno ");
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.setParameter("s_reftype",_reftype);
		knsql.setParameter("s_refdate",_refdate);
		knsql.setParameter("s_refno",_refno);
		java.sql.ResultSet rs = knsql.executeQuery(conn);
		if((rs != null) && rs.next()) {
			result = rs.getInt("s_cdseqno");
		}
		rs.close();
		return result;
	}
	
	/**
	 * Creates tjcdd with the jcdd column layout by select-into; Informix needs the trailing "into
	 * temp ... with no log" form, and other databases put INTO before FROM. Any rows copied by the
	 * filter are removed by C_DelTJCDD straight after, so only the structure matters.
	 */
	private void createTJCDD(java.sql.Connection conn, java.sql.Date _pdate)
	throws Exception{
		boolean informix = KN0001.isINFORMIX(conn);
		String tableName = this.getTableName(conn, "tjcdd");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		if (!informix){
			knsql.append("into "+tableName+" ");
		}
		knsql.append("  from jcdd ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = '00001' ");
		if (informix){
			knsql.append(" into temp "+tableName+" with no log");
		}
		knsql.setParameter("s_cdrefdate",_pdate);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Writes a complete jcdd-shaped row into the staging table, including the amount computed for
	 * this posting.
	 */
	private void Ex_InsTJCDD1(java.sql.Connection conn, JCDDContent Lr_JCDD)
	throws Exception{
		String tableName = this.getTableName(conn, "tjcdd");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tableName+" ( ");
		knsql.append("   s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_subtype,s_transtype1,s_transtype2, ");
		knsql.append("   s_custtype,s_custacct,s_custcode,s_account,s_reftype,s_refdate,s_refno, ");
		knsql.append("   s_seqno,s_sharecode,s_duedate,s_unit,s_price,s_amt,s_taxamt,s_remainamt,s_dueremainamt, ");
		knsql.append("   s_chqpassremainamt,s_editdate,s_edittime,s_xchgmkt,s_trxbranch,s_trxmktid,s_trxsettleid, ");
		knsql.append("   s_trxteamid,s_buyamt,s_sellamt,s_costamt,s_intamt,s_instflag,s_instdate) ");
		knsql.append("values (");
		knsql.append("   ?s_cdreftype,?s_cdrefdate,?s_cdrefno,?s_cdseqno,?s_subtype,?s_transtype1,?s_transtype2, ");
		knsql.append("   ?s_custtype,?s_custacct,?s_custcode,?s_account,?s_reftype,?s_refdate,?s_refno, ");
		knsql.append("   ?s_seqno,?s_sharecode,?s_duedate,?s_unit,?s_price,?s_amt,?s_taxamt,?s_remainamt,?s_dueremainamt, ");
		knsql.append("   ?s_chqpassremainamt,?s_editdate,?s_edittime,?s_xchgmkt,?s_trxbranch,?s_trxmktid,?s_trxsettleid, ");
		knsql.append("   ?s_trxteamid,?s_buyamt,?s_sellamt,?s_costamt,?s_intamt,?s_instflag,?s_instdate) ");
		
		knsql.setParameter("s_cdreftype",Lr_JCDD.getCdreftype());
		knsql.setParameter("s_cdrefdate",Lr_JCDD.getCdrefdate());
		knsql.setParameter("s_cdrefno",Lr_JCDD.getCdrefno());
		knsql.setParameter("s_cdseqno",Lr_JCDD.getCdseqno());
		knsql.setParameter("s_subtype",Lr_JCDD.getSubtype());
		knsql.setParameter("s_transtype1",Lr_JCDD.getTranstype1());
		knsql.setParameter("s_transtype2",Lr_JCDD.getTranstype2());
		knsql.setParameter("s_custtype",Lr_JCDD.getCusttype());
		knsql.setParameter("s_custacct",Lr_JCDD.getCustacct());
		knsql.setParameter("s_custcode",Lr_JCDD.getCustcode());
		knsql.setParameter("s_account",Lr_JCDD.getAccount());
		knsql.setParameter("s_reftype",Lr_JCDD.getReftype());
		knsql.setParameter("s_refdate",Lr_JCDD.getRefdate());
		knsql.setParameter("s_refno",Lr_JCDD.getRefno());
		knsql.setParameter("s_seqno",Lr_JCDD.getSeqno());
		knsql.setParameter("s_sharecode",Lr_JCDD.getSharecode());
		knsql.setParameter("s_duedate",Lr_JCDD.getDuedate());
		knsql.setParameter("s_unit",Lr_JCDD.getUnit());
		knsql.setParameter("s_price",Lr_JCDD.getPrice());
		knsql.setParameter("s_amt",Lr_JCDD.getAmt());
		knsql.setParameter("s_taxamt",Lr_JCDD.getTaxamt());
		knsql.setParameter("s_remainamt",Lr_JCDD.getRemainamt());
		knsql.setParameter("s_dueremainamt",Lr_JCDD.getDueremainamt());
		knsql.setParameter("s_chqpassremainamt",Lr_JCDD.getChqpassremainamt());
		knsql.setParameter("s_editdate",Lr_JCDD.getEditdate());
		knsql.setParameter("s_edittime",Lr_JCDD.getEdittime());
		knsql.setParameter("s_xchgmkt",Lr_JCDD.getXchgmkt());
		knsql.setParameter("s_trxbranch",Lr_JCDD.getTrxbranch());
		knsql.setParameter("s_trxmktid",Lr_JCDD.getTrxmktid());
		knsql.setParameter("s_trxsettleid",Lr_JCDD.getTrxsettleid());
		knsql.setParameter("s_trxteamid",Lr_JCDD.getTrxteamid());
		knsql.setParameter("s_buyamt",Lr_JCDD.getBuyamt());
		knsql.setParameter("s_sellamt",Lr_JCDD.getSellamt());
		knsql.setParameter("s_costamt",Lr_JCDD.getCostamt());
		knsql.setParameter("s_intamt",Lr_JCDD.getIntamt());
		knsql.setParameter("s_instflag",Lr_JCDD.getInstflag());
		knsql.setParameter("s_instdate",Lr_JCDD.getInstdate());
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Clears all three remaining amounts on one detail line; used by the second pass once a
	 * debit-note detail has been staged.
	 */
	private void Ex_UpdJCDD(java.sql.Connection conn, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno, int _cdseqno)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jcdd ");
		knsql.append("   set s_remainamt        = 0, ");
		knsql.append("       s_dueremainamt     = 0, ");
		knsql.append("       s_chqpassremainamt = 0 ");
		knsql.append(" where s_cdreftype        = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate        = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno          = ?s_cdrefno ");
		knsql.append("   and s_cdseqno          = ?s_cdseqno ");
		
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.setParameter("s_cdseqno",_cdseqno);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Sets only the detail's remaining amount; due and cheque-pass remainders are left as they
	 * are.
	 */
	private void Ex_UpdJCDD1(java.sql.Connection conn, java.math.BigDecimal _remainamt, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno, int _cdseqno)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jcdd set s_remainamt = ?s_remainamt ");
		knsql.append(" where s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdseqno   = ?s_cdseqno ");
		knsql.setParameter("s_remainamt",_remainamt);
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.setParameter("s_cdseqno",_cdseqno);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Writes all three header remainders and stamps both the post date and the cheque post date
	 * with the posting date.
	 */
	private void Ex_UpdJCDM(java.sql.Connection conn, java.math.BigDecimal _remainamt, java.math.BigDecimal _dueremainamt, java.math.BigDecimal _chqpassremainamt, java.sql.Date _pdate, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jcdm ");
		knsql.append("   set s_remainamt        = ?s_remainamt, ");
		knsql.append("       s_dueremainamt     = ?s_dueremainamt, ");
		knsql.append("       s_chqpassremainamt = ?s_chqpassremainamt, ");
		knsql.append("       s_postdate         = ?pdate, ");
		knsql.append("       s_cheqpostdate     = ?pdate ");
		knsql.append(" where s_cdreftype        = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate        = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno          = ?s_cdrefno ");
		knsql.setParameter("s_remainamt",_remainamt);
		knsql.setParameter("s_dueremainamt",_dueremainamt);
		knsql.setParameter("s_chqpassremainamt",_chqpassremainamt);
		knsql.setParameter("pdate",_pdate);
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Header update for the first pass: sets the remaining amount and both post dates, and leaves
	 * the due and cheque-pass remainders unchanged.
	 */
	private void Ex_UpdJCDM1(java.sql.Connection conn, java.math.BigDecimal _remainamt, java.sql.Date _pdate, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jcdm ");
		knsql.append("   set s_remainamt    = ?s_remainamt, ");
		knsql.append("       s_postdate     = ?pdate, ");
		knsql.append("       s_cheqpostdate = ?pdate ");
		knsql.append(" where s_cdreftype    = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate    = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno      = ?s_cdrefno ");
		knsql.setParameter("s_remainamt",_remainamt);
		knsql.setParameter("pdate",_pdate);
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Links every paytype-60 mcq line of a cd reference to the voucher and sets status '3' and the
	 * print date. C_SelMCQ1 requires status '0' and a null print date, so these lines are not
	 * selected again.
	 */
	private void Ex_UpdMCQ(java.sql.Connection conn, java.lang.String _rpreftype, java.sql.Date _rprefdate, java.lang.String _rprefno, java.sql.Date _pdate, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mcq ");
		knsql.append("   set s_rpreftype = ?s_rpreftype, ");
		knsql.append("       s_rprefdate = ?s_rprefdate, ");
		knsql.append("       s_rprefno   = ?s_rprefno, ");
		knsql.append("       s_postdate  = ?pdate, ");
		knsql.append("       s_status    = '3', ");
		knsql.append("       s_printdate = ?pdate ");
		knsql.append(" where s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_paytype   = '60' ");
		knsql.setParameter("s_rpreftype",_rpreftype);
		knsql.setParameter("s_rprefdate",_rprefdate);
		knsql.setParameter("s_rprefno",_rprefno);
		knsql.setParameter("pdate",_pdate);
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Adds to the staged amount rather than replacing it. Example: staging 100 and then 50 for the
	 * same reference leaves s_amt at 150.
	 */
	private void Ex_UpdTJCDD1(java.sql.Connection conn, java.math.BigDecimal _amt, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno, int _cdseqno)
	throws Exception{
		String tableName = this.getTableName(conn, "tjcdd");
		KnSQL knsql = new KnSQL(this);
		knsql.append("update "+tableName+" set s_amt = s_amt + ?s_amt ");
		knsql.append(" where s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdseqno   = ?s_cdseqno ");
		knsql.setParameter("s_amt",_amt);
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.setParameter("s_cdseqno",_cdseqno);
		knsql.executeUpdate(conn);
	}
	
	private void prepareTCC2(java.sql.Connection conn)
	throws Exception{
	}
	
	/**
	 * Turns the null from an empty C_SelMCQ3 sum into zero, so the caller can compare and subtract
	 * without a null check.
	 */
	private java.math.BigDecimal sbtp016_1_getCN_payamt(java.sql.Connection conn, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno, int _cdseqno,java.lang.String _reftype, java.sql.Date _refdate, java.lang.String _refno, int _seqno)
	throws Exception{
		java.math.BigDecimal _payamt = G_zero;
		java.math.BigDecimal _result = G_zero;
		
		_payamt = C_SelMCQ3(conn,_cdreftype,_cdrefdate,_cdrefno,_cdseqno,_reftype,_refdate,_refno,_seqno);
		if (_payamt != null){
			_result = _payamt;
		}
		return _result;
	}
	
	/**
	 * Merges details that share a cd key and reference into one staged row. The first one is
	 * inserted; later ones add their amount to the row found by C_SelTJCDD2.
	 */
	private void sbtp016_1_inserttjcdd(java.sql.Connection conn, JCDDContent Lr_JCDD)
	throws Exception{
		int _cdseqno = C_SelTJCDD2(conn,Lr_JCDD.getCdreftype(),Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno());
		
		if (_cdseqno == -1){
			Ex_InsTJCDD1(conn,Lr_JCDD);
		}
		else{
			Ex_UpdTJCDD1(conn,Lr_JCDD.getAmt(),Lr_JCDD.getCdreftype(),Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),_cdseqno);
		}
	}
	/**
	 * Overload that sets only the remaining amount and both post dates; due and cheque-pass
	 * remainders are not touched.
	 */
	protected void Ex_UpdJCDM(java.sql.Connection conn, java.math.BigDecimal _remainamt, java.sql.Date _pdate, java.lang.String _cdreftype, java.sql.Date _cdrefdate, java.lang.String _cdrefno)
	throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jcdm ");
		knsql.append("   set s_remainamt        = ?s_remainamt, ");
		knsql.append("       s_postdate         = ?pdate, ");
		knsql.append("       s_cheqpostdate     = ?pdate ");
		knsql.append(" where s_cdreftype        = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate        = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno          = ?s_cdrefno ");
		knsql.setParameter("s_remainamt",_remainamt);
		knsql.setParameter("pdate",_pdate);
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Appends this class's revision to the version chain built by the base class.
	 */
	public String fetchVersion(){
		return super.fetchVersion()+SBTP016S1.class+"=$Revision: FS-20131218-103040 $\n";
	}
	
	/**
	 * Looks up the generation-day offset in tcbs and passes it with the effective date to
	 * dblib.getDimTime on the reference connection. It sets the result as the jcbl generation
	 * date, which is null when tcbs has no row, and returns the same object it was given.
	 */
	public JCBLContent find_CB_gendate(java.sql.Connection conn, java.sql.Connection refconn, java.lang.String _reftype, java.lang.String _transtype1, java.lang.String _transtype2, java.lang.String _subtype, java.sql.Date _cbeffdate, JCBLContent Lr_JCBL)
	throws Exception{
		TCBSContent Lr_TCBS = new TCBSContent();
		Lr_TCBS.init(getGlobal());
		java.sql.Date _gendate = null;
		
		String _genday = C_SelTCBS(conn,_reftype,_transtype1,_transtype2,_subtype);
		if (_genday != null){
			_gendate = dblib.getDimTime(refconn, _cbeffdate, Integer.parseInt(_genday));
		}
		Lr_JCBL.setGendate(_gendate);
		return Lr_JCBL;
	}
	
	/**
	 * Must run before mainpost_CreditBalance. The helper receives this unit's context through
	 * obtain plus the program, user and branch identity, and all of these are set before the
	 * helper's own initial is called.
	 */
	public void initial(java.sql.Connection conn, PostSystemValue _ps)
	throws Exception{
		PS = _ps;
			
		alib = new AccountLibrary(getGlobal());
		sbtp016_2 = new SBTP016S2(getGlobal());
		sbtp016_2.obtain(this);
		sbtp016_2.setProgname(getProgname());
		sbtp016_2.setUserid(getUserid());
		sbtp016_2.setUserbranch(getUserbranch());
		sbtp016_2.initial(conn,_ps);
		
		prepareTCC2(conn);
	}
	
	/**
	 * Runs in a fixed order: stage the first pass, turn the staged rows into jcbl records and
	 * clear the table, run the second pass, turn those staged rows into jcbl records, and drop the
	 * table. _postintonly controls which detail reftypes each pass handles.
	 */
	public void mainpost_CreditBalance(java.sql.Connection conn, java.sql.Connection refconn, java.sql.Date _pdate, java.lang.String _postintonly)
	throws Exception{
		BigDecimal TotalGenAmt		= G_zero;
		BigDecimal TotalAmt			= G_zero;
		BigDecimal l_cashbalance	= G_zero;
		BigDecimal tmpamt			= G_zero;
		BigDecimal keep_remain		= G_zero;
		int payfull_flag = 0;
		
		// The table is created and then emptied, so both passes start with no staged rows.
		createTJCDD(conn,_pdate);
		C_DelTJCDD(conn);
		
		MCQContent Lr_MCQ = new MCQContent();
		Lr_MCQ.init(getGlobal());
		JCDMContent Lr_JCDM = new JCDMContent();
		Lr_JCDM.init(getGlobal());
		
		JCDDContent Lr_JCDD = new JCDDContent();
		Lr_JCDD.init(getGlobal());
		
		ResultSet rs_jcdm	= null;
		ResultSet rs_jcdd	= null;
		// First pass: pending credit-note payment lines.
		ResultSet rs_mcq = C_SelMCQ1(conn,_pdate);
		
		while(rs_mcq.next()){
			Lr_MCQ.fetchResult(rs_mcq);
			// Reset for each mcq line; it accumulates the amount actually settled on that line's
			// details for the header voucher.
			TotalGenAmt = G_zero;
			dumpLog(" ");
			G_msg = "Found Cdrefer ["+Lr_MCQ.getCdreftype()+"-"+bformat.formatDate(Lr_MCQ.getCdrefdate(),"yyyyMMdd")+"-"+Lr_MCQ.getCdrefno()+"], Account ["+Lr_MCQ.getAccount()+"]";
			dumpLog(G_msg);
			
			rs_jcdm = C_SelJCDM2(conn,Lr_MCQ.getCdreftype(),Lr_MCQ.getCdrefdate(),Lr_MCQ.getCdrefno());
			// The header must exist; abort is called when the mcq line has no jcdm header.
			if((rs_jcdm != null) && rs_jcdm.next()){
				Lr_JCDM.fetchResult(rs_jcdm);
				TotalAmt = Lr_JCDM.getRemainamt().min(Lr_MCQ.getAmt());
			}
			else{
				G_msg = "Not Found CDrefer ["+Lr_MCQ.getCdreftype()+"-"+bformat.formatDate(Lr_MCQ.getCdrefdate(),"yyyyMMdd")+"-"+Lr_MCQ.getCdrefno()+"] in JCDM.";
				dumpLog(G_msg);
				abort();
			}
			rs_jcdm.close();
			
			G_msg = "JCDM Remain Amt = ["+Lr_JCDM.getRemainamt()+"]";
			dumpLog(G_msg);
			// Full settlement (payfull_flag 1) applies when the mcq amount equals the header's
			// original amount; otherwise settlement is partial, and a header with nothing left to
			// settle is skipped.
			if(!fsutil.eq(Lr_MCQ.getAmt(),Lr_JCDM.getAmt())){
				payfull_flag = 0;
				if (fsutil.eq(Lr_JCDM.getRemainamt(),G_zero)){
					continue;
				}
			}
			else{
				payfull_flag = 1;
			}
			
			// When no account key is cached yet, the balance is always read. After that it is
			// re-read only when any part of the key differs from the previous header. The balance
			// is only logged here.
			if((((G_custacct != null) || (G_custcode != null)) || (G_account != null)) || (G_xchgmkt != null)){
				if(!(fsutil.eq(G_custacct,Lr_JCDM.getCustacct())) ||
				   !(fsutil.eq(G_custcode,Lr_JCDM.getCustcode())) ||
				   !(fsutil.eq(G_account,Lr_JCDM.getAccount())) ||
                   !(fsutil.eq(G_xchgmkt,Lr_JCDM.getXchgmkt()))){
					
					l_cashbalance = C_SelMCBL(conn,Lr_JCDM.getCustacct(),Lr_JCDM.getCustcode(),Lr_JCDM.getAccount(),Lr_JCDM.getXchgmkt());
					G_custacct = Lr_JCDM.getCustacct();
					G_custcode = Lr_JCDM.getCustcode();
					G_account = Lr_JCDM.getAccount();
                    G_xchgmkt = Lr_JCDM.getXchgmkt();
				}
			}else{
				l_cashbalance = C_SelMCBL(conn,Lr_JCDM.getCustacct(),Lr_JCDM.getCustcode(),Lr_JCDM.getAccount(),Lr_JCDM.getXchgmkt());
				G_custacct = Lr_JCDM.getCustacct();
				G_custcode = Lr_JCDM.getCustcode();
				G_account = Lr_JCDM.getAccount();
                G_xchgmkt = Lr_JCDM.getXchgmkt();
				
			}
			
			// The header's remaining amount is the budget to spread over its details in partial
			// mode.
			TotalAmt = Lr_JCDM.getRemainamt();
			G_msg = "Chk MCQ,JCDM AMT = ["+Lr_MCQ.getAmt()+"]["+Lr_JCDM.getAmt()+"]";
			dumpLog(G_msg);
			
			G_msg = "Chk Cashbalance = ["+l_cashbalance+"]";
			dumpLog(G_msg);
			
			rs_jcdd = C_SelJCDD1(conn,Lr_MCQ.getCdreftype(),Lr_MCQ.getCdrefdate(),Lr_MCQ.getCdrefno());
			while(rs_jcdd.next()){
				Lr_JCDD.fetchResult(rs_jcdd);
				G_msg = "Read Refer ["+Lr_JCDD.getReftype()+"-"+bformat.formatDate(Lr_JCDD.getRefdate(),"yyyyMMdd")+"-"+Lr_JCDD.getRefno()+"]";
				dumpLog(G_msg);
				// Unless _postintonly is '0' or '2', only IN, IP, EN and EP details are processed.
				if(!(butil.isInset(_postintonly,"0,2"))){
					if(!(butil.isInset(Lr_JCDD.getReftype(),"IN,IP,EN,EP"))) continue;
				}
				
				if(payfull_flag == 0){
					// Partial mode takes the amount paid for this detail through jcm, capped by
					// the remaining budget and floored at zero. Example: paid 300, budget 200,
					// detail remaining 500 gives amount 200, detail remaining 300, budget 0, and
					// the loop stops.
					tmpamt = sbtp016_1_getCN_payamt(conn,Lr_JCDD.getCdreftype(),Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_MCQ.getCdseqno(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
					Lr_JCDD.setAmt(tmpamt.min(TotalAmt));
					
					if(fsutil.lt(Lr_JCDD.getAmt(),G_zero)){
						Lr_JCDD.setAmt(G_zero);
					}
					
					Lr_JCDD.setRemainamt(Lr_JCDD.getRemainamt().subtract(Lr_JCDD.getAmt()));
					keep_remain = Lr_JCDD.getAmt();
				}
				else{
					// Full mode settles the detail's whole remaining amount; the staged amount
					// stays as read from jcdd.
					keep_remain = Lr_JCDD.getRemainamt();
					Lr_JCDD.setRemainamt(G_zero);
				}
				
				// Only positive amounts are staged for jcbl creation.
				if(fsutil.gt(Lr_JCDD.getAmt(),G_zero)){
					G_msg = "Create JCBL with amt = ["+Lr_JCDD.getAmt()+"]";
					dumpLog(G_msg);
					
					sbtp016_1_inserttjcdd(conn,Lr_JCDD);
				}else{
					G_msg = "Not Create JCBL Balance is zero.";
					dumpLog(G_msg);
				}
				
				// keep_remain is the amount settled on this detail and is taken off the budget.
				TotalAmt = TotalAmt.subtract(keep_remain);
				G_msg = "Update JCDD RemainAmt ["+Lr_JCDD.getRemainamt()+"]["+TotalAmt+"]["+keep_remain+"]";
				dumpLog(G_msg);
				
				Ex_UpdJCDD1(conn,Lr_JCDD.getRemainamt(),Lr_JCDD.getCdreftype(),Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_JCDD.getCdseqno());
				// Vouchers are written for the settled amount, which overwrites the detail amount
				// before the call.
				if(fsutil.gt(keep_remain,G_zero)){
					Lr_JCDD.setAmt(keep_remain);
					G_msg = "Gen JRPD,JRCQ with ["+Lr_JCDD.getReftype()+"-"+bformat.formatDate(Lr_JCDD.getRefdate(),"yyyyMMdd")+"-"+Lr_JCDD.getRefno()+"] Amt ["+Lr_JCDD.getAmt()+"]";
					dumpLog(G_msg);
					
					sbtp016_1_Gen_JRPD_JRCQ(conn,refconn,Lr_JCDD,_pdate);
				}
				TotalGenAmt = TotalGenAmt.add(keep_remain);
				// Partial mode stops once the budget is exhausted; full mode always walks every
				// detail.
				if(fsutil.eq(TotalAmt,G_zero) && (payfull_flag == 0)){
					break;
				}
			}
			
			rs_jcdd.close();
			// The header's remaining amount drops by the total settled across its details.
			Lr_JCDM.setRemainamt(Lr_JCDM.getRemainamt().subtract(TotalGenAmt));
			G_msg = "Update JCDM RemainAmt ["+Lr_JCDM.getRemainamt()+"]";
			dumpLog(G_msg);
			
			Ex_UpdJCDM1(conn,Lr_JCDM.getRemainamt(),_pdate,Lr_JCDM.getCdreftype(),Lr_JCDM.getCdrefdate(),Lr_JCDM.getCdrefno());
			// A positive total means at least one detail voucher was written for this header, so
			// keep_JRPD already holds the voucher reference the header needs.
			if(fsutil.gt(TotalGenAmt,G_zero)){
				Lr_JCDM.setAmt(TotalGenAmt);
				G_msg = "Gen JRPM,JCQ of ["+Lr_JCDM.getCdreftype()+"-"+bformat.formatDate(Lr_JCDM.getCdrefdate(),"yyyyMMdd")+"-"+Lr_JCDM.getCdrefno()+"] with Amt ["+Lr_JCDM.getAmt()+"]";
				dumpLog(G_msg);
				
				sbtp016_1_Gen_JRPM_JCQ(conn,refconn,Lr_JCDM,G_zero,G_zero,_pdate);
			}
			
		}
		rs_mcq.close();
		
		// Each row staged by the first pass becomes a jcbl record, and the table is cleared before
		// the second pass reuses it.
		JCBLContent Lr_JCBL = new JCBLContent();
		Lr_JCBL.init(getGlobal());
		rs_jcdd = C_SelTJCDD1(conn);
		while(rs_jcdd.next()){
			Lr_JCDD.fetchResult(rs_jcdd);
			Lr_JCBL = post_create_JCBL(conn,refconn,Lr_JCDD,_pdate,"");
		}
		rs_jcdd.close();
		C_DelTJCDD(conn);
		
		// Second pass: due debit-note headers, whose remaining amounts are settled in full.
		rs_jcdm = C_SelJCDM(conn,_pdate);
		while(rs_jcdm.next()){
			Lr_JCDM.fetchResult(rs_jcdm);
			G_msg = "Found Cdrefer ["+Lr_JCDM.getCdreftype()+"-"+bformat.formatDate(Lr_JCDM.getCdrefdate(),"yyyyMMdd")+"-"+Lr_JCDM.getCdrefno()+" Account ["+Lr_JCDM.getAccount()+"]";
			dumpLog(G_msg);
			
			rs_jcdd = C_SelJCDD(conn,Lr_JCDM.getCdreftype(),Lr_JCDM.getCdrefdate(),Lr_JCDM.getCdrefno());
			while(rs_jcdd.next()){
				Lr_JCDD.fetchResult(rs_jcdd);
				G_msg = "Postintonly = [" + _postintonly + "]";
				dumpLog(G_msg);
				// With _postintonly '0' every detail is staged; otherwise only IN, IP, EN and EP
				// details are staged, and each staged detail's remainders are zeroed.
				if (fsutil.eq(_postintonly, "0") || (butil.isInset(Lr_JCDD.getReftype(),"IN,IP,EN,EP"))){
				    sbtp016_1_inserttjcdd(conn,Lr_JCDD);
				    Ex_UpdJCDD(conn,Lr_JCDD.getCdreftype(),Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_JCDD.getCdseqno());
				}
			}
			
			rs_jcdd.close();
			
			// The due and cheque-pass remainders drop by the header's remaining amount, and then
			// the remaining amount itself becomes zero. Example: remaining 400 and due 1000 give
			// due 600 and remaining 0.
			Lr_JCDM.setDueremainamt(Lr_JCDM.getDueremainamt().subtract(Lr_JCDM.getRemainamt()));
			Lr_JCDM.setChqpassremainamt(Lr_JCDM.getChqpassremainamt().subtract(Lr_JCDM.getRemainamt()));
			Lr_JCDM.setRemainamt(Lr_JCDM.getRemainamt().subtract(Lr_JCDM.getRemainamt()));
			Ex_UpdJCDM(conn,Lr_JCDM.getRemainamt(),Lr_JCDM.getDueremainamt(),Lr_JCDM.getChqpassremainamt(),_pdate,Lr_JCDM.getCdreftype(),Lr_JCDM.getCdrefdate(),Lr_JCDM.getCdrefno());
		}
		rs_jcdm.close();
		
		// Each row staged by the second pass becomes a jcbl record before the staging table is
		// dropped.
		ResultSet rs_tjcdd = C_SelTJCDD1(conn);
		while(rs_tjcdd.next()){
			Lr_JCDD.fetchResult(rs_tjcdd);
			Lr_JCBL = post_create_JCBL(conn,refconn,Lr_JCDD,_pdate,"");
		}
		rs_tjcdd.close();
		
		TemporaryTable t = createTemporaryTable("tjcdd");
		t.drop(conn);
	}
	
	/**
	 * Builds one jcbl record from a staged detail using its TCBR rule, and abort is called when no
	 * rule matches. In repost mode nothing is written and havestock is '0'. Otherwise mcbl is
	 * updated first, because its have_stock result goes into the record before it is inserted.
	 */
	public JCBLContent post_create_JCBL(java.sql.Connection conn, java.sql.Connection refconn, JCDDContent Lr_JCDD, java.sql.Date _pdate, java.lang.String _seqno)
	throws Exception{
		JCBLContent Lr_JCBL = new JCBLContent();
		Lr_JCBL.init(getGlobal());
		TCBRContent Lr_TCBR = new TCBRContent();
		Lr_TCBR.init(getGlobal());
		Lr_TCBR = jcblib.find_CBrule(conn,Lr_JCDD.getReftype(),Lr_JCDD.getTranstype1(),Lr_JCDD.getTranstype2(),Lr_JCDD.getSubtype(),"0");
		
		if (Lr_TCBR.getCbreftype() == null){
			G_msg = "Not Found CBrule ["+Lr_JCDD.getReftype()+"-"+Lr_JCDD.getTranstype1()+"-"+Lr_JCDD.getTranstype2()+"-"+Lr_JCDD.getSubtype()+"] in TCBR.";
			dumpLog(G_msg);
			abort();
		}
		Lr_JCBL.setCustacct(Lr_JCDD.getCustacct());
		Lr_JCBL.setCustcode(Lr_JCDD.getCustcode());
		Lr_JCBL.setAccount(Lr_JCDD.getAccount());
		Lr_JCBL.setSubtype(Lr_JCDD.getSubtype());
		
		// For the listed trade reftypes the detail's own reference becomes the balance reference;
		// other types get a new number under the rule's cbreftype, dated with the posting date.
		if(!(butil.isInset(Lr_JCDD.getReftype(),"BU,SE,IN,IP,EN,EP,EW,OT,BH,SH"))){
			Lr_JCBL.setCbreftype(Lr_TCBR.getCbreftype());
			Lr_JCBL.setCbrefdate(_pdate);
			Lr_JCBL.setCbrefno(grefer.generateRefNo("#####",Lr_JCBL.getCbreftype(),String.valueOf(_pdate)));
		}
		else{
			Lr_JCBL.setCbreftype(Lr_JCDD.getReftype());
			Lr_JCBL.setCbrefdate(Lr_JCDD.getRefdate());
			Lr_JCBL.setCbrefno(Lr_JCDD.getRefno());
		}
		Lr_JCBL.setReftype(Lr_JCDD.getReftype());
		Lr_JCBL.setRefdate(Lr_JCDD.getRefdate());
		Lr_JCBL.setRefno(Lr_JCDD.getRefno());
		
		Lr_JCBL.setCdreftype(Lr_JCDD.getCdreftype());
		Lr_JCBL.setCdrefdate(Lr_JCDD.getCdrefdate());
		Lr_JCBL.setCdrefno(Lr_JCDD.getCdrefno());
		
		Lr_JCBL.setTranstype1(Lr_JCDD.getTranstype1());
		Lr_JCBL.setTranstype2(Lr_JCDD.getTranstype2());
		Lr_JCBL.setSubtype(Lr_JCDD.getSubtype());
		Lr_JCBL.setDuedate(Lr_JCDD.getDuedate());
		Lr_JCBL.setAmt(Lr_JCDD.getAmt());
		// The post date comes from the detail's cd reference date, not from the posting date.
		Lr_JCBL.setPostdate(Lr_JCDD.getCdrefdate());
        Lr_JCBL.setXchgmkt(Lr_JCDD.getXchgmkt());
		
		Lr_JCBL.setReposttype(null);
		Lr_JCBL.setRepostdate(null);
		Lr_JCBL.setRepostno(null);
		
		Lr_JCBL.setImgrule(Lr_TCBR.getImgrule());
		Lr_JCBL.setAdvrule(Lr_TCBR.getAdvrule());
		Lr_JCBL.setCashrule(Lr_TCBR.getCashrule());
		Lr_JCBL.setAvailrule(Lr_TCBR.getAvailrule());
		Lr_JCBL.setMargrule(Lr_TCBR.getMargrule());
		Lr_JCBL.setAvailmargrule(Lr_TCBR.getAvailmargrule());
		
		// A caller-supplied sequence is parsed only in repost mode; otherwise the helper generates
		// the next jcbl sequence for the posting date.
		if ((PS.KN_REPOST != 0) && (_seqno != null)){
			Lr_JCBL.setSeqno(new java.math.BigDecimal(_seqno));
		}
		else{
			Lr_JCBL.setSeqno(sbtp016_2.gen_jcbl_seqno(conn,_pdate));
		}
		
		Lr_JCBL = find_CB_gendate(conn,refconn,Lr_JCDD.getReftype(),Lr_JCDD.getTranstype1(),Lr_JCDD.getTranstype2(),Lr_JCDD.getSubtype(),Lr_JCDD.getDuedate(),Lr_JCBL);
		
		if (PS.KN_REPOST != 0){
			Lr_JCBL.setHavestock("0");
		}
		else{
			HashMap upd_hash = sbtp016_2.post_update_MCBL(conn,Lr_JCBL,_pdate);
			
			Lr_JCBL.setHavestock((String) upd_hash.get("have_stock"));
			Lr_JCBL.insert(conn);
			
			// Transtype1 '6' with transtype2 A, B, C or D also gets a JCBLT copy of the inserted
			// record.
			if((fsutil.eq(Lr_JCBL.getTranstype1(),"6")) && (butil.isInset(Lr_JCBL.getTranstype2(),"A,B,C,D"))){
				JCBLTContent Lr_JCBLT = new JCBLTContent();
				Lr_JCBLT.init(getGlobal());
				Lr_JCBLT.retain(Lr_JCBL);
				Lr_JCBLT.insert(conn);
			}
		}
		return Lr_JCBL;
	}
	
	/**
	 * Starts a new voucher number (RV for DN, PV otherwise) when no cd reference is stored yet or
	 * the detail's cd reference differs from the stored one, and restarts rpseqno at 0. Details of
	 * the same cd reference therefore share one voucher, numbered 1, 2, 3 and so on.
	 */
	public void sbtp016_1_Gen_JRPD_JRCQ(java.sql.Connection conn, java.sql.Connection refconn, JCDDContent Lr_JCDD, java.sql.Date _pdate)
	throws Exception{
		if((!((keep_JRCQ.getCdreftype() == null))) || (!((keep_JRCQ.getCdrefdate() == null))) || (!((keep_JRCQ.getCdrefno() == null)))){
			if(!(fsutil.eq(Lr_JCDD.getCdreftype(),keep_JRCQ.getCdreftype())) ||
			   !(fsutil.eq(Lr_JCDD.getCdrefdate(),keep_JRCQ.getCdrefdate())) ||
			   !(fsutil.eq(Lr_JCDD.getCdrefno(),keep_JRCQ.getCdrefno()))){
				if(fsutil.eq(Lr_JCDD.getCdreftype(),"DN")){
					keep_JRPD.setRpreftype("RV");
					keep_JRPD.setRprefdate(_pdate);
					keep_JRPD.setRprefno(grefer.generateRefNo("#####","RV",String.valueOf(_pdate)));
				}
				else{
					keep_JRPD.setRpreftype("PV");
					keep_JRPD.setRprefdate(_pdate);
					keep_JRPD.setRprefno(grefer.generateRefNo("#####","PV",String.valueOf(_pdate)));
				}
				keep_JRPD.setRpseqno(0);
			}
		}
		else{
			if(fsutil.eq(Lr_JCDD.getCdreftype(),"DN")){
				keep_JRPD.setRpreftype("RV");
				keep_JRPD.setRprefdate(_pdate);
				keep_JRPD.setRprefno(grefer.generateRefNo("#####","RV",String.valueOf(_pdate)));
			}
			else{
				keep_JRPD.setRpreftype("PV");
				keep_JRPD.setRprefdate(_pdate);
				keep_JRPD.setRprefno(grefer.generateRefNo("#####","PV",String.valueOf(_pdate)));
			}
			keep_JRPD.setRpseqno(0);
		}
		
		// Incremented after any restart, so the first line of a voucher is 1.
		keep_JRPD.setRpseqno(keep_JRPD.getRpseqno() + 1);
		keep_JRPD.setReftype(Lr_JCDD.getReftype());
		keep_JRPD.setRefdate(Lr_JCDD.getRefdate());
		keep_JRPD.setRefno(Lr_JCDD.getRefno());
		keep_JRPD.setSeqno(Lr_JCDD.getSeqno());
		keep_JRPD.setPayamt(Lr_JCDD.getAmt());
		keep_JRPD.setPaidamt(G_zero);
		keep_JRPD.setReturnamt(G_zero);
		keep_JRPD.setXchgmkt(Lr_JCDD.getXchgmkt());
		
		// The trading branch, market, settlement and team come from the detail's account and
		// exchange market, and the header voucher copies them later.
		TRXContent edata = alib.getTrxInfo(conn,Lr_JCDD.getAccount(),Lr_JCDD.getXchgmkt());
		keep_JRPD.setTrxbranch(edata.getTrxbranch());
		keep_JRPD.setTrxmktid(edata.getTrxmktid());
		keep_JRPD.setTrxsettleid(edata.getTrxsettleid());
		keep_JRPD.setTrxteamid(edata.getTrxteamid());
		keep_JRPD.insert(conn);
		
		// Storing the detail's cd reference here makes it the reference the next call compares
		// against.
		keep_JRCQ.setRpreftype(keep_JRPD.getRpreftype());
		keep_JRCQ.setRprefdate(keep_JRPD.getRprefdate());
		keep_JRCQ.setRprefno(keep_JRPD.getRprefno());
		keep_JRCQ.setPaytype("60");
		keep_JRCQ.setCdreftype(Lr_JCDD.getCdreftype());
		keep_JRCQ.setCdrefdate(Lr_JCDD.getCdrefdate());
		keep_JRCQ.setCdrefno(Lr_JCDD.getCdrefno());
		keep_JRCQ.setReftype(Lr_JCDD.getReftype());
		keep_JRCQ.setRefdate(Lr_JCDD.getRefdate());
		keep_JRCQ.setRefno(Lr_JCDD.getRefno());
		keep_JRCQ.setSeqno(Lr_JCDD.getSeqno());
		keep_JRCQ.setMatamt(Lr_JCDD.getAmt());
		keep_JRCQ.insert(conn);
	}
	
	/**
	 * Writes the header voucher (JRPM) and its payment record (JCQ) under the reference held in
	 * keep_JRPD, so at least one detail voucher for the same cd reference must come first. The
	 * amount comes from Lr_JCDM.getAmt, which mainpost_CreditBalance sets to the settled total.
	 */
	public void sbtp016_1_Gen_JRPM_JCQ(java.sql.Connection conn, java.sql.Connection refconn, JCDMContent Lr_JCDM, java.math.BigDecimal _amt, java.math.BigDecimal _remainamt, java.sql.Date _pdate)
	throws Exception{
		
		JRPMContent Lr_JRPM = new JRPMContent();
		Lr_JRPM.init(getGlobal());
		Lr_JRPM.setRpreftype(keep_JRPD.getRpreftype());
		Lr_JRPM.setRprefdate(keep_JRPD.getRprefdate());
		Lr_JRPM.setRprefno(keep_JRPD.getRprefno());
		Lr_JRPM.setCdreftype(keep_JRCQ.getCdreftype());
		Lr_JRPM.setCdrefdate(keep_JRCQ.getCdrefdate());
		Lr_JRPM.setCdrefno(keep_JRCQ.getCdrefno());
		Lr_JRPM.setTranstype1(Lr_JCDM.getTranstype1());
		Lr_JRPM.setTranstype2(Lr_JCDM.getTranstype2());
		Lr_JRPM.setCusttype(Lr_JCDM.getCusttype());
		Lr_JRPM.setCustacct(Lr_JCDM.getCustacct());
		Lr_JRPM.setCustcode(Lr_JCDM.getCustcode());
		Lr_JRPM.setAccount(Lr_JCDM.getAccount());
		Lr_JRPM.setDuepostflag("1");
		Lr_JRPM.setPayamt(Lr_JCDM.getAmt());
		Lr_JRPM.setUserid("9999999999");
		Lr_JRPM.setUserbranch("00");
		Lr_JRPM.setPrintflag("0");
        Lr_JRPM.setXchgmkt(Lr_JCDM.getXchgmkt());
		
		// A DN header due after the system date uses G_Effdate when one is set; every other case
		// takes the posting date.
		if(fsutil.gt(Lr_JCDM.getDuedate(),PS.KNDATE) && fsutil.eq(Lr_JCDM.getCdreftype(),"DN") && (G_Effdate != null)){
			Lr_JRPM.setEffdate(G_Effdate);
		}
		else{
			Lr_JRPM.setEffdate(_pdate);
		}
		Lr_JRPM.setTrxbranch(keep_JRPD.getTrxbranch());
		Lr_JRPM.setTrxmktid(keep_JRPD.getTrxmktid());
		Lr_JRPM.setTrxsettleid(keep_JRPD.getTrxsettleid());
		Lr_JRPM.setTrxteamid(keep_JRPD.getTrxteamid());
		Lr_JRPM.insert(conn);
		
		JCQContent Lr_JCQ = new JCQContent();
		Lr_JCQ.init(getGlobal());
		Lr_JCQ.setRpreftype(keep_JRPD.getRpreftype());
		Lr_JCQ.setRprefdate(keep_JRPD.getRprefdate());
		Lr_JCQ.setRprefno(keep_JRPD.getRprefno());
		Lr_JCQ.setPaytype("60");
		Lr_JCQ.setCusttype(Lr_JCDM.getCusttype());
		Lr_JCQ.setCustacct(Lr_JCDM.getCustacct());
		Lr_JCQ.setCustcode(Lr_JCDM.getCustcode());
		Lr_JCQ.setAccount(Lr_JCDM.getAccount());
		
		if(fsutil.gt(Lr_JCDM.getDuedate(),PS.KNDATE) && fsutil.eq(Lr_JCDM.getCdreftype(),"DN") && (G_Effdate != null)){
			Lr_JCQ.setEffdate(G_Effdate);
		}
		else{
			Lr_JCQ.setEffdate(_pdate);
		}
		
		// The settle and clearing dates both follow the effective date chosen above.
		Lr_JCQ.setSettledate(Lr_JCQ.getEffdate());
		Lr_JCQ.setClearingdate(Lr_JCQ.getEffdate());
		Lr_JCQ.setRetrycur(0);
		Lr_JCQ.setTotalamt(Lr_JCDM.getAmt());
		Lr_JCQ.setUseamt(Lr_JCDM.getAmt());
		
		Lr_JCQ.setPostflag("1");
		Lr_JCQ.setPostdate(null);
		
		Lr_JCQ.setCdreftype(keep_JRCQ.getCdreftype());
		Lr_JCQ.setCdrefdate(keep_JRCQ.getCdrefdate());
		Lr_JCQ.setCdrefno(keep_JRCQ.getCdrefno());
		Lr_JCQ.setUserid("9999999999");
		Lr_JCQ.setUserbranch("00");
		Lr_JCQ.setTrxbranch(keep_JRPD.getTrxbranch());
		Lr_JCQ.setTrxmktid(keep_JRPD.getTrxmktid());
		Lr_JCQ.setTrxsettleid(keep_JRPD.getTrxsettleid());
		Lr_JCQ.setTrxteamid(keep_JRPD.getTrxteamid());
		Lr_JCQ.setEditdate(BeanUtility.getCurrentDate());
		Lr_JCQ.setEdittime(BeanUtility.getCurrentTime());
		
		// The clearing bank comes from the account's TRADE receive info.
		alib.loadRecPayInfo(conn,Lr_JCQ.getAccount());
		Lr_JCQ.setClearbankcode(alib.getReceiveInfo("TRADE").getClearbankcode());
		Lr_JCQ.insert(conn,null,null,null);
		dumpLog("Insert JRPM & JCQ");
		
		// Only credit notes mark their mcq lines as processed, which keeps them out of later
		// C_SelMCQ1 selections.
		if(fsutil.eq(Lr_JRPM.getCdreftype(),"CN")){
			dumpLog("Update MCQ");
			Ex_UpdMCQ(conn,Lr_JRPM.getRpreftype(),Lr_JRPM.getRprefdate(),Lr_JRPM.getRprefno(),_pdate,Lr_JRPM.getCdreftype(),Lr_JRPM.getCdrefdate(),Lr_JRPM.getCdrefno());
		}
		
		
	}
}
