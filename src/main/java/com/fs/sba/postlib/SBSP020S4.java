/*
 * Removes the holdings rows that belong to one SubJSHContent entry. delete_holdstock is the only
 * public entry point, and it runs three deletes on the caller's connection: mcsd, then mcsm, then
 * htu. Each delete builds a KnSQL statement with named ?parameters, which setParameter binds from
 * the entry's fields. None of these methods commits, so the caller controls the transaction.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.SubJSHContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;

public class SBSP020S4 extends SBAPostUnit {
  @Override
  public String fetchVersion() {
     return super.fetchVersion() 
      + SBSP020S4.class
      + "=$Revision: FS-20131218-103040 $\n";
  }

  public SBSP020S4() {
	  this(null);
  }
  
  public SBSP020S4(GlobalBean global){
      super("SBSP020S4");
      setGlobalBean(global);
  }
  
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    this.PS = _ps;
    prepareTCC2(conn);
  }

  private void prepareTCC2(Connection conn) throws Exception {
  }

  /**
   * Deletes the htu rows that match the full reference key (date, number, type) plus customer,
   * account, share and purpose.
   */
  private void Ex_DelStock_htu(Connection conn, SubJSHContent Sub_JSH) throws Exception {
	  KnSQL knsql = new KnSQL(this);

      knsql.append("delete from htu ");
      knsql.append(" where s_custcode  = ?s_custcode ");
      knsql.append("   and s_custacct  = ?s_custacct ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_refdate   = ?s_refdate ");
      knsql.append("   and s_refno     = ?s_refno ");
      knsql.append("   and s_reftype   = ?s_reftype ");
      knsql.append("   and s_purpose   = ?s_purpose ");

      knsql.setParameter("s_custcode", Sub_JSH.getCustcode());
      knsql.setParameter("s_custacct", Sub_JSH.getCustacct());
      knsql.setParameter("s_sharecode", Sub_JSH.getSharecode());
      knsql.setParameter("s_refdate", Sub_JSH.getRefdate());
      knsql.setParameter("s_refno", Sub_JSH.getRefno());
      knsql.setParameter("s_reftype", Sub_JSH.getReftype());
      knsql.setParameter("s_purpose", Sub_JSH.getPurpose());

      knsql.executeUpdate(conn);
    
  }
  
  /**
   * Deletes the mcsd rows for the entry. The entry's reference date, number and type are bound to
   * the table's in-date, in-number and in-type columns.
   */
  private void Ex_DelStock_mcsd(Connection conn, SubJSHContent Sub_JSH) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("delete from mcsd ");
    knsql.append(" where s_custcode  = ?s_custcode ");
    knsql.append("   and s_custacct  = ?s_custacct ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_indate    = ?s_indate ");
    knsql.append("   and s_inno      = ?s_inno ");
    knsql.append("   and s_intype    = ?s_intype ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");

    knsql.setParameter("s_custcode", Sub_JSH.getCustcode());
    knsql.setParameter("s_custacct", Sub_JSH.getCustacct());
    knsql.setParameter("s_sharecode", Sub_JSH.getSharecode());
    knsql.setParameter("s_indate", Sub_JSH.getRefdate());
    knsql.setParameter("s_inno", Sub_JSH.getRefno());
    knsql.setParameter("s_intype", Sub_JSH.getReftype());
    knsql.setParameter("s_inpurpose", Sub_JSH.getPurpose());

    knsql.executeUpdate(conn);    
  }

  /**
   * Matches only customer, account, share and purpose, so every mcsm row with that combination is
   * removed, whatever its reference.
   */
  private void Ex_DelStock_mcsm(Connection conn, SubJSHContent Sub_JSH) throws Exception {
	  KnSQL knsql = new KnSQL(this);

      knsql.append("delete from mcsm ");
      knsql.append(" where s_custcode  = ?s_custcode ");
      knsql.append("   and s_custacct  = ?s_custacct ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_purpose   = ?s_purpose ");

      knsql.setParameter("s_custcode", Sub_JSH.getCustcode());
      knsql.setParameter("s_custacct", Sub_JSH.getCustacct());
      knsql.setParameter("s_sharecode", Sub_JSH.getSharecode());
      knsql.setParameter("s_purpose", Sub_JSH.getPurpose());

      knsql.executeUpdate(conn);
    
  }
  
  /**
   * If any delete throws, the later ones are skipped. For example, a failure on mcsm leaves htu
   * untouched, so earlier deletes stay pending on the connection.
   */
  public void delete_holdstock(Connection conn, SubJSHContent Sub_JSH) throws Exception {
    Ex_DelStock_mcsd(conn, Sub_JSH);
    Ex_DelStock_mcsm(conn, Sub_JSH);
    Ex_DelStock_htu(conn, Sub_JSH);
  }
}
