package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.sba.template.SBAPostUnit;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Query helpers over mxr, mxrd, txr, txrd, txd and mcsd, plus builders for work tables named
 * through getTableName. Methods returning a ResultSet leave it open, and the caller must close it.
 * Each ?name placeholder is bound by the same name given to setParameter.
 */
public class SBXP210S1 extends SBAPostUnit {

 private ResultSet C_SelMXR10(Connection cnn, 
                                     String sharecode,
                                     Date xdate,
                                     String account,
                                     String purpose
                                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from mxr ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_account   = ?s_account ");
  ps.append("   and s_purpose   = ?s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_account",account);
  ps.setParameter("s_purpose",purpose);

  return ps.executeQuery(cnn);
 } 

 /**
  * Looks up by customer account and customer code instead of s_account.
  */
 private ResultSet C_SelMXR2(Connection cnn, 
                     String sharecode,
                     Date xdate,
                     String custacct,
                     String custcode,
                     String purpose
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
      
  ps.append("select * ");
  ps.append("  from mxr ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_custacct     = ?s_custacct ");
  ps.append("   and s_custcode     = ?s_custcode ");
  ps.append("   and s_purpose      = ?s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_custacct",custacct);
  ps.setParameter("s_custcode",custcode);
  ps.setParameter("s_purpose",purpose);
  return ps.executeQuery(cnn);
 } 

 /**
  * Joins against the tchg_xr work table, so createtChg_XR must have run on this connection first.
  * An empty tchg_xr returns no rows.
  */
 private ResultSet C_SelMXR4(Connection cnn, 
                 String sharecode,
                 Date date
                 ) throws Exception {
  String tchg_xr = getTableName(cnn,"tchg_xr");
  KnSQL ps = new KnSQL(this);
  
  ps.append("select a.* ");
  // The work-table name is appended as text because a table name cannot be bound as a parameter.
  ps.append(new StringBuilder("  from mxr a, ").append(tchg_xr).append(" b ").toString());
  ps.append(" where a.s_sharecode = ?s_sharecode ");
  ps.append("   and a.s_xdate     = ?s_xdate ");
  // Purposes 00 and 99 are never returned. Purposes 49 and 19 pair with a tchg_xr row of purpose
  // 99 for the same account, and any other purpose pairs with a tchg_xr row of purpose 00. Each
  // matching tchg_xr row yields one copy, so repeated account/purpose rows in tchg_xr repeat mxr
  // rows.
  ps.append("   and ((a.s_purpose not in ('00','99','49','19') and b.s_purpose = '00') ");
  ps.append("    or (a.s_purpose in ('49','19') and b.s_purpose = '99')) ");
  ps.append("   and a.s_account = b.s_account ");
  ps.append(" order by a.s_custtype,a.s_custacct,a.s_custcode ");
  
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",date);
  
  return ps.executeQuery(cnn);
 }

 private ResultSet C_SelMXR5(Connection cnn,
                     String sharecode,
                     Date xdate,
                     Date pdate
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxr ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_editdate     = ?s_editdate ");
  // Rows with s_userid '9999999999' are left out here and in C_SelMXR6. This query keeps purposes
  // other than 00 and 99, and C_SelMXR6 keeps only 00 and 99, so together they split the rows for
  // one edit date.
  ps.append("   and s_userid      <> '9999999999' ");
  ps.append("   and s_purpose     <> '00' ");
  ps.append("   and s_purpose     <> '99' ");
  ps.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_editdate",pdate);
  return ps.executeQuery(cnn);
 }

 private ResultSet C_SelMXR6(Connection cnn,
                     String sharecode,
                     Date xdate,
                     Date pdate
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxr ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_editdate     = ?s_editdate ");
  ps.append("   and s_userid      <> '9999999999' ");
  ps.append("   and s_purpose in ('00', '99') ");
  ps.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_editdate",pdate);
  
  return ps.executeQuery(cnn);
 }

 /**
  * Purposes 00 and 99 are excluded inside the query, so no purpose argument is taken.
  */
 private ResultSet C_SelMXRD_A(Connection cnn,
                            String sharecode,
                            Date xdate,
                            String account,
                            int seqno
                                 ) throws Exception {
  KnSQL ps = new KnSQL(this);
      
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_account   = ?s_account ");
  ps.append("   and s_purpose  <> '00' and s_purpose <> '99' ");
  ps.append("   and s_seqno     = ?s_seqno ");
  ps.append(" order by s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_account",account);
  ps.setParameter("s_seqno",seqno);

  return ps.executeQuery(cnn);
 } 

 /**
  * Arguments come as purpose, seqno, custcode, not in the where-clause order, and callers must
  * pass them that way. This lookup is by customer code, not by account.
  */
 private ResultSet C_SelMXRD_C(Connection cnn,
                            String sharecode,
                            Date xdate,
                            String purpose,
                            int seqno,
                            String custcode
                            ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_custcode  = ?s_custcode ");
  ps.append("   and s_purpose   = ?s_purpose ");
  ps.append("   and s_seqno     = ?s_seqno ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_custcode",custcode);
  ps.setParameter("s_purpose",purpose);
  ps.setParameter("s_seqno",seqno);
  
  return ps.executeQuery(cnn);
 } 

 private ResultSet C_SelMXRD1(Connection cnn,
                       String sharecode,
                       Date xdate,
                       String account,
                       String purpose,
                       int seqno
                       ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_account      = ?s_account ");
  ps.append("   and s_purpose      = ?s_purpose ");
  ps.append("   and s_seqno        = ?s_seqno ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_account",account);
  ps.setParameter("s_purpose",purpose);
  ps.setParameter("s_seqno",seqno);
    
  return ps.executeQuery(cnn);
 } 

 /**
  * Only rows with s_custconfirmflag '1', no s_postdate and purpose 00 or 99 are returned.
  */
 private ResultSet C_SelMXRD10(Connection cnn,
                               String sharecode,
                               Date xdate,
                               int seqno
                               ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode       = ?s_sharecode ");
  ps.append("   and s_xdate           = ?s_xdate ");
  ps.append("   and s_seqno           = ?s_seqno ");
  ps.append("   and s_custconfirmflag = '1' ");
  ps.append("   and s_postdate is null ");
  ps.append("   and s_purpose in ('00', '99') ");
  ps.append(" order by s_custacct,s_custcode,s_seqno ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);
  
  return ps.executeQuery(cnn);
 } 

 /**
  * Uses the same key as C_SelMXRD1 but returns the row only while s_postdate is null.
  */
 private ResultSet C_SelMXRD11(Connection cnn,
                               String sharecode,
                               Date xdate,
                               String account,
                               String purpose,
                               int seqno
                               ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_account      = ?s_account ");
  ps.append("   and s_purpose      = ?s_purpose ");
  ps.append("   and s_seqno        = ?s_seqno ");
  ps.append("   and s_postdate is null ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_account",account);
  ps.setParameter("s_purpose",purpose);
  ps.setParameter("s_seqno",seqno);

  return ps.executeQuery(cnn);
 } 

 private ResultSet C_SelMXRD2(Connection cnn,
                     String sharecode,
                     Date xdate,
                     int seqno,
                     String account
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_purpose  <> '00' ");
  ps.append("   and s_purpose  <> '99' ");
  // an account of "x" means all accounts
  if (!fsutil.eq(account,"x")) {
   ps.append(" and s_account = ?s_account ");
   // The parameter is set only when its clause is appended. With "x" there is no s_account
   // placeholder and nothing is bound for it.
   ps.setParameter("s_account",account);
  }
  ps.append("   and s_seqno     = ?s_seqno ");
  // Within each customer type, code and account, higher purpose codes come first.
  ps.append(" order by s_custtype,s_custcode,s_custacct,s_purpose desc ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);

  return ps.executeQuery(cnn);
 } 

 /**
  * Applies the same confirm-flag and post-date tests as C_SelMXRD10 across all purposes, and also
  * requires s_compunitconfirm above zero.
  */
 private ResultSet C_SelMXRD5(Connection cnn,
                              String sharecode,
                              Date xdate,
                              int seqno
                              ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode       = ?s_sharecode ");
  ps.append("   and s_xdate           = ?s_xdate ");
  ps.append("   and s_seqno           = ?s_seqno ");
  ps.append("   and s_custconfirmflag = '1' ");
  ps.append("   and s_postdate is null ");
  ps.append("   and s_compunitconfirm > 0 ");
  ps.append(" order by s_custcode,s_custacct,s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);

  return ps.executeQuery(cnn);
 } 

 /**
  * Takes purpose 00 or 99 rows with no s_oddpostdate, whatever their s_postdate.
  */
 private ResultSet C_SelMXRDodd1(Connection cnn,
                                 String sharecode,
                                 Date xdate,
                                 int seqno
                                 ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_seqno     = ?s_seqno ");
  ps.append("   and s_purpose in ('00','99') ");
  ps.append("   and s_oddpostdate is null ");
  ps.append(" order by s_custacct,s_custcode ");
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);
  
  return ps.executeQuery(cnn);
 } 

 private int C_SelTXD1(Connection cnn,
                    String sharecode,
                    Date date
                    ) throws Exception {
  int result = 0;
  KnSQL ps = new KnSQL(this);
  
  ps.append("select count(*) s_count ");
  ps.append("  from txd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",date);
  ResultSet rs = ps.executeQuery(cnn);
  // count(*) yields one row even when no txd row matches, so the result is 0 in that case.
  if ((rs != null) && rs.next()) {
   result = rs.getInt("s_count");
  }
  rs.close();
  return result;
 }

 private ResultSet C_SelTXR1(Connection cnn,
                             Date xdate
                             ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from txr ");
  ps.append(" where s_xdate = ?s_xdate ");
  ps.append(" order by s_sharecode ");
  
  ps.setParameter("s_xdate",xdate);
  return ps.executeQuery(cnn);
 } 

 private ResultSet C_SelTXR2(Connection cnn,
                             Date tomorrow,
                             Date pdate
                             ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from txr ");
  // AND binds tighter than OR. A row matches when its xdate is tomorrow, or when it opened on or
  // before pdate and closes on or after it. With pdate on the 10th, a row with xdate the 8th and
  // closedate the 12th is returned. ?pdate appears twice but is bound by one setParameter call.
  ps.append(" where (s_xdate = ?tomorrow or s_xdate <= ?pdate and s_closedate >= ?pdate) ");
  ps.append(" order by s_sharecode ");
    
  ps.setParameter("tomorrow",tomorrow);
  ps.setParameter("pdate",pdate);
  return ps.executeQuery(cnn);
 } 

 private Date C_SelTXR3(Connection cnn,
                    String sharecode,
                    Date xdate
                    ) throws Exception {
  Date result = null;
  KnSQL ps = new KnSQL(this);
  
  ps.append("select s_closedate ");
  ps.append("  from txr ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ResultSet rs = ps.executeQuery(cnn);
  // Returns null when no txr row matches or when the matching s_closedate is null. If several rows
  // match, only the first is read.
  if ((rs != null) && rs.next()) {
   result = rs.getDate("s_closedate");
  }
  rs.close();
  return result;
 }

 /**
  * Only the three xtref columns are read.
  */
 private ResultSet C_SelTXR4(Connection cnn,
                             String sharecode,
                             Date xdate
                             ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select s_xtreftype,s_xtrefdate,s_xtrefno ");
  ps.append("  from txr ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
    
  return ps.executeQuery(cnn);
 } 

 private ResultSet C_SelTXR5(Connection cnn,
                             String sharecode,
                             Date xdate
                             ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from txr ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);

  return ps.executeQuery(cnn);
 } 

 private ResultSet C_SelTXRD1(Connection cnn,
                              String sharecode,
                              Date xdate
                              ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from txrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  return ps.executeQuery(cnn);
 } 

 private ResultSet C_SelTXRD11(Connection cnn,
                        String sharecode,
                        Date xdate,
                        Date confdate
                        ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from txrd ");
  ps.append(" where s_sharecode   = ?s_sharecode ");
  ps.append("   and s_xdate       = ?s_xdate ");
  ps.append("   and s_postconfirmdate = ?s_postconfirmdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_postconfirmdate",confdate);
  return ps.executeQuery(cnn);
 } 

 /**
  * Matches rows whose trade date or odd pay date equals tdate, across all shares. A row matching
  * both dates is returned once.
  */
 private ResultSet C_SelTXRD2(Connection cnn,
                              Date tdate
                              ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from txrd ");
  ps.append(" where (s_xtradedate = ?tdate or s_oddpaydate = ?tdate) ");
  ps.append(" order by s_sharecode,s_newsharecode,s_seqno ");
    
  ps.setParameter("tdate",tdate);
  return ps.executeQuery(cnn);
 } 

 private ResultSet C_SelTXRD21(Connection cnn,
                               String sharecode,
                               Date xdate,
                               int seqno
                               ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from txrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_seqno     = ?s_seqno ");
  ps.append(" order by s_sharecode,s_newsharecode,s_seqno ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);
  return ps.executeQuery(cnn);
 } 

 // Informix puts "into temp ... with no log" after the query; other databases use "select ... into".
 private void createCustodianTab2(Connection cnn) throws Exception {
  boolean informix = KN0001.isINFORMIX(cnn);
  String custodiantab2 = this.getTableName(cnn,"custodiantab2");
  KnSQL ps = new KnSQL(this);
  
  ps.append("select a.v_custcode s_custcode ");
  if (!informix) ps.append(new StringBuilder("into ").append(custodiantab2).append(" ").toString());
  ps.append("  from vtcust a, vtcustinfo b ");
  // A customer is taken when its vtcustinfo custodian flag is '1' or its vtcust type is '3'. The
  // join keeps only customers present in both tables.
  ps.append(" where (b.v_custodianflag = '1' or a.v_custtype = '3') ");
  ps.append("   and a.v_custcode = b.v_custcode ");
  if (informix)
   ps.append(new StringBuilder(" into temp ").append(custodiantab2).append(" with no log").toString());
  ps.executeUpdate(cnn);
  // Clearing is required, or the index statement would be appended to the select text.
  ps.clear();
    
  // The index name is fixed, so it must not already exist when this runs. It is built after the
  // table has been filled.
  ps.append(new StringBuilder("create index custidx12 on ").append(custodiantab2).append("(s_custcode) ").toString());
  ps.executeUpdate(cnn);
 }

 // "where 1=2" creates an empty work table with the selected columns.
 private void createTable_dataUP(Connection cnn) throws Exception {
  boolean informix = KN0001.isINFORMIX(cnn);
  String table_dataUP = this.getTableName(cnn,"table_dataUP");
  KnSQL ps = new KnSQL(this);
  
  // Aliases rename mcsd's s_inpurpose, s_inunit and s_incost to s_purpose, s_unit and s_cost in
  // the work table. The rx reference columns come from txrd.
  ps.append("select a.s_account,a.s_sharecode,a.s_inpurpose s_purpose, ");
  ps.append("       a.s_inunit s_unit,a.s_incost s_cost, b.s_rxreftype, ");
  ps.append("       b.s_rxrefdate, b.s_rxrefno ");
  if (!informix) ps.append(new StringBuilder("into ").append(table_dataUP).append(" ").toString());
  // The two tables are not joined, but with 1=2 no rows come out, so only their column definitions
  // matter.
  ps.append("  from mcsd a, txrd b ");
  ps.append(" where 1=2 ");
  if (informix)
   ps.append(new StringBuilder(" into temp ").append(table_dataUP).append(" with no log").toString());
  ps.executeUpdate(cnn);
 }

 /**
  * Creates an empty table_seqno with txrd's s_sharecode, s_xdate and s_seqno column types.
  */
 private void createTableSeqno(Connection cnn) throws Exception {
  boolean informix = KN0001.isINFORMIX(cnn);
  String table_seqno = getTableName(cnn,"table_seqno");
  KnSQL ps = new KnSQL(this);
    
  ps.append("select s_sharecode,s_xdate,s_seqno ");
  if (!informix) ps.append(new StringBuilder("into ").append(table_seqno).append(" ").toString());
  ps.append("  from txrd ");
  ps.append(" where 1 = 2 ");
  if (informix)
   ps.append(new StringBuilder(" into temp ").append(table_seqno).append(" with no log").toString());
  ps.executeUpdate(cnn);
 }

 /**
  * Creates an empty tchg_xr with the column types of mxr.s_account and mxr.s_purpose, which
  * C_SelMXR4 joins against.
  */
 private void createtChg_XR(Connection cnn) throws Exception {
  boolean informix = KN0001.isINFORMIX(cnn);
  String tchg_xr = getTableName(cnn,"tchg_xr");
  KnSQL ps = new KnSQL(this);
    
  ps.append("select s_account,s_purpose ");
  if (!informix) ps.append(new StringBuilder("into ").append(tchg_xr).append(" ").toString());
  ps.append("  from mxr ");
  ps.append(" where 1 = 2 ");
  if (informix)
   ps.append(new StringBuilder(" into temp ").append(tchg_xr).append(" with no log").toString());
  ps.executeUpdate(cnn);
 }

 /**
  * Only rows without s_matdate are deleted. Rows with s_matdate set are kept.
  */
 private void Ex_DelMCSD1(Connection cnn,
                     String intype,
                     Date indate,
                     String inno
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("delete from mcsd ");
  ps.append(" where s_intype = ?s_intype ");
  ps.append("   and s_indate = ?s_indate ");
  ps.append("   and s_inno   = ?s_inno ");
  ps.append("   and s_matdate is null ");
    
  ps.setParameter("s_intype",intype);
  ps.setParameter("s_indate",indate);
  ps.setParameter("s_inno",inno);
    
  ps.executeUpdate(cnn);
 }
}
