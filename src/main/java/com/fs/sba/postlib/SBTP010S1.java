/*
 * Trading helpers used during posting. It computes a signed stamp duty amount from the share's
 * duty flag, par value and the customer's duty flag. It decides whether a quantity is an odd lot
 * under the commission settings. It reads the buy and sell permissions for a share on a date from
 * tcmst. initial sets PS, rebuilds the libraries with the global bean and loads the settings from
 * TCC2, so it must run before cal_duty or check_odd_lot.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBTP010S1 extends SBAPostUnit {

	// global variable start
	private CustomerLibrary custlib = new CustomerLibrary();
	private StockLibrary stlib = new StockLibrary();
  private SharecodeContent share = null;

  /**
   * Commission settings as "0"/"1" strings; the values here are defaults until prepareTCC2 reads
   * the TRADE settings.
   */
  private String G_USENEWCOMM = "0";
  private String G_ODDLOTCALMINCOMM = "0";
  private String G_ODDLOTCALNEWMIN = "1";

  // global variable end

  public SBTP010S1() {
    this(null);
  }

  public SBTP010S1(GlobalBean global) {
    super("SBTP010S1");
    setGlobalBean(global);
  }

  // query data
  private ResultSet C_SelTCMST(Connection conn, String _type, String _sharecode, Date _pdate) throws Exception {
      // Finds tcmst rows of the type and share whose period covers _pdate, newest effective date
      // first, so the first row is the one in force.
      KnSQL knsql = new KnSQL(this);

      knsql.append("select s_effdate, s_canbuy, s_cansell ");
      knsql.append("  from tcmst ");
      knsql.append(" where s_type      = ?s_type ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_effdate  <= ?s_effdate ");
      knsql.append("   and s_enddate  >= ?s_enddate ");
      knsql.append(" order by s_effdate desc ");

      knsql.setParameter("s_type", _type);
      knsql.setParameter("s_sharecode", _sharecode);
      knsql.setParameter("s_effdate", _pdate);
      knsql.setParameter("s_enddate", _pdate);

      return knsql.executeQuery(conn);
  }


  /**
   * Each setting is read for PS.KNDATE; a null or empty value falls back to its default, so the
   * flags are never null.
   */
  private void prepareTCC2(Connection conn) {

	    G_USENEWCOMM = dblib.getTCC2String(conn, "USENEWCOMM", "TRADE", PS.KNDATE);
	    if (G_USENEWCOMM == null || fsutil.eq(G_USENEWCOMM, ""))
	    	G_USENEWCOMM = "0";

		G_ODDLOTCALMINCOMM = dblib.getTCC2String(conn, "ODDLOTCALMINCOMM", "TRADE", PS.KNDATE);
	    if (G_ODDLOTCALMINCOMM == null || fsutil.eq(G_ODDLOTCALMINCOMM, ""))
	    	G_ODDLOTCALMINCOMM = "0";

	    G_ODDLOTCALNEWMIN = dblib.getTCC2String(conn, "ODDLOTCALNEWMIN", "TRADE", PS.KNDATE);
	    if (G_ODDLOTCALNEWMIN == null || fsutil.eq(G_ODDLOTCALNEWMIN, ""))
	    	G_ODDLOTCALNEWMIN = "1";
  }

  /**
   * Returns result1 (customer's duty) and result2 (computed duty, negative). If the share has no
   * duty flag, result1 is -2 and result2 null. If the customer has none, result1 is -1 and result2
   * null. A share flag other than "1" gives zero for both.
   */
  public HashMap cal_duty(Connection conn, String _reftype, String _sharecode,
      String _custcode, BigDecimal _priceunit, BigDecimal _unit, String _fn_flag) throws Exception {

    String custdutyflag = null;
    BigDecimal usedpriceunit = BigDecimal.ZERO;
    BigDecimal convert_money = BigDecimal.ZERO;
    BigDecimal result1 = BigDecimal.ZERO;
    BigDecimal result2 = BigDecimal.ZERO;

    // Get share property for dutyflag and par
    share = stlib.getSharecodeInfo(conn, _sharecode);
    String sharedutyflag = share.getDutyflag();
    BigDecimal sharepar = new BigDecimal(share.getPar());

    if (sharedutyflag != null) { // share-> dutyflag
      if (fsutil.eq(sharedutyflag, "1")) {
        // Duty uses the trade amount when the price per unit is above par, otherwise par times
        // units. E.g. amount 500 for 1000 units at par 1 gives 0.5, so 1000 is used. A zero _unit
        // throws ArithmeticException.
        if (fsutil.gt(_priceunit.divide(_unit, 10, RoundingMode.HALF_UP), sharepar)) {
          usedpriceunit = _priceunit;
        } else {
          usedpriceunit = sharepar.multiply(_unit);
        }
        result2 = usedpriceunit.multiply(BigDecimal.ONE.negate()).divide(ONE_HUNDRED);
        if (fsutil.eq(_fn_flag, "1")) {
          convert_money = result2;
          if (fsutil.lt(convert_money, result2))
            result2 = convert_money.add(new BigDecimal(1));
          else
            result2 = convert_money;
        }

      // result1 --- customer duty flag for equity trade
        custlib = new CustomerLibrary(getGlobal(), _custcode);
        custdutyflag = custlib.getCustomerFlagString(conn, "EQUITYTRADE",
            "DUTYFLAG", PS.KNDATE);
        if (custdutyflag != null) { // cust -> dutyflag
          // && binds tighter than ||, so flag "1" always applies the duty, and flag "2" only for
          // reftype "SE".
          if (fsutil.eq(custdutyflag, "1") || fsutil.eq(custdutyflag, "2") && fsutil.eq(_reftype, "SE"))
            result1 = result2;
          else
            result1 = BigDecimal.ZERO;
        } else {
          result1 = BigDecimal.ONE.negate();
          result2 = null;
        }
      } else {
        result1 = BigDecimal.ZERO;
        result2 = BigDecimal.ZERO;
      } // dutyflag
    } else {
      result1 = new BigDecimal(-2);
      result2 = null;
    } // sharedutyflag

    HashMap _hash = new HashMap();
    _hash.put("result1", result1);
    _hash.put("result2", result2);

    return _hash;
  }


  /**
   * Returns false early under either setting-based rule for new or old calculation; otherwise a
   * quantity is odd lot only when below the share's board lot, e.g. 50 units with a board lot of
   * 100 gives true.
   */
  public boolean check_odd_lot(Connection conn, BigDecimal _openunit,
        String _sharecode, int _isnew) throws Exception {
    boolean _result = true;

    if (fsutil.eq(G_USENEWCOMM, "1") && fsutil.eq(G_ODDLOTCALMINCOMM, "1") && _isnew == 0) {
      _result = false;
    } else if (fsutil.eq(G_ODDLOTCALNEWMIN, "1") && _isnew == 1) {
      _result = false;
    } else {
      // Get share property for boardlot
      share = stlib.getSharecodeInfo(conn, _sharecode);
      if (fsutil.lt(_openunit, new BigDecimal(share.getBoardlot())))
        _result = true;
      else
        _result = false;
    }

    return _result;
  }

  /**
   * Short selling (flag 1) reads the "MS" rules, anything else reads "MC"; with no rule in force
   * both permissions come back as "0".
   */
  public HashMap chk_cantrade(Connection conn, String _sharecode,
      Date _pdate, int _shortsellflag) throws Exception {
    String _type ="";
    String _canbuy = "";
    String _cansell = "";
    ResultSet rs_tcmst = null;

    if (_shortsellflag == 1)
      _type = "MS";
    else
      _type = "MC";

    rs_tcmst = C_SelTCMST(conn, _type, _sharecode, _pdate);
    if (rs_tcmst != null && rs_tcmst.next()) {
      _canbuy = rs_tcmst.getString("s_canbuy");
      _cansell = rs_tcmst.getString("s_cansell");
    } else {
      _canbuy = "0";
      _cansell = "0";
    }

    rs_tcmst.close();

    HashMap _hash = new HashMap();
    _hash.put("canbuy", _canbuy);
    _hash.put("cansell", _cansell);

    return _hash;
  }


  // override
  public String fetchVersion() {
	return super.fetchVersion() + SBTP010S1.class + "=$Revision: FS-20131218-103040 $\n";
  }

  /**
   * Replaces the default libraries with ones bound to the global bean before prepareTCC2 reads
   * settings for PS.KNDATE.
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    PS = _ps;
    custlib = new CustomerLibrary(getGlobal());
    stlib = new StockLibrary(getGlobal());
    prepareTCC2(conn);
  }

}
