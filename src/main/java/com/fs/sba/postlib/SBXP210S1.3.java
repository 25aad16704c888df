package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MXRDContent;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;

/**
 * Private helpers that run database statements (deletes, inserts, updates and one stored procedure call)
 * against the mcsd, mcsm, mxr and mxrd tables and temporary tables.
 */
public class SBXP210S1 extends SBAPostUnit
{
   /**
    * 刪除Mcsd 單筆資料
    * 
    * @param conn ;
    * @param _intype String input;
    * @param _indate Date input;
    * @param _inno String input;
    * @param _sharecode String input;
    * @param _seqno int input;
    * 
    * @throws Exception
    */
   private void Ex_DelMCSD2(Connection conn, String _intype, Date _indate, String _inno, String _sharecode, 
                            int _seqno) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mcsd ");
      
      knsql.append(" where s_intype    = ?s_intype ");
      knsql.append("   and s_indate    = ?s_indate ");
      knsql.append("   and s_inno      = ?s_inno ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_matdate is null ");            // 未買回之承銷股數
      // The _seqno argument is matched against s_intday. No customer columns are in the filter, so
      // every open row for this type, date, number and share is removed, not just one.
      knsql.append("   and s_intday    = ?s_intday ");
      
      knsql.setParameter("s_intype"   , _intype);
      knsql.setParameter("s_indate"   , _indate);
      knsql.setParameter("s_inno"     , _inno);
      knsql.setParameter("s_sharecode", _sharecode);
      knsql.setParameter("s_intday"   , _seqno);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除Mcsm 單筆資料
    * 
    * @param conn ;
    * @param _custacct String input;
    * @param _custcode String input;
    * @param _sharecode String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_DelMCSM1(Connection conn, String _custacct, String _custcode, String _sharecode, String _purpose) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mcsm ");
      
      // Only rows matching all four of account, customer, share and purpose are removed.
      knsql.append(" where s_custacct     = ?s_custacct ");
      knsql.append("   and s_custcode     = ?s_custcode ");
      knsql.append("   and s_sharecode    = ?s_sharecode ");
      knsql.append("   and s_purpose      = ?s_purpose ");

      knsql.setParameter("s_custacct"      , _custacct);
      knsql.setParameter("s_custcode"      , _custcode);
      knsql.setParameter("s_sharecode"     , _sharecode);
      knsql.setParameter("s_purpose"       , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除Mxr 資料(僅處理 purpose 00, 99)
    * 
    * @param conn ;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * 
    * @throws Exception
    */
   private void Ex_DelMXR1(Connection conn, String _sharecode, Date _xdate) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mxr ");
      
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      // Rows with any other purpose survive. There is no account filter, so the 00 and 99 rows of
      // every account for this share and date are removed.
      knsql.append("   and s_purpose in ('00', '99') ");

      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_xdate"     , _xdate);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除Mxr 單筆資料
    * 
    * @param conn ;
    * @param _sharecode ;
    * @param _xdate Date input;
    * @param _account ;
    * @param _purpose ;
    * 
    * @throws Exception
    */
   private void Ex_DelMXR2(Connection conn, String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mxr ");
      
      // Removes only the row for this account and purpose, whereas Ex_DelMXR1 removes purposes 00
      // and 99 across all accounts.
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_account   = ?s_account ");
      knsql.append("   and s_purpose   = ?s_purpose ");

      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_xdate"     , _xdate);
      knsql.setParameter("s_account"   , _account);
      knsql.setParameter("s_purpose"   , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除Mxrd 資料
    * 
    * @param conn ;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * 
    * @throws Exception
    */
   private void Ex_DelMXRD1(Connection conn, String _sharecode, Date _xdate) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mxrd ");
      
      // Removes every mxrd row of this share and date, whatever its account, purpose or post date.
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");

      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_xdate"     , _xdate);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除暫存檔
    * 
    * @param conn ;
    * 
    * @throws Exception
    */
   private void Ex_DelTempSeqno(Connection conn) throws Exception
   {
      String table_seqno = getTableName(conn, "table_seqno");
      
      KnSQL knsql = new KnSQL(this);
      // The table name is concatenated because a bind parameter can carry only a value, not a
      // table name. There is no where clause, so the whole table is emptied.
      knsql.append("delete from " + table_seqno + " ");
      
      knsql.executeUpdate(conn);
   }
   /**
    * 異動交易檔
    * 
    * @param conn ;
    * @param String _account;
    * @param String _purpose;
    * 
    * @throws Exception
    */
   private void Ex_InsTCHG_XR(Connection conn, String _account, String _purpose) throws Exception
   {
      String tchg_xr = getTableName(conn, "tchg_xr");
      
      KnSQL knsql = new KnSQL(this);
      // No column list is given, so these values go in by position and have to follow the table's
      // column order.
      knsql.append("insert into " + tchg_xr + " values(?s_account, ?s_purpose) ");
      knsql.setParameter("s_account", _account);
      knsql.setParameter("s_purpose", _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 異動暫存檔table_dataUP
    * 
    * @param conn ;
    * @param String _account;
    * @param String _sharecode;
    * @param String _purpose;
    * @param BigDecimal _unit;
    * @param BigDecimal _cost;
    * @param String _rxreftype;
    * @param Date _rxrefdate;
    * @param String _rxrefno;
    * 
    * @throws Exception
    */
   private void Ex_InsTempdataUP(Connection conn, String _account, String _sharecode, String _purpose,
	   					  		 BigDecimal _unit, BigDecimal _cost, String _rxreftype, 
	   					  		 Date _rxrefdate, String _rxrefno) throws Exception
   {
      String table_dataUP = getTableName(conn, "table_dataUP");
      
      KnSQL knsql = new KnSQL(this);
      // The eight values are also bound by position, so adding or reordering a column in this
      // table changes what lands where, or makes the insert fail.
      knsql.append("insert into " + table_dataUP + " ");
      knsql.append("values (?s_account,?s_sharecode,?s_purpose,?s_unit,?s_cost, ");
      knsql.append("        ?s_rxreftype,?s_rxrefdate,?s_rxrefno) ");
      
      knsql.setParameter("s_account"   , _account);
      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_purpose"   , _purpose);
      knsql.setParameter("s_unit"      , _unit);
      knsql.setParameter("s_cost"      , _cost);
      knsql.setParameter("s_rxreftype" , _rxreftype);
      knsql.setParameter("s_rxrefdate" , _rxrefdate);
      knsql.setParameter("s_rxrefno"   , _rxrefno);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 新增暫存檔
    * 
    * @param conn ;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _seqno int input;
    * 
    * @throws Exception
    */
   private void Ex_InsTempSeqno(Connection conn, String _sharecode, Date _xdate, int _seqno) throws Exception
   {
      String table_seqno = getTableName(conn, "table_seqno");
      
      KnSQL knsql = new KnSQL(this);
      // Positional insert of share code, date and sequence number. The table's column order has to
      // match.
      knsql.append("insert into " + table_seqno + " values(?s_sharecode,?s_xdate,?s_seqno) ");            
      knsql.setParameter("s_sharecode", _sharecode);
      knsql.setParameter("s_xdate"    , _xdate);
      knsql.setParameter("s_seqno"    , _seqno);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxr 庫存單位數買進/賣出
    * 
    * @param conn ;
    * @param _custunitdep BigDecimal input;
    * @param _custunitwd BigDecimal input;
    * @param _compunitdep BigDecimal input;
    * @param _compunitwd BigDecimal input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _account String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_ReUpdMXR1(Connection conn, BigDecimal _custunitdep, BigDecimal _custunitwd,
                             BigDecimal _compunitdep, BigDecimal _compunitwd,
                             String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxr ");
      // Each unit column is added to, not replaced: a stored s_custunitdep of 100 with
      // ?s_custunitdep 25 becomes 125, a negative argument subtracts, and zero leaves the column
      // as it was. Under SQL arithmetic a null argument, or a null stored value, makes the result
      // null.
      knsql.append("   set s_custunitdep = s_custunitdep + ?s_custunitdep, ");
      knsql.append("       s_custunitwd  = s_custunitwd + ?s_custunitwd, ");
      knsql.append("       s_compunitdep = s_compunitdep + ?s_compunitdep, ");
      knsql.append("       s_compunitwd  = s_compunitwd + ?s_compunitwd ");
      // Only an existing row is changed. If no row matches the four keys, nothing is written and
      // no row is created.
      knsql.append("where s_sharecode = ?s_sharecode ");
      knsql.append("  and s_xdate     = ?s_xdate ");
      knsql.append("  and s_account   = ?s_account ");
      knsql.append("  and s_purpose   = ?s_purpose ");

      knsql.setParameter("s_custunitdep", _custunitdep);
      knsql.setParameter("s_custunitwd" , _custunitwd);
      knsql.setParameter("s_compunitdep", _compunitdep);
      knsql.setParameter("s_compunitwd" , _compunitwd);
      
      knsql.setParameter("s_sharecode", _sharecode);
      knsql.setParameter("s_xdate"    , _xdate);
      knsql.setParameter("s_account"  , _account);
      knsql.setParameter("s_purpose"  , _purpose);

      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxr 庫存單位數期間變動
    * 
    * @param conn ;
    * @param _custunitbfxr BigDecimal input;
    * @param _compunitbfxr BigDecimal input;
    * @param _userid String input;
    * @param _editdate Date input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _account String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_ReUpdMXR11(Connection conn, BigDecimal _custunitbfxr, BigDecimal _compunitbfxr,
                              String _userid, Date _editdate,
                              String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxr ");
      // The period balances are added to (100 + 25 = 125), unlike Ex_UpdMXR1 and Ex_UpdMXR2, which
      // overwrite them. The user id and edit date are overwritten on every matching row.
      knsql.append("   set s_custunitbfxr = s_custunitbfxr + ?s_custunitbfxr, ");
      knsql.append("       s_compunitbfxr = s_compunitbfxr + ?s_compunitbfxr, ");

      knsql.append("       s_userid       = ?s_userid, ");
      knsql.append("       s_editdate     = ?s_editdate ");
      knsql.append("where s_sharecode = ?s_sharecode ");
      knsql.append("  and s_xdate     = ?s_xdate ");
      knsql.append("  and s_account   = ?s_account ");
      knsql.append("  and s_purpose   = ?s_purpose ");

      knsql.setParameter("s_custunitbfxr", _custunitbfxr);
      knsql.setParameter("s_compunitbfxr", _compunitbfxr);
      knsql.setParameter("s_userid", _userid);
      knsql.setParameter("s_editdate", _editdate);
      
      knsql.setParameter("s_sharecode", _sharecode);
      knsql.setParameter("s_xdate"    , _xdate);
      knsql.setParameter("s_account"  , _account);
      knsql.setParameter("s_purpose"  , _purpose);

      knsql.executeUpdate(conn);
   }
   /**
    * 查詢稅率檔 
    * 
    * @param conn ;
    * @param _taxtype String input;
    * @param _custcode String input;
    * @param _closedate Date input;
    * @param _sharecode String input;
    * 
    * @return     - CallableStatement
    * @throws Exception
    */
   private CallableStatement ex_SelTax1(Connection conn, String _taxtype, String _custcode, 
                                        Date _closedate, String _sharecode) throws Exception
   {
      CallableStatement cstmt;
      // The statement is returned still open so the caller can read parameter 5 as a decimal and
      // parameter 6 as a char. The caller owns it and has to close it.
      cstmt = conn.prepareCall("{ call p_cust_taxrate(?,?,?,?,?,?) }");
      cstmt.setString(1, _taxtype);
      cstmt.setString(2, _custcode);
      cstmt.setDate(3, _closedate);
      cstmt.setString(4, _sharecode);
      // Output parameters have to be registered before execute, or the driver cannot hand their
      // values back.
      cstmt.registerOutParameter(5,java.sql.Types.DECIMAL);
      cstmt.registerOutParameter(6,java.sql.Types.CHAR);
      
      cstmt.execute();
      
      return cstmt;
   }
   /**
    * 更新Mcsd(s_inunit, s_inamtmake, s_incost)
    * 
    * @param conn ;
    * @param Lr_MCSD MCSDContent input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMCSD1(Connection conn, MCSDContent Lr_MCSD) throws Exception
   {
      KnSQL knsql = new KnSQL(this);
      
      knsql.append("update mcsd ");
      // Sets s_incost and leaves s_inamt as stored. Ex_UpdMCSD4 is the variant that writes s_inamt
      // instead.
      knsql.append("   set s_inunit    = ?s_inunit, ");
      knsql.append("       s_inamtmake = ?s_inamtmake, ");
      knsql.append("       s_incost    = ?s_incost ");
      
      // All eight key values come from Lr_MCSD, so its key getters must return the stored row's
      // values or nothing is updated.
      knsql.append(" where s_custacct  = ?s_custacct ");
      knsql.append("   and s_custcode  = ?s_custcode ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_intype    = ?s_intype ");
      knsql.append("   and s_indate    = ?s_indate ");
      knsql.append("   and s_inno      = ?s_inno ");
      knsql.append("   and s_inseqno   = ?s_inseqno ");
      knsql.append("   and s_inpurpose = ?s_inpurpose ");
      
      knsql.setParameter("s_inunit"    , Lr_MCSD.getInunit());
      knsql.setParameter("s_inamtmake" , Lr_MCSD.getInamtmake());
      knsql.setParameter("s_incost"    , Lr_MCSD.getIncost());
      
      knsql.setParameter("s_custacct"  , Lr_MCSD.getCustacct());
      knsql.setParameter("s_custcode"  , Lr_MCSD.getCustcode());
      knsql.setParameter("s_sharecode" , Lr_MCSD.getSharecode());
      knsql.setParameter("s_intype"    , Lr_MCSD.getIntype());
      knsql.setParameter("s_indate"    , Lr_MCSD.getIndate());
      knsql.setParameter("s_inno"      , Lr_MCSD.getInno());
      
      knsql.setParameter("s_inseqno"   , Lr_MCSD.getInseqno());
      knsql.setParameter("s_inpurpose" , Lr_MCSD.getInpurpose());
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mcsd(s_inunit, s_inamt, s_inamtmake)
    * 
    * @param conn ;
    * @param Lr_MCSD MCSDContent input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMCSD4(Connection conn, MCSDContent Lr_MCSD) throws Exception
   {
      KnSQL knsql = new KnSQL(this);
      
      knsql.append("update mcsd ");
      // Sets s_inamt and leaves s_incost unchanged, the reverse of Ex_UpdMCSD1.
      knsql.append("   set s_inunit    = ?s_inunit, ");
      knsql.append("       s_inamt     = ?s_inamt, ");
      knsql.append("       s_inamtmake = ?s_inamtmake ");
      
      knsql.append(" where s_custacct  = ?s_custacct ");
      knsql.append("   and s_custcode  = ?s_custcode ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_intype    = ?s_intype ");
      knsql.append("   and s_indate    = ?s_indate ");
      knsql.append("   and s_inno      = ?s_inno ");
      knsql.append("   and s_inseqno   = ?s_inseqno ");
      knsql.append("   and s_inpurpose = ?s_inpurpose ");

      knsql.setParameter("s_inunit"    , Lr_MCSD.getInunit());
      knsql.setParameter("s_inamt"     , Lr_MCSD.getInamt());
      knsql.setParameter("s_inamtmake" , Lr_MCSD.getInamtmake());
      
      knsql.setParameter("s_custacct"  , Lr_MCSD.getCustacct());
      knsql.setParameter("s_custcode"  , Lr_MCSD.getCustcode());
      knsql.setParameter("s_sharecode" , Lr_MCSD.getSharecode());
      knsql.setParameter("s_intype"    , Lr_MCSD.getIntype());
      knsql.setParameter("s_indate"    , Lr_MCSD.getIndate());
      knsql.setParameter("s_inno"      , Lr_MCSD.getInno());
      
      knsql.setParameter("s_inseqno"   , Lr_MCSD.getInseqno());
      knsql.setParameter("s_inpurpose" , Lr_MCSD.getInpurpose());
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mcsm(庫存股數, 均價成本, 先進先出成本)
    * 
    * @param conn ;
    * @param _positiveunit BigDecimal input;
    * @param _mavgamt BigDecimal input;
    * @param _fifoamt BigDecimal input;
    * @param _custacct String input;
    * @param _custcode String input;
    * @param _sharecode String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMCSM1(Connection conn, BigDecimal _positiveunit, BigDecimal _mavgamt, BigDecimal _fifoamt,
                            String _custacct, String _custcode, String _sharecode, String _purpose) throws Exception
   {
      KnSQL knsql = new KnSQL(this);
      
      knsql.append("update mcsm ");
      // These are written as absolute values, not increments, so the caller has to pass the final
      // unit count and costs.
      knsql.append("   set s_positiveunit = ?s_positiveunit, ");
      knsql.append("       s_mavgamt      = ?s_mavgamt, ");
      knsql.append("       s_fifoamt      = ?s_fifoamt ");
      
      knsql.append(" where s_custacct     = ?s_custacct ");
      knsql.append("   and s_custcode     = ?s_custcode ");
      knsql.append("   and s_sharecode    = ?s_sharecode ");
      knsql.append("   and s_purpose      = ?s_purpose ");

      knsql.setParameter("s_positiveunit", _positiveunit);
      knsql.setParameter("s_mavgamt"     , _mavgamt);
      knsql.setParameter("s_fifoamt"     , _fifoamt);
      
      knsql.setParameter("s_custacct"    , _custacct);
      knsql.setParameter("s_custcode"    , _custcode);
      knsql.setParameter("s_sharecode"   , _sharecode);
      knsql.setParameter("s_purpose"     , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mcsm(清除 purpose 開頭為 1 且庫存股數小於等於零之成本)
    * 
    * @param conn ;
    * @param _sharecode String input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMCSM2(Connection conn, String _sharecode) throws Exception
   {
      KnSQL knsql = new KnSQL(this);
      
      knsql.append("update mcsm ");
      // Both costs are forced to zero, not adjusted, so any remaining cost on a matching row is
      // lost.
      knsql.append("   set s_mavgamt       = 0, ");
      knsql.append("       s_fifoamt       = 0 ");
      
      // No customer columns are in the filter, so every matching customer row of this share is
      // cleared at once.
      knsql.append(" where s_sharecode     = ?s_sharecode ");
      // The purpose test looks only at the first character (one-based), so '10' and '1X' both
      // match, while a null purpose never does.
      knsql.append("   and SUBSTRING(s_purpose, 1, 1) = '1' ");
      // Only the two cost columns are cleared and s_positiveunit keeps its value. A row with 0 or
      // -3 units gets both costs set to 0, a row with 1 unit is left alone, and a null unit count
      // never passes this test.
      knsql.append("   and s_positiveunit <= 0 ");
      
      knsql.setParameter("s_sharecode"      , _sharecode);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxr 庫存單位數期初
    * 
    * @param conn ;
    * @param _custunitbfxr BigDecimal input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _account String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMXR1(Connection conn, BigDecimal _custunitbfxr,
                           String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      // Replaces s_custunitbfxr outright instead of adding to it, so calling twice with 50 leaves
      // 50, not 100.
      knsql.append("update mxr set s_custunitbfxr = ?s_custunitbfxr ");
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_account   = ?s_account ");
      knsql.append("   and s_purpose   = ?s_purpose ");
      
      knsql.setParameter("s_custunitbfxr", _custunitbfxr);
      knsql.setParameter("s_sharecode"   , _sharecode);
      knsql.setParameter("s_xdate"       , _xdate);
      knsql.setParameter("s_account"     , _account);
      knsql.setParameter("s_purpose"     , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxr 庫存單位數期初
    * 
    * @param conn ;
    * @param _compunitbfxr BigDecimal input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _account String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMXR2(Connection conn, BigDecimal _compunitbfxr,
                           String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      // Replaces s_compunitbfxr outright; s_custunitbfxr and the other unit columns keep their
      // values.
      knsql.append("update mxr set s_compunitbfxr = ?s_compunitbfxr ");
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_account   = ?s_account ");
      knsql.append("   and s_purpose   = ?s_purpose ");
      
      knsql.setParameter("s_compunitbfxr", _compunitbfxr);
      knsql.setParameter("s_sharecode"   , _sharecode);
      knsql.setParameter("s_xdate"       , _xdate);
      knsql.setParameter("s_account"     , _account);
      knsql.setParameter("s_purpose"     , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxrd 庫存異動處理日
    * 
    * @param conn ;
    * @param _pdate Date input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _seqno int input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMXRD10(Connection conn, Date _pdate, String _sharecode, Date _xdate, int _seqno) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxrd set s_postdate = ?s_postdate ");
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      // Account and purpose are not in the filter, so every account and purpose under this share,
      // date and sequence number is posted together.
      knsql.append("   and s_seqno     = ?s_seqno ");
      // Rows that already carry a post date are skipped, so a rerun keeps the first date. Only
      // rows with s_custconfirmflag '0' are posted.
      knsql.append("   and s_postdate is null ");
      knsql.append("   and s_custconfirmflag = '0' ");
      
      knsql.setParameter("s_postdate"  , _pdate);
      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_xdate"     , _xdate);
      knsql.setParameter("s_seqno"     , _seqno);

      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxrd 庫存異動
    * 
    * @param conn ;
    * @param _pdate Date input;
    * @param Lr_MXRD MXRDContent input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMXRD2(Connection conn, Date _pdate, MXRDContent Lr_MXRD) throws Exception
   {
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxrd ");
      // Unlike Ex_UpdMXRD10, there is no null check on s_postdate here, so an already posted row
      // gets its post date and reference columns overwritten.
      knsql.append("   set s_postdate  = ?s_postdate, ");
      knsql.append("       s_xrreftype = ?s_xrreftype, ");
      knsql.append("       s_xrrefdate = ?s_xrrefdate, ");
      knsql.append("       s_xrrefno   = ?s_xrrefno ");
      
      // Five key columns come from Lr_MXRD, so only the line with that account, purpose and
      // sequence number under the share and date is updated.
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_account   = ?s_account ");
      knsql.append("   and s_purpose   = ?s_purpose ");
      knsql.append("   and s_seqno     = ?s_seqno ");
      
      knsql.setParameter("s_postdate" , _pdate);
      
      knsql.setParameter("s_xrreftype", Lr_MXRD.getXrreftype());
      knsql.setParameter("s_xrrefdate", Lr_MXRD.getXrrefdate());
      knsql.setParameter("s_xrrefno"  , Lr_MXRD.getXrrefno());
      
      knsql.setParameter("s_sharecode", Lr_MXRD.getSharecode());
      knsql.setParameter("s_xdate"    , Lr_MXRD.getXdate());
      knsql.setParameter("s_account"  , Lr_MXRD.getAccount());
      knsql.setParameter("s_purpose"  , Lr_MXRD.getPurpose());
      knsql.setParameter("s_seqno"    , Lr_MXRD.getSeqno());
      
      knsql.executeUpdate(conn);
   }
}
