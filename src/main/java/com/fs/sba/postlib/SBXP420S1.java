/*
 * Creates automatic share-out JSH records when a share code has reached its last exercise on a
 * given date. mainpost_genjsh first checks txe for a row flagged as last exercise for that share
 * code and date. Only then does it walk every open mcsd holding of the share, inserting one JSH
 * row per holding with the held units and a zero amount. Each JSH row gets its own generated
 * reference number under reference type TO.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.JSHContent;
import com.fs.dev.smart.db.TXDContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBXP420S1 extends SBAPostUnit
{

  /**
   * Replaced in initial by an instance built with the global bean.
   */
  private CustomerLibrary custlib = new CustomerLibrary();
  private GenerateRefer grefer    = GenerateRefer.getInstance();

  private BigDecimal G_zero      = BigDecimal.ZERO;

  /**
   * Stamped on every JSH row; the reference type is also the key passed to generateRefNo.
   */
  private String G_netout_txtype = "E";
  private String G_netout_reftype = "TO";

  public SBXP420S1() {
    this(null);
  }

  public SBXP420S1(GlobalBean global) {
    super("SBXP420S1");
    setGlobalBean(global);
  }

  /**
   * Open holdings are those with no maturity date and no out type. The placeholder name
   * s_shareocde must match the setParameter key exactly.
   */
  private ResultSet C_SelMCSD(Connection conn, String _sharecode) throws Exception{

    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_custacct,s_custcode,s_account,s_inpurpose,s_inunit,s_inamt,s_paidamt ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_sharecode = ?s_shareocde ");
    knsql.append("   and s_matdate is null ");
    knsql.append("   and s_outtype is null ");
    knsql.setParameter("s_shareocde", _sharecode);
    return knsql.executeQuery(conn);
  }

  /**
   * Returns true when at least one last-exercise row exists, and false when the count is zero or
   * no row comes back.
   */
  private boolean C_SelTXE1(Connection conn,String _sharecode,Date _date) throws Exception{

    boolean result = false;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) s_count ");
    knsql.append("  from txe ");
    knsql.append(" where s_sharecode = ?s_shareocde ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_lastexerciseflag = '1' ");
    knsql.setParameter("s_shareocde", _sharecode);
    knsql.setParameter("s_xdate", _date);
    ResultSet rs = knsql.executeQuery(conn);
    if(rs != null && rs.next())
    {
      if(rs.getInt("s_count") == 0)
        result = false;
      else
        result = true;
    }
    rs.close();
    return result;
  }

  /**
   * Does nothing; initial still calls it.
   */
  private void prepareTCC2(Connection conn) throws Exception{
    return;
  }

  /**
   * Builds and inserts one JSH row for a single holding. The customer type is looked up by
   * custcode, and the ref date also serves as the effective date. The remaining post unit starts
   * equal to the unit, while price and amount are zero.
   */
  private void sbxp420_setvalue_jsh(Connection conn,Connection refconn,Date _refdate,String _sharecode,String _custacct,String _custcode,String _account,String _purpose,BigDecimal _unit) throws Exception
  {
    JSHContent Lr_JSH = new JSHContent();
    Lr_JSH.init(getGlobal());
    Lr_JSH.setTxtype(G_netout_txtype);
    Lr_JSH.setGenflag("0");
    Lr_JSH.setReftype(G_netout_reftype);
    Lr_JSH.setRefdate(_refdate);
    // A new reference is generated on every call, so e.g. three holdings lead to three
    // generateRefNo calls and three distinct reference numbers.
    Lr_JSH.setRefno(grefer.generateRefNo("#####", G_netout_reftype, _refdate.toString()));
    Lr_JSH.setOutsharecode(_sharecode);
    Lr_JSH.setOutpurpose(_purpose);

    CustomerNameContent cust = custlib.getCustomerNameInfo(conn, _custcode);
    Lr_JSH.setOutcusttype(cust.getCusttype());

    Lr_JSH.setOutcustacct(_custacct);
    Lr_JSH.setOutcustcode(_custcode);
    Lr_JSH.setOutaccount(_account);
    Lr_JSH.setOutdmatchflag("0");
    Lr_JSH.setEffdate(_refdate);
    Lr_JSH.setUnit(_unit);
    Lr_JSH.setAvgprice(G_zero);
    Lr_JSH.setAmt(G_zero);
    Lr_JSH.setRemainpostunit(_unit);
    Lr_JSH.setXcloseflag("0");
    Lr_JSH.setXdate(null);
    Lr_JSH.setPeditflag("0");
    Lr_JSH.setPconfirmflag("1");
    Lr_JSH.setPpostflag("0");
    Lr_JSH.setPpostdate(null);
    Lr_JSH.setLconfirmflag("1");
    Lr_JSH.setLpostflag("1");
    Lr_JSH.setLpostdate(null);
    Lr_JSH.setPrintflag("0");
    Lr_JSH.setUserbranch(getUserbranch());
    Lr_JSH.setUserid("999999999");
    Lr_JSH.setRemark("Auto Out XE");
    Lr_JSH.setRemainmethod("1");

    Lr_JSH.insert(conn);
  }

  @Override
  public String fetchVersion() {
    return super.fetchVersion() + SBXP420S1.class +
           "=$Revision: FS-20131218-103040 $\n";
  }

  public void initial(Connection conn,PostSystemValue _ps) throws Exception
  {
    PS  = _ps;
    custlib     = new CustomerLibrary(getGlobal());

    prepareTCC2(conn);
  }

  /**
   * _pdate becomes the reference and effective date of each JSH row, while _xdate serves only for
   * the txe check. The finally block closes the mcsd result set even when an insert throws.
   */
  public void mainpost_genjsh(Connection conn,Connection refconn,Date _pdate,String _swshare,Date _xdate)throws Exception
  {
    TXDContent Lr_TXD = new TXDContent();
    Lr_TXD.init(getGlobal());

    String _custacct    = null;
    String _custcode    = null;
    String _account     = null;
    String _purpose     = null;
    BigDecimal _unit    = null;
    ResultSet rs_mcsd = null;
    boolean _rowfound = C_SelTXE1(conn,_swshare,_xdate);
    if(_rowfound){
      rs_mcsd = C_SelMCSD(conn,_swshare);
      try {
      while(rs_mcsd.next()){
        _custacct    = rs_mcsd.getString("s_custacct");
        _custcode    = rs_mcsd.getString("s_custcode");
        _account     = rs_mcsd.getString("s_account");
        _purpose     = rs_mcsd.getString("s_inpurpose");
        _unit        = rs_mcsd.getBigDecimal("s_inunit");

        sbxp420_setvalue_jsh(conn,refconn,_pdate,_swshare,_custacct,_custcode,_account,_purpose,_unit);
      }
      } finally {
        rs_mcsd.close();
      }
    }else{
      return;
    }
  }
}
