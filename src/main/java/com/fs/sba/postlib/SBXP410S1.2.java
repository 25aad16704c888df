package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MXEDContent;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBXP410S1 extends SBAPostUnit
{

  /**
   * Returns how many txd rows exist for one share on one date, or 0 when no result set is
   * returned.
   */
  private int C_SelTXD1(Connection conn,String _sharecode,Date _date)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) s_count ");
    knsql.append("  from txd ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_date);
    ResultSet rs = knsql.executeQuery(conn);
    // count(*) always yields one row, so the 0 fallback only applies when no result set comes
    // back.
    if (rs != null && rs.next())
    {
      return rs.getInt("s_count");
    }
    rs.close();
    return 0;
  }

  /**
   * The caller owns the returned result set and closes it. Rows come ordered by share code.
   */
  private ResultSet C_SelTXE1(Connection conn,Date _xdate)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from txe ");
    knsql.append(" where s_xdate = ?s_xdate ");
    knsql.append(" order by s_sharecode ");
    knsql.setParameter("s_xdate",_xdate);
    return knsql.executeQuery(conn);
  }

  private ResultSet C_SelTXE2(Connection conn,Date _tomorrow,Date _pdate)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from txe ");
    // AND binds tighter than OR, so this matches rows for tomorrow's date, plus rows whose window
    // (s_xdate up to s_closedate) contains the post date. For example, with a post date of the
    // 10th, a row dated the 8th and closing the 12th is selected.
    knsql.append(" where (s_xdate = ?tomorrow or s_xdate <= ?pdate and s_closedate >= ?pdate) ");
    knsql.append(" order by s_sharecode ");
    knsql.setParameter("tomorrow",_tomorrow);
    knsql.setParameter("pdate",_pdate);
    return knsql.executeQuery(conn);
  }

  /**
   * Returns s_closedate of the txe row for this share and date, or null when there is no such row.
   * Only the first row is read if several match.
   */
  private Date C_SelTXE3(Connection conn,String _sharecode,Date _xdate)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_closedate ");
    knsql.append("  from txe ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next())
    {
      return rs.getDate("s_closedate");
    }
    rs.close();
    return null;
  }

  /**
   * Returns every txe row for one share and date. The caller closes the result set.
   */
  private ResultSet C_SelTXE5(Connection conn,String _sharecode,Date _xdate)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from txe ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    return knsql.executeQuery(conn);
  }

  /**
   * Returns every txed row for one share and date. The caller closes the result set.
   */
  private ResultSet C_SelTXED1(Connection conn,String _sharecode,Date _xdate)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from txed ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    return knsql.executeQuery(conn);
  }

  /**
   * This filters on s_xtradedate, not s_xdate. The ordering keeps each share's new share codes and
   * sequence numbers together for sequential processing.
   */
  private ResultSet C_SelTXED2(Connection conn,Date _tdate)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from txed ");
    knsql.append(" where s_xtradedate = ?tdate ");
    knsql.append(" order by s_sharecode,s_newsharecode,s_seqno ");
    knsql.setParameter("tdate",_tdate);
    return knsql.executeQuery(conn);
  }

  /**
   * Narrows C_SelTXED1 to a single sequence number.
   */
  private ResultSet C_SelTXED21(Connection conn,String _sharecode,
                                Date _xdate,int _seqno)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from txed ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_seqno     = ?s_seqno ");
    knsql.append(" order by s_sharecode,s_newsharecode,s_seqno ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    knsql.setParameter("s_seqno",_seqno);
    return knsql.executeQuery(conn);
  }

  /**
   * Builds a work table of customer codes that are custodians (flag '1') or have customer type
   * '3'. The two tables are joined on v_custcode.
   */
  private void createCustodianTab4(Connection conn)throws Exception
  {
    boolean informix = KN0001.isINFORMIX(conn);
    String custodiantab4 = getTableName(conn,"custodiantab4");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select a.v_custcode s_custcode ");
    // Other databases take "into <table>" before FROM. Informix takes "into temp ... with no log"
    // after the WHERE clause, so the append order must stay as it is.
    if(!informix) knsql.append("into "+custodiantab4+" ");
    knsql.append("  from vtcust a, vtcustinfo b ");
    knsql.append(" where (b.v_custodianflag = '1' or a.v_custtype = '3') ");
    knsql.append("   and a.v_custcode = b.v_custcode ");
    // The Informix form goes last, after all the filter conditions.
    if(informix) knsql.append(" into temp "+custodiantab4+" with no log");
    knsql.executeUpdate(conn);
    knsql.clear();
    // The index is built after the table has been filled by the select above.
    knsql.append("create index custidx14 on "+custodiantab4+"(s_custcode) ");
    knsql.executeUpdate(conn);
  }

  // creates an empty work table with the column layout of mcsd/txed
  private void createTable_dataUP(Connection conn)throws Exception
  {
    boolean informix = KN0001.isINFORMIX(conn);
    String table_dataUP = getTableName(conn,"table_dataUP");
    KnSQL knsql = new KnSQL(this);
    // The aliases (s_inpurpose to s_purpose, s_inunit to s_unit, s_incost to s_cost) set the
    // column names and order of the work table, and Ex_InsTempdataUP inserts into it by position.
    knsql.append("select a.s_account,a.s_sharecode,a.s_inpurpose s_purpose, ");
    knsql.append("       a.s_inunit s_unit,a.s_incost s_cost, b.s_exreftype, ");
    knsql.append("       b.s_exrefdate, b.s_exrefno ");
    if(!informix) knsql.append("into "+table_dataUP+" ");
    knsql.append("  from mcsd a, txed b ");
    // 1=2 never holds, so only the column structure is copied and the work table starts empty.
    knsql.append(" where 1=2 ");
    if(informix) knsql.append(" into temp "+table_dataUP+" with no log");
    knsql.executeUpdate(conn);
  }

  /**
   * Removes unmatched mcsd entries of one inbound document, identified by type, date and number.
   */
  private void Ex_DelMCSD1(Connection conn,String _intype,Date _indate,
                           String _inno)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mcsd ");
    knsql.append(" where s_intype = ?s_intype ");
    knsql.append("   and s_indate = ?s_indate ");
    knsql.append("   and s_inno   = ?s_inno ");
    // Rows whose s_matdate is already set are kept. Only rows that are not yet matched are
    // removed.
    knsql.append("   and s_matdate is null ");
    knsql.setParameter("s_intype",_intype);
    knsql.setParameter("s_indate",_indate);
    knsql.setParameter("s_inno",_inno);
    knsql.executeUpdate(conn);
  }

  private void Ex_DelMCSD2(Connection conn,String _intype,Date _indate,
                           String _inno,String _sharecode)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mcsd ");
    knsql.append(" where s_intype    = ?s_intype ");
    knsql.append("   and s_indate    = ?s_indate ");
    knsql.append("   and s_inno      = ?s_inno ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    // Like Ex_DelMCSD1, but limited to one share code. Rows that have a maturity date survive.
    knsql.append("   and s_matdate is null ");
    knsql.setParameter("s_intype",_intype);
    knsql.setParameter("s_indate",_indate);
    knsql.setParameter("s_inno",_inno);
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.executeUpdate(conn);
  }

  /**
   * Deletes a mcsm balance row by its full key of account, customer, share and purpose.
   */
  private void Ex_DelMCSM1(Connection conn,String _custacct,String _custcode,
                           String _sharecode,String _purpose)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mcsm ");
    knsql.append(" where s_custacct     = ?s_custacct ");
    knsql.append("   and s_custcode     = ?s_custcode ");
    knsql.append("   and s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_purpose      = ?s_purpose ");
    knsql.setParameter("s_custacct",_custacct);
    knsql.setParameter("s_custcode",_custcode);
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_purpose",_purpose);
    knsql.executeUpdate(conn);
  }

  private void Ex_DelMXE1(Connection conn,String _sharecode,Date _xdate)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mxe ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    // Only the '00' purpose rows for this share and date are removed. Other purposes stay.
    knsql.append("   and s_purpose   = '00' ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    knsql.executeUpdate(conn);
  }

  /**
   * Removes one account's mxe row for a given share, date and purpose.
   */
  private void Ex_DelMXE2(Connection conn,String _sharecode,Date _xdate,
                          String _account,String _purpose)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mxe ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    knsql.setParameter("s_account",_account);
    knsql.setParameter("s_purpose",_purpose);
    knsql.executeUpdate(conn);
  }

  private void Ex_DelMXED1(Connection conn,String _sharecode,Date _xdate)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mxed ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    // All mxed rows for the share and date are removed, whatever the account or purpose.
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    knsql.executeUpdate(conn);
  }

  private void Ex_DelMXED2(Connection conn,String _sharecode,Date _xdate,
                           String _account)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mxed ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    // Purpose is fixed to '00' here rather than passed in.
    knsql.append("   and s_purpose   = '00' ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    knsql.setParameter("s_account",_account);
    knsql.executeUpdate(conn);
  }

  private void Ex_InsTempdataUP(Connection conn,String _account,String _sharecode,
                                String _purpose,BigDecimal _unit,
                                BigDecimal _cost,String _exreftype,
                                Date _exrefdate,String _exrefno)throws Exception
  {
    String table_dataUP = getTableName(conn,"table_dataUP");
    KnSQL knsql = new KnSQL(this);
    // Columns are inserted by position with no column list. The order here must stay account,
    // sharecode, purpose, unit, cost, exreftype, exrefdate, exrefno, which is the select order in
    // createTable_dataUP.
    knsql.append("insert into "+table_dataUP+" ");
    knsql.append("values (?s_account,?s_sharecode,?s_purpose,?s_unit,?s_cost, ");
    knsql.append("        ?s_exreftype,?s_exrefdate,?s_exrefno) ");
    knsql.setParameter("s_account",_account);
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_purpose",_purpose);
    knsql.setParameter("s_unit",_unit);
    knsql.setParameter("s_cost",_cost);
    knsql.setParameter("s_exreftype",_exreftype);
    knsql.setParameter("s_exrefdate",_exrefdate);
    knsql.setParameter("s_exrefno",_exrefno);
    knsql.executeUpdate(conn);
  }

  private void Ex_ReUpdMXE1(Connection conn,BigDecimal _custunitdep,
                            BigDecimal _custunitwd,BigDecimal _compunitdep,
                            BigDecimal _compunitwd,String _sharecode,
                            Date _xdate,String _account,String _purpose)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxe ");
    // These columns are incremented rather than overwritten, so running this twice for the same
    // key doubles the change. Under SQL rules a null argument turns the column into null.
    knsql.append("   set s_custunitdep = s_custunitdep + ?s_custunitdep, ");
    knsql.append("       s_custunitwd  = s_custunitwd + ?s_custunitwd, ");
    knsql.append("       s_compunitdep = s_compunitdep + ?s_compunitdep, ");
    knsql.append("       s_compunitwd  = s_compunitwd + ?s_compunitwd ");
    knsql.append("where s_sharecode = ?s_sharecode ");
    knsql.append("  and s_xdate     = ?s_xdate ");
    knsql.append("  and s_account   = ?s_account ");
    knsql.append("  and s_purpose   = ?s_purpose ");
    knsql.setParameter("s_custunitdep",_custunitdep);
    knsql.setParameter("s_custunitwd",_custunitwd);
    knsql.setParameter("s_compunitdep",_compunitdep);
    knsql.setParameter("s_compunitwd",_compunitwd);
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    knsql.setParameter("s_account",_account);
    knsql.setParameter("s_purpose",_purpose);
    knsql.executeUpdate(conn);
  }

  /**
   * Rewrites unit, make amount and cost of one mcsd row. The row is located by its full
   * eight-column key taken from the same record.
   */
  private void Ex_UpdMCSD1(Connection conn,MCSDContent Lr_MCSD)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mcsd ");
    knsql.append("   set s_inunit    = ?s_inunit, ");
    knsql.append("       s_inamtmake = ?s_inamtmake, ");
    knsql.append("       s_incost    = ?s_incost ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_intype    = ?s_intype ");
    knsql.append("   and s_indate    = ?s_indate ");
    knsql.append("   and s_inno      = ?s_inno ");
    knsql.append("   and s_inseqno   = ?s_inseqno ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.setParameter("s_inunit",Lr_MCSD.getInunit());
    knsql.setParameter("s_inamtmake",Lr_MCSD.getInamtmake());
    knsql.setParameter("s_incost",Lr_MCSD.getIncost());
    knsql.setParameter("s_custacct",Lr_MCSD.getCustacct());
    knsql.setParameter("s_custcode",Lr_MCSD.getCustcode());
    knsql.setParameter("s_sharecode",Lr_MCSD.getSharecode());
    knsql.setParameter("s_intype",Lr_MCSD.getIntype());
    knsql.setParameter("s_indate",Lr_MCSD.getIndate());
    knsql.setParameter("s_inno",Lr_MCSD.getInno());
    knsql.setParameter("s_inseqno",Lr_MCSD.getInseqno());
    knsql.setParameter("s_inpurpose",Lr_MCSD.getInpurpose());
    knsql.executeUpdate(conn);
  }

  private void Ex_UpdMCSD4(Connection conn,MCSDContent Lr_MCSD)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    // Unlike Ex_UpdMCSD1, this sets s_inamt and leaves s_incost unchanged.
    knsql.append("update mcsd ");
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
    knsql.setParameter("s_inunit",Lr_MCSD.getInunit());
    knsql.setParameter("s_inamt",Lr_MCSD.getInamt());
    knsql.setParameter("s_inamtmake",Lr_MCSD.getInamtmake());
    knsql.setParameter("s_custacct",Lr_MCSD.getCustacct());
    knsql.setParameter("s_custcode",Lr_MCSD.getCustcode());
    knsql.setParameter("s_sharecode",Lr_MCSD.getSharecode());
    knsql.setParameter("s_intype",Lr_MCSD.getIntype());
    knsql.setParameter("s_indate",Lr_MCSD.getIndate());
    knsql.setParameter("s_inno",Lr_MCSD.getInno());
    knsql.setParameter("s_inseqno",Lr_MCSD.getInseqno());
    knsql.setParameter("s_inpurpose",Lr_MCSD.getInpurpose());
    knsql.executeUpdate(conn);
  }

  /**
   * Overwrites the positive units and both cost amounts of one mcsm row. If no row matches the
   * key, nothing is changed.
   */
  private void Ex_UpdMCSM1(Connection conn,BigDecimal _positiveunit,
                           BigDecimal _mavgamt,BigDecimal _fifoamt,
                           String _custacct,String _custcode,String _sharecode,
                           String _purpose)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mcsm ");
    knsql.append("   set s_positiveunit = ?s_positiveunit, ");
    knsql.append("       s_mavgamt      = ?s_mavgamt, ");
    knsql.append("       s_fifoamt      = ?s_fifoamt ");
    knsql.append(" where s_custacct     = ?s_custacct ");
    knsql.append("   and s_custcode     = ?s_custcode ");
    knsql.append("   and s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_purpose      = ?s_purpose ");
    knsql.setParameter("s_positiveunit",_positiveunit);
    knsql.setParameter("s_mavgamt",_mavgamt);
    knsql.setParameter("s_fifoamt",_fifoamt);
    knsql.setParameter("s_custacct",_custacct);
    knsql.setParameter("s_custcode",_custcode);
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_purpose",_purpose);
    knsql.executeUpdate(conn);
  }

  private void Ex_UpdMCSM2(Connection conn,String _sharecode)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mcsm ");
    knsql.append("   set s_mavgamt       = 0, ");
    knsql.append("       s_fifoamt       = 0 ");
    knsql.append(" where s_sharecode     = ?s_sharecode ");
    // SUBSTRING is 1-based, so this tests the first character of the purpose. A purpose of '10'
    // matches, and '01' does not.
    knsql.append("   and SUBSTRING(s_purpose, 1, 1) = '1' ");
    // Only holdings with zero or negative positive units get their average and FIFO amounts
    // cleared.
    knsql.append("   and s_positiveunit <= 0 ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.executeUpdate(conn);
  }

  private void Ex_UpdMXE1(Connection conn,BigDecimal _custunitbfxe,String _sharecode,
                          Date _xdate,String _account,String _purpose)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    // This overwrites s_custunitbfxe, unlike Ex_ReUpdMXE1, which adds to the existing value.
    knsql.append("update mxe set s_custunitbfxe = ?s_custunitbfxe ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.setParameter("s_custunitbfxe",_custunitbfxe);
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    knsql.setParameter("s_account",_account);
    knsql.setParameter("s_purpose",_purpose);
    knsql.executeUpdate(conn);
  }

  private void Ex_UpdMXE2(Connection conn,BigDecimal _compunitbfxe,String _sharecode,
                          Date _xdate,String _account,String _purpose)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    // This overwrites s_compunitbfxe with the given value instead of adding to it.
    knsql.append("update mxe set s_compunitbfxe = ?s_compunitbfxe ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.setParameter("s_compunitbfxe",_compunitbfxe);
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    knsql.setParameter("s_account",_account);
    knsql.setParameter("s_purpose",_purpose);
    knsql.executeUpdate(conn);
  }

  private void Ex_UpdMXED2(Connection conn,Date _pdate,MXEDContent Lr_MXED)throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxed ");
    // The post date comes from the argument, not from the record. The reference fields and the key
    // come from Lr_MXED.
    knsql.append("   set s_postdate  = ?s_postdate, ");
    knsql.append("       s_xereftype = ?s_xereftype, ");
    knsql.append("       s_xerefdate = ?s_xerefdate, ");
    knsql.append("       s_xerefno   = ?s_xerefno ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    // s_seqno is part of the key, so only a single detail line is updated.
    knsql.append("   and s_seqno     = ?s_seqno ");
    knsql.setParameter("s_postdate",_pdate);
    knsql.setParameter("s_xereftype",Lr_MXED.getXereftype());
    knsql.setParameter("s_xerefdate",Lr_MXED.getXerefdate());
    knsql.setParameter("s_xerefno",Lr_MXED.getXerefno());
    knsql.setParameter("s_sharecode",Lr_MXED.getSharecode());
    knsql.setParameter("s_xdate",Lr_MXED.getXdate());
    knsql.setParameter("s_account",Lr_MXED.getAccount());
    knsql.setParameter("s_purpose",Lr_MXED.getPurpose());
    knsql.setParameter("s_seqno",Lr_MXED.getSeqno());
    knsql.executeUpdate(conn);
  }
}
