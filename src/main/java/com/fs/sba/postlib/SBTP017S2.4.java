package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Posting unit that builds the per-run temp tables for customer account '6' and updates ttmg from
 * values computed by callers.
 */
public class SBTP017S2 extends SBAPostUnit
{
	public void Create_temp_jcbl(Connection conn,
								                	java.sql.Date _bdate,
								                	java.sql.Date _pdate) throws Exception
	{
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"temp_jcbl");
		
    KnSQL knsql = new KnSQL(this);
		knsql.append("select s_account,s_duedate, sum(s_amt) buyamt ,s_xchgmkt ");
    // Informix creates the temp table with a trailing INTO TEMP, other databases with SELECT ... INTO
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from jcbl ");
    knsql.append("where s_cbreftype = 'BU' ");
    knsql.append("and s_duedate >= ?bdate ");
    knsql.append("and s_duedate <= ?pdate ");
    knsql.append("and s_custacct = '6' ");
    // Positional grouping on s_account, s_duedate and s_xchgmkt; the sum stays in position 3.
    // Reordering the select list changes the grouping.
    knsql.append("group by 1,2,4 ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("pdate",_pdate);
    knsql.setParameter("bdate",_bdate);
    knsql.executeUpdate(conn);
  }

	/**
	 * The SQL is the same as Create_temp_jcbl except the target table, but the dates come in the
	 * opposite order (_pdate first), so callers must not swap them.
	 */
	public void Create_temp_jcbl1(Connection conn,
								                	java.sql.Date _pdate,
								                	java.sql.Date _bdate) throws Exception
	{
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"temp_jcbl1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_account,s_duedate, sum(s_amt) buyamt ,s_xchgmkt ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from jcbl ");
    knsql.append("where s_cbreftype = 'BU' ");
    knsql.append("and s_duedate >= ?bdate  ");
    knsql.append("and s_duedate <= ?pdate ");
    knsql.append("and s_custacct = '6' ");
    knsql.append("group by 1,2,4 ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("pdate",_pdate);
    knsql.setParameter("bdate",_bdate);
    knsql.executeUpdate(conn);
  }

	int find_arap_records = 0;

	public void Create_temptab1idx1(Connection conn,
                                  java.sql.Date _pdate) throws Exception
  {
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"temptab1");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_sharecode,sum(s_inunit) s_inunit ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from mcsd ");
    knsql.append("where s_intype = 'BU' ");
    knsql.append("and s_inrealdate <= ?pdate ");
    // A holding counts if it was realised by _pdate and is either open (null maturity) or matures
    // after _pdate.
    knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
    knsql.append("and s_custacct = '6' ");
		knsql.append("and s_inpurpose = '02' ");
    knsql.append("group by 1,2,3 ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("pdate",_pdate);
    knsql.executeUpdate(conn);

    knsql.clear();
    // The index is created after the load, so the insert runs without it.
    knsql.append("create index temptab1idx1 on "+tabname+"(s_custacct,s_custcode) ");
    knsql.executeUpdate(conn);
	}

  public void Create_tmp_callforce(Connection conn) throws Exception
  {
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"tmp_callforce");
		KnSQL knsql = new KnSQL(this);
    knsql.append("select s_account,s_comp_callmarg s_calllmv,s_comp_callmarg s_callsmv, ");
    knsql.append("s_comp_forcesellbuy s_forcelmv,s_comp_forcesellbuy s_forcesmv ");
    if (!informix)
    	knsql.append("into "+tabname+"  ");
   
    knsql.append("from ttmg ");
    // This condition is never true, so the statement only builds an empty table with the column
    // types of ttmg. Both call columns take the type of s_comp_callmarg and both force columns the
    // type of s_comp_forcesellbuy.
    knsql.append("where 1<>1 ");
   
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");

    knsql.executeUpdate(conn);
  }

  public void Create_tmp_opt(Connection conn,java.sql.Date _pdate) throws Exception
  {
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"tmp_opt");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select  s_account,  s_optiontype ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from tloanopt ");
    // Both bounds are inclusive. An account with several options active on _pdate gives several
    // rows.
    knsql.append("where s_effdate  <= ?pdate ");
    knsql.append("and s_enddate  >=  ?pdate ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("pdate",_pdate);
    knsql.executeUpdate(conn);
  }

	public void Create_tmp_right(Connection conn) throws Exception
  {
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"tmp_right");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select b.s_custacct,b.s_custcode,b.s_account,b.s_sharecode,a.s_confirmflag,a.s_price, ");
    knsql.append("sum(b.s_compunitnew) unit1,sum(b.s_compunitconfirm) unit2, ");
    // unit3 is the unconfirmed remainder, new units minus confirmed units, summed per group.
    knsql.append("sum(b.s_compunitnew-b.s_compunitconfirm) unit3 ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from jxrd a,mxrd b ");
    knsql.append("where a.s_sharecode = b.s_sharecode ");
    knsql.append("and a.s_xdate = b.s_xdate ");
    knsql.append("and b.s_purpose in ('00','99') ");
    knsql.append("and a.s_seqno = b.s_seqno ");
    knsql.append("and b.s_custacct = '6' ");
    // Only rows not yet posted, at location '0', with purpose '00' or '99' are taken.
    knsql.append("and b.s_postdate is null ");
    knsql.append("and b.s_locationflag = '0' ");
    knsql.append("group by s_custacct,s_custcode,s_account,b.s_sharecode,a.s_confirmflag,s_price ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.executeUpdate(conn);
  }

	public void Create_tsa_temp(Connection conn,java.sql.Date _fromdate,
                              java.sql.Date _todate,
                              java.math.BigDecimal _totaldate ) throws Exception
  {
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"tsa_temp");
		KnSQL knsql = new KnSQL(this);
		// Spreads units over _totaldate and converts them to lots before applying the rate. For
		// example, 3000 units over 30 days with 100 per lot at rate 5 gives (3000/30)/100*5 = 5. A
		// zero _totaldate or s_nooflot makes the division fail.
		knsql.append("select s_custacct,s_custcode,sum(((s_unit/?totaldate)/s_nooflot)*s_transferringrate) s_transferringfee ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from tsa ");
    knsql.append("where s_jshrefdate >= ?fromdate ");
    knsql.append("and s_jshrefdate <= ?todate ");
    knsql.append("and s_custacct = '6' ");
    knsql.append("group by s_custacct,s_custcode ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("fromdate",_fromdate);
    knsql.setParameter("todate",_todate);
    knsql.setParameter("totaldate",_totaldate);
    knsql.executeUpdate(conn);
  }

  public void Create_tsbo_temp(Connection  conn,
                              java.sql.Date _fromdate,
                              java.sql.Date _todate,
                              int _totaldate ) throws Exception
  {
	TemporaryTable t = createTemporaryTable("tsbo_temp");
  	t.addSchema("s_custacct",java.sql.Types.VARCHAR,1);
  	t.addSchema("s_custcode",java.sql.Types.VARCHAR,15);
  	t.addSchema("s_custodyfee",java.sql.Types.DECIMAL,20,4);
  	String tabname = t.create(conn);

  	KnSQL knsql = new KnSQL(this);
    knsql.append("insert into "+tabname+" ");
    // Same formula as tsa_temp with the custody rate. Rows go into the fixed schema above, with
    // fees held as DECIMAL(20,4).
    knsql.append("select s_custacct,s_custcode,sum(((s_unit/?totaldate)/s_nooflot)*s_custodyrate) s_custodyfee ");
    knsql.append("from tsbo  ");
    knsql.append("where s_unitdate >= ?fromdate ");
    knsql.append("and s_unitdate <= ?todate ");
    knsql.append("and s_custacct = '6' ");
    knsql.append("group by s_custacct,s_custcode ");
    
    knsql.setParameter("totaldate",_totaldate);
    knsql.setParameter("fromdate",_fromdate);
    knsql.setParameter("todate",_todate);
    knsql.executeUpdate(conn);
  }

  public void ex_createtmp(Connection conn) throws Exception
  {
    boolean informix = KN0001.isINFORMIX(conn);
    String jcdm_temp = getTableName(conn,"jcdm_temp");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype, ");
    knsql.append("s_duedate,s_transtype1,s_transtype2," );
    knsql.append("s_dueremainamt,s_chqpassremainamt ");
    if (!informix)
    	knsql.append("into  "+jcdm_temp);
    knsql.append(" from jcdm ");
    knsql.append("where s_custacct = '6' ");
    // Only rows where at least one remaining amount is positive are kept.
    knsql.append(" and (s_remainamt > 0 or s_dueremainamt > 0 or s_chqpassremainamt > 0) ");
    if (informix)
      knsql.append(" into temp "+jcdm_temp+" with no log");
    knsql.executeUpdate(conn);

    knsql.clear();
    knsql.append("create index idx_tmp3 on "+jcdm_temp+" (s_custacct,s_custcode,s_account,s_xchgmkt," );
    knsql.append("s_subtype,s_duedate,s_transtype1,s_transtype2) ");
    knsql.executeUpdate(conn);

    knsql.clear();
    // Nulls are zeroed so later arithmetic on these amounts does not turn to null. s_remainamt is
    // used only in the filter and is not copied.
    knsql.append("update " + jcdm_temp+" set s_dueremainamt = 0 where s_dueremainamt is null ");
    knsql.executeUpdate(conn);

    knsql.clear();
    knsql.append("update " + jcdm_temp+" set s_chqpassremainamt = 0 where s_chqpassremainamt is null ");
    knsql.executeUpdate(conn);
  }

  public void Ex_InsCallForce(Connection conn,
                                  String _account,
                                  java.math.BigDecimal _callmv,
                                  java.math.BigDecimal _callmarg,
                                  java.math.BigDecimal _forcelmv,
									    						  java.math.BigDecimal _forcesmv) throws Exception
  {
    String tabname = getTableName(conn,"tmp_callforce");
    KnSQL knsql = new KnSQL(this);
    // Values are positional and must match the column order set in Create_tmp_callforce:
    // s_account, s_calllmv, s_callsmv, s_forcelmv, s_forcesmv.
    knsql.append("insert into "+tabname+" values(?account,?callmv,?callmarg,?forcelmv,?forcesmv) ");

    knsql.setParameter("account",_account);
    knsql.setParameter("callmv",_callmv);
    knsql.setParameter("callmarg",_callmarg);
    knsql.setParameter("forcelmv",_forcelmv);
    knsql.setParameter("forcesmv",_forcesmv);
    knsql.executeUpdate(conn);
  }

  public void Ex_InsTMG2(Connection conn,
                       java.sql.Date _pdate,
                       String _faccount,
                       String _taccount) throws Exception
  {
    String tabname = getTableName(conn,"tcastemp");
    KnSQL knsql = new KnSQL(this);
    // _pdate is written into the SQL as text from Date.toString (yyyy-mm-dd), not bound as a
    // parameter. Each copied row is that date followed by every ttmg column in table order.
    knsql.append("insert into tmg select '"+_pdate+"',a.* from ttmg a,"+tabname+" b ");

    // When both bounds are equal, an equality test replaces the between. Both bounds are inclusive
    // either way.
    if (!_faccount.equals(_taccount))
    {
      knsql.append(" where a.s_account between ?faccount and ?taccount ");
      knsql.setParameter("faccount",_faccount);
      knsql.setParameter("taccount",_taccount);
    }
    else
    {
      knsql.append(" where a.s_account = ?faccount ");
      knsql.setParameter("faccount",_faccount);
    }

    // The join with tcastemp keeps only accounts loaded by Ex_tcastemp, so that table must be
    // filled first on this connection.
    knsql.append(" and a.s_account = b.s_account ");
    knsql.append(" and a.s_xchgmkt = b.s_xchgmkt ");
    knsql.executeUpdate(conn);
  }

  public void Ex_INSTMPHMCBL(Connection conn,
                               String _account,
                               java.sql.Date _postdate,
                               java.math.BigDecimal _margbalance,
                               java.math.BigDecimal _buyamt) throws Exception
  {
    String tabname = getTableName(conn,"temp_hmcbl1");
    KnSQL knsql = new KnSQL(this);
    // Positional values for the four columns of temp_hmcbl1, in this order.
    knsql.append("insert into "+tabname+" values(?account,?postdate,?margbalance,?buyamt) ");

    knsql.setParameter("account",_account);
    knsql.setParameter("postdate",_postdate);
    knsql.setParameter("margbalance",_margbalance);
    knsql.setParameter("buyamt",_buyamt);
    knsql.executeUpdate(conn);
}

public void Ex_InsTMPTAB1(Connection conn,
                          String _custacct,
                          String _custcode,
                          String _sharecode,
                          java.math.BigDecimal _unit ) throws Exception
{
  String tabname = getTableName(conn,"temptab1");
  KnSQL knsql = new KnSQL(this);
  // Positional values matching the select order of Create_temptab1idx1: custacct, custcode,
  // sharecode, summed units.
  knsql.append("insert into "+tabname+" values(?custacct,?custcode,?sharecode,?inunit) ");

  knsql.setParameter("custacct",_custacct);
  knsql.setParameter("custcode",_custcode);
  knsql.setParameter("sharecode",_sharecode);
  knsql.setParameter("inunit",_unit);
  knsql.executeUpdate(conn);
}

public void Ex_tcastemp(Connection conn,Connection refconn) throws Exception
{
	boolean mssql = KN0001.isSQLSERVER(conn);
	TemporaryTable t = createTemporaryTable("tcastemp");
	t.addSchema("s_account",java.sql.Types.VARCHAR,30);
	t.addSchema("s_xchgmkt",java.sql.Types.VARCHAR,1);
	// Only SQL Server columns get an explicit collation.
	if (mssql)
		t.setCollate("collate SQL_Latin1_General_CP1_CI_AS");

	String tabname = t.create(conn);

	KnSQL knsql = new KnSQL(this);
	// The index is built while the table is still empty, before the load.
	knsql.append("create index tcastempidx1 on "+tabname+"(s_account) ");
	knsql.executeUpdate(conn);

  StringBuilder sql = new StringBuilder();
  sql.append("insert into "+tabname+"(s_account,s_xchgmkt) values(?,?)");
  PreparedStatement ps = conn.prepareStatement(sql.toString());
  
  // copy the active accounts from the reference connection into the temp table
  knsql.clear();
  knsql.append("select distinct s_account,s_xchgmkt ");
  knsql.append("from taccstatus ");
  knsql.append("where s_custacct = '6' ");
  knsql.append("and s_acctstatus = 'N' ");
  // The source rows come from refconn and the target is on conn, so rows are copied one at a time
  // through ps instead of a single insert-select. distinct keeps each account/market pair once.
  ResultSet rs = knsql.executeQuery(refconn);
  while (rs.next()){
  	ps.setString(1,rs.getString("s_account"));
  	ps.setString(2,rs.getString("s_xchgmkt"));
  	ps.executeUpdate();
  }
  
  close(rs);
  
}

  public void Ex_UpdARAP(Connection conn,
							           java.math.BigDecimal _ar_trade,
                         java.math.BigDecimal _ap_trade,
                         java.math.BigDecimal _ar_redeem,
                         java.math.BigDecimal _ar_moninterest,
                         java.math.BigDecimal _ar_overdue,
                         java.math.BigDecimal _ar_cashmargin,
                         java.math.BigDecimal _ar_other,
                         String _xchgmkt,
                         String _custacct,
                         String _custcode) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    // These columns are overwritten, not added to. Every ttmg row matching market, custacct and
    // custcode gets the same values.
    knsql.append("update ttmg set s_ar_trade = ?ar_trade, ");
    knsql.append(" s_ap_trade = ?ap_trade, ");
    knsql.append(" s_ar_redeem = ?ar_redeem , ");
    knsql.append(" s_ar_moninterest = ?ar_moninterest, ");
    knsql.append(" s_ar_overdue = ?ar_overdue, ");
    knsql.append(" s_ar_cashmarginbuy = ?ar_cashmargin , ");
    knsql.append(" s_ar_other = ?ar_other  ");
    knsql.append("  where s_xchgmkt  = ?xchgmkt ");
    knsql.append("  and s_custacct = ?custacct ");
    knsql.append("  and s_custcode = ?custcode ");

    knsql.setParameter("ar_trade",_ar_trade);
    knsql.setParameter("ap_trade",_ap_trade);
    knsql.setParameter("ar_redeem",_ar_redeem);
    knsql.setParameter("ar_moninterest",_ar_moninterest);
    knsql.setParameter("ar_overdue",_ar_overdue);
    knsql.setParameter("ar_cashmargin",_ar_cashmargin);
    knsql.setParameter("ar_other",_ar_other);
    knsql.setParameter("xchgmkt",_xchgmkt);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.executeUpdate(conn);
  }

  public void Ex_UpdCallForce(Connection conn,
                           java.math.BigDecimal _callmv,
                           java.math.BigDecimal _callsmv,
                           java.math.BigDecimal _forcelmv,
                           java.math.BigDecimal _forcesmv,
                           String _account ) throws Exception
  {
    String tabname = getTableName(conn,"tmp_callforce");
    KnSQL knsql = new KnSQL(this);
    knsql.append("update "+tabname+" ");
    // Amounts are added to the existing row, so a repeated call counts twice. An account with no
    // row from Ex_InsCallForce is left unchanged, and a null column stays null.
    knsql.append("set s_calllmv=s_calllmv + ?callmv, ");
    knsql.append("s_callsmv=s_callsmv + ?callsmv, ");
    knsql.append("s_forcelmv=s_forcelmv + ?forcelmv, ");
    knsql.append("s_forcesmv=s_forcesmv + ?forcesmv ");
    knsql.append(" where s_account = ?account ");

    knsql.setParameter("callmv",_callmv);
    knsql.setParameter("callsmv",_callsmv);
    knsql.setParameter("forcelmv",_forcelmv);
    knsql.setParameter("forcesmv",_forcesmv);
    knsql.setParameter("account",_account);
    knsql.executeUpdate(conn);
  }

  public void Ex_UpdTEMP1(Connection conn,
                          java.math.BigDecimal _cashbalance,
                          java.math.BigDecimal _debt,
                          String _custacct,
                          String _custcode,
                          String _xchgmkt) throws Exception
  {
  	KnSQL knsql = new KnSQL(this);
    // Overwrites cash balance and debt for the customer in the given market.
    knsql.append("update ttmg set s_cashbalance = ?cashbalance, s_debt = ?debt ");
    knsql.append("where s_custacct = ?custacct ");
    knsql.append("and s_custcode = ?custcode ");
    knsql.append("and s_xchgmkt = ?xchgmkt ");

    knsql.setParameter("cashbalance",_cashbalance);
    knsql.setParameter("debt",_debt);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("xchgmkt",_xchgmkt);
    knsql.executeUpdate(conn);
  }

  public void Ex_UpdTMG(Connection conn,
                        java.math.BigDecimal _blockloan,
                        String _account) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
    // Matches on account only, so every market row of the account gets the same block loan.
    knsql.append("update ttmg set s_blockloan = ?blockloan ");
    knsql.append("  where s_account = ?account ");

    knsql.setParameter("blockloan",_blockloan);
    knsql.setParameter("account",_account);
    knsql.executeUpdate(conn);
  }

	public void Ex_UpdTTMG(Connection conn,String _account,String _custcode,String _xchgmkt) throws Exception
	{

  }

  public void Ex_UpdTTMG_coll1(Connection conn,
                                java.math.BigDecimal  _collateral,
                                String _custacct,
                                String _custcode,
                                String _xchgmkt) throws Exception
 {
    KnSQL knsql = new KnSQL(this);
    // Accumulates onto s_collateral1, so each call adds again. A null column stays null after the
    // addition.
    knsql.append("update ttmg set s_collateral1  = s_collateral1 + ?collateral ");
    knsql.append(" where s_custacct = ?custacct ");
    knsql.append("and s_custcode = ?custcode ");
    knsql.append("and s_xchgmkt = ?xchgmkt ");

    knsql.setParameter("collateral",_collateral);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("xchgmkt",_xchgmkt);
    knsql.executeUpdate(conn);
  }

  public void Ex_UpdTTMG_coll2(Connection conn,
                                 java.math.BigDecimal _collateral,
									    						 java.math.BigDecimal _pnused,
									    						 String _custacct,
                                 String _custcode,
                                 String _xchgmkt) throws Exception
	{
	 KnSQL knsql = new KnSQL(this);
	 // Accumulates collateral and s_pnused together in one statement, so both move or neither
	 // does.
	 knsql.append("update ttmg set s_collateral2  = s_collateral2 + ?collateral , ");
    knsql.append(" s_pnused = s_pnused + ?pnused ");
    knsql.append(" where s_custacct = ?custacct ");
    knsql.append(" and s_custcode = ?custcode ");
    knsql.append(" and s_xchgmkt = ?xchgmkt ");

    knsql.setParameter("collateral",_collateral);
	 knsql.setParameter("pnused",_pnused);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("xchgmkt",_xchgmkt);
    knsql.executeUpdate(conn);
  }

  @Override
  public String fetchVersion()
  {
    // Appends this class's revision line to the version text from the superclass. Each entry ends
    // with a newline.
    StringBuilder rcsid = new StringBuilder(String.valueOf(super.fetchVersion()));
    rcsid.append(SBTP017S2.class+"=$Revision: FS-20131218-103040 $\n");
    return rcsid.toString();
  }

}
