package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Post unit registered under the name "SBXP410S1". The methods shown build KnSQL queries over the
 * mxe, mxed, mcsd, mcsm and htu tables. Each method returning a ResultSet hands it to the caller,
 * who must close it.
 */
public class SBXP410S1 extends SBAPostUnit {
    private AccountLibrary alib=new AccountLibrary();
    private StockLibrary slib=new StockLibrary();
    private CustomerLibrary custlib=new CustomerLibrary();
    private XLibrary               xlib=new XLibrary();
    private SharecodeContent       share=null;
    private GenerateRefer          grefer=GenerateRefer.getInstance();
    private SBTP410S1              post_mcq=null;
    private SBXP110S1              sbxp110=null;
    private HTULIB                 htulib=null;
    private CustomerNameContent    cust=null;
    private BigDecimal             G_zero=BigDecimal.ZERO;
    private String G_msg="";
    private String G_XT_reftype="XT";
    private String G_XE_reftype="XE";
    private String G_EX_reftype="EX";
    private String G_XO_reftype="XO";
    private boolean G_I_ERROR=true;
    private String G_ConfirmXE_Seq="0204050607424749";
    private String G_Xtype="XE";
    private String G_LASTXENAME="0";
    private String G_XRPP2IFIS=null;

	/**
	 * Fixed length of 5, so only indexes 0 to 4 are valid; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[]  Ga_TXED_seqno = new int[5];


    /**
     * Passes a null GlobalBean through to setGlobalBean.
     */
    public SBXP410S1() {
        this(null);
    }

    public SBXP410S1(GlobalBean global) {
        super("SBXP410S1");
        this.setGlobalBean(global);
    }
    

	/**
	 * Result is true as soon as the count query yields a first row; the result set is closed here
	 * before returning.
	 */
	private boolean C_ReSelMXE1(Connection pConn, String s_sharecode, Date s_xdate,
                                String s_account, String s_purpose) throws Exception
    {
		boolean result=false;
		// Values are bound by name to the ?name placeholders through setParameter, not pasted into
		// the SQL text.
		KnSQL sql = new KnSQL(this);
    	sql.append("select count(s_sharecode) s_count ");
		sql.append("  from mxe ");
		sql.append("where s_sharecode = ?s_sharecode ");
		sql.append("  and s_xdate     = ?s_xdate ");
		sql.append("  and s_account   = ?s_account ");
		sql.append("  and s_purpose   = ?s_purpose ");
		sql.setParameter("s_sharecode", s_sharecode);
		sql.setParameter("s_xdate", s_xdate);
		sql.setParameter("s_account", s_account);
		sql.setParameter("s_purpose", s_purpose);
		ResultSet rs = sql.executeQuery(pConn);
		if (rs != null && rs.next()) {
			result=true;
		}
		rs.close();
		return result; 
    }
    
    
	/**
	 * Keeps htu rows whose s_refdate lies in the inclusive range xdate..closedate and whose
	 * customer is not listed in custodiantab4.
	 */
	private ResultSet C_SelHTU1(Connection pConn, String s_sharecode,Date xdate,Date closedate) throws Exception
	{
		// The table name is looked up per connection and concatenated into the text, because a
		// table name cannot be a bound parameter.
		String custodiantab4 = getTableName(pConn, "custodiantab4"); 
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from htu ");
		sql.append(" where s_sharecode = ?s_sharecode ");
		sql.append("   and s_refdate  >= ?xdate ");
		sql.append("   and s_refdate  <= ?closedate ");
		sql.append("   and s_custcode not in (select s_custcode from "+custodiantab4+") ");
		sql.setParameter("s_sharecode", s_sharecode);
		sql.setParameter("xdate", xdate);
		sql.setParameter("closedate", closedate);
		return sql.executeQuery(pConn);
	}

	
    /**
     * One summed row per account, customer, share and purpose, for one intype/indate/inno document
     * and one share. Only purpose '09' rows with no s_matdate count. Ordering by the grouping keys
     * gives a stable iteration order.
     */
    private ResultSet C_SelMCSD11( Connection pConn, String _intype,Date _indate,String _inno,
                                  String _sharecode) throws Exception
    {
		KnSQL sql = new KnSQL(this);
		sql.append("select s_custacct,s_custcode,s_sharecode,s_inpurpose, ");
		sql.append("       sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake ");
		sql.append("  from mcsd ");
		sql.append(" where s_intype    = ?s_intype ");
		sql.append("   and s_indate    = ?s_indate ");
		sql.append("   and s_inno      = ?s_inno ");
		sql.append("   and s_sharecode = ?s_sharecode ");
		sql.append("   and s_inpurpose = '09' ");
		sql.append("   and s_matdate is null ");
		sql.append(" group by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
		sql.append(" order by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
		sql.setParameter("s_intype", _intype);
		sql.setParameter("s_indate", _indate);
		sql.setParameter("s_inno", _inno);
		sql.setParameter("s_sharecode", _sharecode);
		return sql.executeQuery(pConn);
	}
    

	/**
	 * Same grouping and filters as C_SelMCSD11, but without the share filter, so every share in
	 * the document is returned.
	 */
	private ResultSet C_SelMCSD2( Connection pConn, String _xtreftype,Date _xtrefdate,
			                      String _xtrefno) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select s_custacct,s_custcode,s_sharecode,s_inpurpose, ");
		sql.append("       sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake ");
		sql.append("  from mcsd ");
		sql.append(" where s_intype    = ?s_intype ");
		sql.append("   and s_indate    = ?s_indate ");
		sql.append("   and s_inno      = ?s_inno ");
		sql.append("   and s_inpurpose = '09' ");
		sql.append("   and s_matdate is null ");
		sql.append(" group by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
		sql.append(" order by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
		sql.setParameter("s_intype", _xtreftype);
		sql.setParameter("s_indate", _xtrefdate);
		sql.setParameter("s_inno", _xtrefno);
		return sql.executeQuery(pConn);
	}
    

    /**
     * All columns of the mcsd rows matching all seven keys. Unlike the aggregate queries, there is
     * no s_outtype or s_matdate filter.
     */
    private ResultSet C_SelMCSD3(
        Connection      pConn,
        String          in_mcsd_custacct,
        String          in_mcsd_custcode,
        String          in_mcsd_sharecode,
        String          in_mcsd_intype,
        Date            in_mcsd_indate,
        String          in_mcsd_inno,
        String          in_mcsd_inpurpose) throws Exception
    {
    	KnSQL sql = new KnSQL(this);
    	sql.append("select * ");
    	sql.append("  from mcsd ");
    	sql.append(" where s_custacct  = ?s_custacct ");
    	sql.append("   and s_custcode  = ?s_custcode ");
    	sql.append("   and s_sharecode = ?s_sharecode ");
    	sql.append("   and s_intype    = ?s_intype ");
    	sql.append("   and s_indate    = ?s_indate ");
    	sql.append("   and s_inno      = ?s_inno ");
    	sql.append("   and s_inpurpose = ?s_inpurpose " );
    	sql.setParameter("s_custacct", in_mcsd_custacct);
    	sql.setParameter("s_custcode", in_mcsd_custcode);
    	sql.setParameter("s_sharecode", in_mcsd_sharecode);
    	sql.setParameter("s_intype", in_mcsd_intype);
    	sql.setParameter("s_indate", in_mcsd_indate);
    	sql.setParameter("s_inno", in_mcsd_inno);
    	sql.setParameter("s_inpurpose", in_mcsd_inpurpose);
    	return sql.executeQuery(pConn);
    }
    
    /**
     * An aggregate with no group by, so it always yields exactly one row. Each sum is SQL NULL
     * rather than zero when no open row (s_outtype null) has that s_xrdate.
     */
    private ResultSet C_SelMCSD4(
        Connection      pConn,
        String          mcsm_custacct,
        String          mcsm_custcode,
        String          mcsm_sharecode,
        String          mcsm_purpose,
        Date            mcsm_xrdate) throws Exception
    {
    	KnSQL sql = new KnSQL(this);
    	sql.append("select sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake,sum(s_incost) s_incost ");
    	sql.append("  from mcsd ");
    	sql.append(" where s_custacct  = ?s_custacct ");
    	sql.append("   and s_custcode  = ?s_custcode ");
    	sql.append("   and s_sharecode = ?s_sharecode ");
    	sql.append("   and s_inpurpose = ?s_inpurpose ");
    	sql.append("   and s_xrdate    = ?s_xrdate ");
    	sql.append("   and s_outtype is null ");
    	sql.setParameter("s_custacct", mcsm_custacct);
    	sql.setParameter("s_custcode", mcsm_custcode);
    	sql.setParameter("s_sharecode", mcsm_sharecode);
    	sql.setParameter("s_inpurpose", mcsm_purpose);
    	sql.setParameter("s_xrdate", mcsm_xrdate);
    	return sql.executeQuery(pConn);
    }

	/**
	 * One aggregate row whose date rule depends on s_intype. Types in the first list must be dated
	 * strictly before xdate; other types may be dated up to and including closedate. With xdate on
	 * the 10th and closedate on the 12th, a 'BU' row dated the 10th is left out. A row whose type
	 * is in neither list, dated the 12th, is kept.
	 */
	private ResultSet C_SelMCSD5(Connection pConn, String s_custacct, String s_custcode, String s_sharecode, String s_purpose,
			Date p_xdate, Date p_closedate) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake ");
		sql.append("  from mcsd ");
		sql.append(" where s_custacct  = ?s_custacct ");
		sql.append("   and s_custcode  = ?s_custcode ");
		sql.append("   and s_sharecode = ?s_sharecode ");
		sql.append("   and s_inpurpose = ?s_inpurpose ");
		sql.append("   and s_outtype is null ");
		sql.append("   and ((s_intype in ('BU','RX','XO','EX','EW','ZX') ");
		sql.append("   and s_indate < ?xdate) ");
		sql.append("    or (s_intype not in ('BU','RX','XO','EX','EW','XZ') ");
		sql.append("   and s_indate <= ?closedate)) ");
		sql.setParameter("s_custacct", s_custacct);
		sql.setParameter("s_custcode", s_custcode);
		sql.setParameter("s_sharecode", s_sharecode);
		sql.setParameter("s_inpurpose", s_purpose);
		sql.setParameter("xdate", p_xdate);
		sql.setParameter("closedate", p_closedate);
		return sql.executeQuery(pConn);
	}
	
	/**
	 * The close date is compared for equality with s_xrdate, not with s_indate. Only open rows
	 * (s_outtype null) are returned.
	 */
	private ResultSet C_SelMCSD6(Connection pConn, String s_custacct, String s_custcode, String s_sharecode,
			String s_purpose, Date p_closedate) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from mcsd ");
		sql.append(" where s_custacct  = ?s_custacct ");
		sql.append("   and s_custcode  = ?s_custcode ");
		sql.append("   and s_sharecode = ?s_sharecode ");
		sql.append("   and s_inpurpose = ?s_inpurpose ");
		sql.append("   and s_xrdate    = ?s_xrdate ");
		sql.append("   and s_outtype is null ");
		sql.setParameter("s_custacct", s_custacct);
		sql.setParameter("s_custcode", s_custcode);
		sql.setParameter("s_sharecode", s_sharecode);
		sql.setParameter("s_inpurpose", s_purpose);
		sql.setParameter("s_xrdate", p_closedate);

		return sql.executeQuery(pConn);
	}
    
	/**
	 * Matches on s_outdate being null, where the other mcsd queries here test s_outtype. The
	 * result is true once the count query yields a row.
	 */
	private boolean C_SelMCSD7(Connection pConn, String in_mcsd_custacct, String in_mcsd_custcode, String in_mcsd_sharecode, String in_mcsd_intype, Date in_mcsd_indate, String in_mcsd_inno, String in_mcsd_inpurpose) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select count(*) s_count ");
		sql.append("  from mcsd ");
		sql.append(" where s_custacct  = ?s_custacct ");
		sql.append("   and s_custcode  = ?s_custcode ");
		sql.append("   and s_sharecode = ?s_sharecode ");
		sql.append("   and s_intype    = ?s_intype ");
		sql.append("   and s_indate    = ?s_indate ");
		sql.append("   and s_inno      = ?s_inno ");
		sql.append("   and s_inpurpose = ?s_inpurpose ");
		sql.append("   and s_outdate is null ");
		sql.setParameter("s_custacct", in_mcsd_custacct);
		sql.setParameter("s_custcode", in_mcsd_custcode);
		sql.setParameter("s_sharecode", in_mcsd_sharecode);
		sql.setParameter("s_intype", in_mcsd_intype);
		sql.setParameter("s_indate", in_mcsd_indate);
		sql.setParameter("s_inno", in_mcsd_inno);
		sql.setParameter("s_inpurpose", in_mcsd_inpurpose);
		ResultSet rs = sql.executeQuery(pConn);
		if (rs != null && rs.next()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Detail rows for exactly the filter of C_SelMCSD5. Called with the same arguments, these rows
	 * sum to that method's totals.
	 */
	private ResultSet C_SelMCSD8(Connection pConn, String s_custacct, String s_custcode, String s_sharecode, String s_purpose,
			Date p_xdate, Date p_closedate) throws Exception 
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from mcsd ");
		sql.append(" where s_custacct  = ?s_custacct ");
		sql.append("   and s_custcode  = ?s_custcode ");
		sql.append("   and s_sharecode = ?s_sharecode ");
		sql.append("   and s_inpurpose = ?s_inpurpose ");
		sql.append("   and s_outtype is null ");
		sql.append("   and ((s_intype in ('BU','RX','XO','EX','EW','ZX') ");
		sql.append("   and s_indate < ?xdate) ");
		sql.append("    or (s_intype not in ('BU','RX','XO','EX','EW','XZ') ");
		sql.append("   and s_indate <= ?closedate)) ");
		sql.append(" order by intype,indate,inno ");
		sql.setParameter("s_custacct", s_custacct);
		sql.setParameter("s_custcode", s_custcode);
		sql.setParameter("s_sharecode", s_sharecode);
		sql.setParameter("s_inpurpose", s_purpose);
		sql.setParameter("xdate", p_xdate);
		sql.setParameter("closedate", p_closedate);
		return sql.executeQuery(pConn);
	}


	/**
	 * Every mcsm row for one account, customer, share and purpose, unordered.
	 */
	private ResultSet C_SelMCSM2(Connection pConn, String s_custacct, String s_custcode, String s_sharecode,
			String s_purpose) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from mcsm ");
		sql.append(" where s_custacct  = ?s_custacct ");
		sql.append("   and s_custcode  = ?s_custcode ");
		sql.append("   and s_sharecode = ?s_sharecode ");
		sql.append("   and s_purpose   = ?s_purpose ");
		sql.setParameter("s_custacct", s_custacct);
		sql.setParameter("s_custcode", s_custcode);
		sql.setParameter("s_sharecode", s_sharecode);
		sql.setParameter("s_purpose", s_purpose);
		return sql.executeQuery(pConn);
	}


    /**
     * Only purposes starting with '1' and holding a positive s_positiveunit. SUBSTRING is 1-based,
     * so this tests the first character.
     */
    private ResultSet C_SelMCSM4( Connection pConn,String s_sharecode ) throws Exception
    {
    	KnSQL sql = new KnSQL(this);
    	sql.append("select * ");
    	sql.append("  from mcsm ");
    	sql.append(" where s_sharecode = ?s_sharecode ");
    	sql.append("   and SUBSTRING(s_purpose, 1, 1) = '1' ");
    	sql.append("   and s_positiveunit > 0 ");
    	sql.append(" order by s_custacct,s_custcode,s_purpose ");
    	sql.setParameter("s_sharecode", s_sharecode);
    	return sql.executeQuery(pConn);
    }
    

    /**
     * Every mxe row for the share and date except purpose '00', which C_SelMXE6 reads separately.
     * Rows are sorted by s_custtype first.
     */
    private ResultSet C_SelMXE1(Connection pConn, String s_sharecode, Date p_date) throws Exception
    {
    	KnSQL sql = new KnSQL(this);
    	sql.append("select * ");
    	sql.append("  from mxe ");
    	sql.append(" where s_sharecode = ?s_sharecode ");
    	sql.append("   and s_xdate     = ?s_xdate ");
    	sql.append("   and s_purpose  <> '00' ");
    	sql.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    	sql.setParameter("s_sharecode", s_sharecode);
    	sql.setParameter("s_xdate", p_date);
    	return sql.executeQuery(pConn);
    }
    

	/**
	 * mxe rows for one share, date, account, customer and purpose; no ordering.
	 */
	private ResultSet C_SelMXE2(Connection pConn, String in_mxe_sharecode, Date in_mxe_date, String in_mxe_custacct, String in_mxe_custcode, String in_mxe_purpose) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from mxe ");
		sql.append(" where s_sharecode    = ?s_sharecode ");
		sql.append("   and s_xdate        = ?s_xdate ");
		sql.append("   and s_custacct     = ?s_custacct ");
		sql.append("   and s_custcode     = ?s_custcode ");
		sql.append("   and s_purpose      = ?s_purpose ");
		sql.setParameter("s_sharecode", in_mxe_sharecode);
		sql.setParameter("s_xdate", in_mxe_date);
		sql.setParameter("s_custacct", in_mxe_custacct);
		sql.setParameter("s_custcode", in_mxe_custcode);
		sql.setParameter("s_purpose", in_mxe_purpose);
		return sql.executeQuery(pConn);
	}
	

    /**
     * Only rows with the given s_editdate whose s_userid is not '9999999999', with purpose '00'
     * left out. The sort has no s_purpose key, so rows of one customer come back in any purpose
     * order.
     */
    private ResultSet C_SelMXE4( Connection pConn,String s_sharecode,Date p_date,
                                  Date p_editdate)  throws Exception
    {
    	KnSQL sql = new KnSQL(this);
    	sql.append("select * ");
    	sql.append("  from mxe a ");
    	sql.append(" where s_sharecode = ?s_sharecode ");
    	sql.append("   and s_xdate     = ?s_xdate ");
    	sql.append("   and s_editdate  = ?s_editdate ");
    	sql.append("   and s_userid   <> '9999999999' ");
    	sql.append("   and s_purpose  <> '00' ");
    	sql.append(" order by s_custtype,s_custacct,s_custcode ");
    	sql.setParameter("s_sharecode", s_sharecode);
    	sql.setParameter("s_xdate", p_date);
    	sql.setParameter("s_editdate", p_editdate);
    	return sql.executeQuery(pConn);
    }


	/**
	 * Same filter as C_SelMXE4, with s_purpose added as the last sort key so that a customer's
	 * purposes come back in a fixed order.
	 */
	private ResultSet C_SelMXE5(Connection pConn, String in_mxe_sharecode,Date in_mxe_date,Date in_mxe_pdate) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from mxe ");
		sql.append(" where s_sharecode    = ?s_sharecode ");
		sql.append("   and s_xdate        = ?s_xdate ");
		sql.append("   and s_editdate     = ?s_editdate ");
		sql.append("   and s_userid      <> '9999999999' ");
		sql.append("   and s_purpose     <> '00' ");
		sql.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
		sql.setParameter("s_sharecode", in_mxe_sharecode);
		sql.setParameter("s_xdate", in_mxe_date);
		sql.setParameter("s_editdate", in_mxe_pdate);
		return sql.executeQuery(pConn);
	}
    
    
    /**
     * The purpose '00' counterpart of C_SelMXE4. There is no order by, so row order is left to the
     * database.
     */
    private ResultSet C_SelMXE6(Connection pConn, String s_sharecode, Date p_date, Date
                                 p_editdate) throws Exception
    {
    	KnSQL sql = new KnSQL(this);
    	sql.append("select * ");
    	sql.append("  from mxe ");
    	sql.append(" where s_sharecode = ?s_sharecode ");
    	sql.append("   and s_xdate     = ?s_xdate ");
    	sql.append("   and s_editdate  = ?s_editdate ");
    	sql.append("   and s_userid   <> '9999999999' ");
    	sql.append("   and s_purpose   = '00' ");
    	sql.setParameter("s_sharecode", s_sharecode);
    	sql.setParameter("s_xdate", p_date);
    	sql.setParameter("s_editdate", p_editdate);
    	return sql.executeQuery(pConn);
    }


    
	/**
	 * Reads mxed rows by share, date, account, purpose and s_seqno whether or not they are already
	 * posted.
	 */
	private ResultSet C_SelMXED1(Connection pConn, String in_mxed_sharecode, Date in_mxed_xdate, String in_mxed_account, String in_mxed_purpose, int mcsd_seqno) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from mxed ");
		sql.append(" where s_sharecode    = ?s_sharecode ");
		sql.append("   and s_xdate        = ?s_xdate ");
		sql.append("   and s_account      = ?s_account ");
		sql.append("   and s_purpose      = ?s_purpose ");
		sql.append("   and s_seqno        = ?s_seqno ");
		sql.setParameter("s_sharecode", in_mxed_sharecode);
		sql.setParameter("s_xdate", in_mxed_xdate);
		sql.setParameter("s_account", in_mxed_account);
		sql.setParameter("s_purpose", in_mxed_purpose);
		sql.setParameter("s_seqno", mcsd_seqno);
		return sql.executeQuery(pConn);
	}
    

	/**
	 * Purpose '00' rows that the customer confirmed ('1') and that are not yet posted (s_postdate
	 * null), grouped per account and customer in seqno order.
	 */
	private ResultSet C_SelMXED10(Connection pConn,String s_sharecode, Date p_date) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from mxed ");
		sql.append(" where s_sharecode       = ?s_sharecode ");
		sql.append("   and s_xdate           = ?s_xdate ");
		sql.append("   and s_custconfirmflag = '1' ");
		sql.append("   and s_postdate is null ");
		sql.append("   and s_purpose         = '00' ");
		sql.append(" order by s_custacct,s_custcode,s_seqno ");
		sql.setParameter("s_sharecode", s_sharecode);
		sql.setParameter("s_xdate", p_date);
		return sql.executeQuery(pConn);							
	}
    

    /**
     * The same keys as C_SelMXED1, restricted to rows not yet posted.
     */
    private ResultSet C_SelMXED11(Connection pConn, String in_mxed_sharecode, Date in_mxed_xdate, String in_mxed_account, String in_mxed_purpose, int mcsd_seqno) throws Exception
    {
    	KnSQL sql = new KnSQL(this);
    	sql.append("select * ");
    	sql.append("  from mxed ");
    	sql.append(" where s_sharecode    = ?s_sharecode ");
    	sql.append("   and s_xdate        = ?s_xdate ");
    	sql.append("   and s_account      = ?s_account ");
    	sql.append("   and s_purpose      = ?s_purpose ");
    	sql.append("   and s_seqno        = ?s_seqno ");
    	sql.append("   and s_postdate is null ");
    	sql.setParameter("s_sharecode", in_mxed_sharecode);
    	sql.setParameter("s_xdate", in_mxed_xdate);
    	sql.setParameter("s_account", in_mxed_account);
    	sql.setParameter("s_purpose", in_mxed_purpose);
    	sql.setParameter("s_seqno", mcsd_seqno);
    	return sql.executeQuery(pConn);
    }
    

    /**
     * Sorts by customer code before account, the reverse of the mxe queries, which put s_custacct
     * first.
     */
    private ResultSet C_SelMXED2( Connection pConn,String  in_mxed_sharecode, Date in_mxed_xdate,
                                  int seqno) throws Exception
    {
    	KnSQL sql = new KnSQL(this);
    	sql.append("select * ");
    	sql.append("  from mxed ");
    	sql.append(" where s_sharecode = ?s_sharecode ");
    	sql.append("   and s_xdate     = ?s_xdate ");
    	sql.append("   and s_purpose  <> '00' ");
    	sql.append("   and s_seqno     = ?s_seqno ");
    	sql.append(" order by s_custtype,s_custcode,s_custacct ");
    	sql.setParameter("s_sharecode", in_mxed_sharecode);
    	sql.setParameter("s_xdate", in_mxed_xdate);
    	sql.setParameter("s_seqno", seqno);
    	return sql.executeQuery(pConn);
    }

    
	/**
	 * Confirmed, unposted rows for one s_seqno with a positive s_compunitconfirm. A zero or
	 * negative confirmed unit count never appears.
	 */
	private ResultSet C_SelMXED5(Connection pConn, String in_mxed_sharecode, Date in_mxed_xdate, int seqno) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from mxed ");
		sql.append(" where s_sharecode       = ?s_sharecode ");
		sql.append("   and s_xdate           = ?s_xdate ");
		sql.append("   and s_seqno           = ?s_seqno ");
		sql.append("   and s_custconfirmflag = '1' ");
		sql.append("   and s_postdate is null ");
		sql.append("   and s_compunitconfirm > 0 ");
		sql.append(" order by s_custcode,s_custacct,s_purpose ");
		sql.setParameter("s_sharecode", in_mxed_sharecode);
		sql.setParameter("s_xdate", in_mxed_xdate);
		sql.setParameter("s_seqno", seqno);
		return sql.executeQuery(pConn);
	}
	
	
}
