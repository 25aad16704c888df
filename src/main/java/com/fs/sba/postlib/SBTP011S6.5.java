package com.fs.sba.postlib;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * Builds credit-note (CN) and debit-note (DN) headers from detail rows, one header per group of
 * rows that sbtp011_6_checkchange treats as belonging together.
 */
public class SBTP011S6 extends SBAPostUnit
{

  private StockLibrary      stlib      = new StockLibrary();
  private GenerateRefer     grefer     = GenerateRefer.getInstance();

  private String G_credit_reftype     = "CN";
  private String G_debit_reftype      = "DN";
  private String G_tax_reftype        = "TY";
  private String G_Monthtax_reftype   = "TZ";
  private String G_port_custtype      = "5";
  private String G_subbroke_custtype  = "3";
  private String G_SDC_loctype        = "5";
  private String G_Brok_loctype       = "1";
  private String G_CBNETOFFCASHINT    = "1";
  private String G_NETAMTFIFO         = "0";
  private String G_TAXREFERBRANCH     = "0";
  private String G_XMODE_FLAG         = null;
  private String G_msg   = "";

  private BigDecimal G_zero = BigDecimal.ZERO;

  /**
   * fn_flag picks the mode: "1" runs the net-yesterday checks and daily tax references, "2" and
   * "11" set monthly due dates and monthly tax references, "3" copies the caller's tax reference,
   * and "4" zeroes Remainamt on DNs. Returns the last header built, or the initial empty one when
   * no row qualifies.
   */
  public JCDMContent maingencustcndn(Connection conn, Connection refconn, java.sql.Date _pdate, String _custtype, String _custacct,
                                     String _custcode,  String fn_flag,
                                     String _taxreftype, java.sql.Date _taxrefdate, String _taxrefno
                      ) throws Exception {
    Trace.info("****** Gen Cust CN/DN ******");
    JCDMContent Lr_JCDM = new JCDMContent();
    Lr_JCDM.init(getGlobal());
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    JCDDContent Keep_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    HashMap JCDD_hash   = new HashMap();
    Vector <HashMap> KeepLr_JCDD   = new Vector();
    String break_type         = "1";
    String _inflag            = null;
    int seqno_counter         = 0;
    int i                       = 0;
    BigDecimal cndnamt        = G_zero;
    BigDecimal t_taxamt       = G_zero;
    BigDecimal t_buyamt       = G_zero;
    BigDecimal t_sellamt      = G_zero;
    BigDecimal t_costamt      = G_zero;
    BigDecimal t_intamt       = G_zero;
    BigDecimal tempamt        = G_zero;
    BigDecimal tempamt2       = G_zero;
    java.sql.Date tempdate    = null;
    String setto = "";

    // X mode ("1") is on only for fn_flag "3". It disables the subtract-always rule for customer
    // type "3".
    if (fsutil.eq(fn_flag,"3")) {
      G_XMODE_FLAG = "1";
    } else {
      G_XMODE_FLAG = "0";
    }
    // Settings are read as of the posting date. A null or empty value falls back to "0" here and
    // to "1" for the CB settings below.
    G_NETAMTFIFO = dblib.getTCC2String(conn, "NETAMTFIFO","POST", _pdate);
    if (G_NETAMTFIFO == null || fsutil.eq(G_NETAMTFIFO, "")) {
      G_NETAMTFIFO = "0";
    }
    G_CBNETOFFCASHINT = dblib.getTCC2String(conn, "CBNETOFFCASHINT","CB", _pdate);
    if (G_CBNETOFFCASHINT == null || fsutil.eq(G_CBNETOFFCASHINT, "")) {
      G_CBNETOFFCASHINT = "1";
    }
    String CB_MonthIntDue = dblib.getTCC2String(conn, "CBMONTHINTDUE","CB", _pdate);
    if (CB_MonthIntDue == null || fsutil.eq(CB_MonthIntDue,"")) {
      CB_MonthIntDue = "1";
    }
    String CB_MonthIntCNDue = dblib.getTCC2String(conn, "CBMONTHINTCNDUE","CB", _pdate);
    if (CB_MonthIntCNDue == null || fsutil.eq(CB_MonthIntCNDue,"")) {
      CB_MonthIntCNDue = "1";
    }
    String CB_MonthDueStatus = dblib.getTCC2String(conn, "CBMONTHDUESTATUS","CB", _pdate);
    if (CB_MonthDueStatus == null || fsutil.eq(CB_MonthDueStatus,"")) {
      CB_MonthDueStatus = "1";
    }
    String CB_MonthIntDue60 = dblib.getTCC2String(conn, "CBMONTHINTDUE60","CB", _pdate);
    if (CB_MonthIntDue60 == null || fsutil.eq(CB_MonthIntDue60,"")) {
      CB_MonthIntDue60 = "1";
    }
    String CB_MonthIntCNDue60 = dblib.getTCC2String(conn, "CBMONTHINTCNDUE60","CB", _pdate);
    if (CB_MonthIntCNDue60 == null || fsutil.eq(CB_MonthIntCNDue60,"")) {
      CB_MonthIntCNDue60 = "1";
    }
    String CB_MonthDueStatus60 = dblib.getTCC2String(conn, "CBMONTHDUESTATUS60","CB", _pdate);
    if (CB_MonthDueStatus60 == null || fsutil.eq(CB_MonthDueStatus60,"")) {
      CB_MonthDueStatus60 = "1";
    }

    ResultSet rs_jcdd = null;
    // Mode "1" runs the net-yesterday checks before the main selection. Accounts whose type is in
    // OPTION_ACCTYPE are skipped.
    if (fsutil.eq(fn_flag,"1")) {
      // With no customer given, the cursor is chosen by NetYesterDay: "4" or "8" selects
      // C_SelJCDD9 and "5" selects C_SelJCDD10. Any other value checks the passed customer only.
      if (_custacct == null && _custcode == null && butil.isInset(PS.NetYesterDay,"4,8")) {
        rs_jcdd = C_SelJCDD9(conn, _pdate);
        while (rs_jcdd.next()) {
          _custacct = rs_jcdd.getString("s_custacct");
          _custcode = rs_jcdd.getString("s_custcode");
          if (butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
          } else {
            check_netyesterday(conn, refconn, _pdate, _custacct, _custcode);
          }
        }
        rs_jcdd.close();
      } else if (_custacct == null && _custcode == null && fsutil.eq(PS.NetYesterDay,"5")) {
        rs_jcdd = C_SelJCDD10(conn, _pdate);
        while (rs_jcdd.next()) {
          _custacct = rs_jcdd.getString("s_custacct");
          _custcode = rs_jcdd.getString("s_custcode");
          if (butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
          } else {
            check_netyesterday(conn, refconn, _pdate, _custacct, _custcode);
          }
        }
        rs_jcdd.close();
      } else {
        if (butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
        } else {
          check_netyesterday(conn, refconn, _pdate, _custacct, _custcode);
        }
      }
    }

    // This is the main detail cursor. Rows of one group must arrive together, because groups are
    // detected only by comparing each row with the previous group's key.
    rs_jcdd = C_CSelJCDD1(conn, _pdate, _custtype, _custacct, _custcode);
    
    while (rs_jcdd.next()) {
      Lr_JCDD.fetchResult(rs_jcdd);

      // Rows that fail the mode check are skipped completely. They are not accumulated and they
      // cannot trigger a group break.
      if (sbtp011_6_checkmode(Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), fn_flag)) {

        // on a group break, write the CN/DN accumulated for the previous group
        if (sbtp011_6_checkchange(conn, refconn, Keep_JCDD, Lr_JCDD, break_type, _pdate)) {
          // Keep_JCDD has no customer code only before the first qualifying row, so the first
          // break writes nothing and only starts the first group.
          if (Keep_JCDD.getCustcode() != null) {
            Lr_JCDM.setCdrefdate(_pdate);
            // The sign of the net amount decides the document type. A negative net becomes a DN
            // with the amount negated, a zero net becomes a DN of 0, and a positive net becomes a
            // CN. For example, -150 gives a DN of 150 and 200 gives a CN of 200, so the stored Amt
            // is never negative.
            if (fsutil.lt(cndnamt, G_zero)) {
              Lr_JCDM.setCdreftype(G_debit_reftype);
              cndnamt       = cndnamt.multiply(BigDecimal.ONE.negate());
              Lr_JCDM.setSubtype("1");
            } else if (fsutil.eq(cndnamt, G_zero)) {
              Lr_JCDM.setCdreftype(G_debit_reftype);
              Lr_JCDM.setSubtype("1");
            } else {
              Lr_JCDM.setCdreftype(G_credit_reftype);
              Lr_JCDM.setSubtype("0");
            }
            // The document type must be set first, because the reference number is generated per
            // type and per date string.
            Lr_JCDM.setCdrefno(grefer.generateRefNo("#####", Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate().toString()));
            Lr_JCDM.setAmt(cndnamt);
            Lr_JCDM.setTaxamt(t_taxamt);
            Lr_JCDM.setBuyamt(t_buyamt);
            Lr_JCDM.setSellamt(t_sellamt);
            Lr_JCDM.setCostamt(t_costamt);
            Lr_JCDM.setIntamt(t_intamt);
            // Customer type "5" is posted with nothing outstanding. Every other type starts with
            // all three remaining amounts equal to the full amount.
            if (fsutil.eq(Lr_JCDM.getCusttype(), G_port_custtype)) {
              Lr_JCDM.setRemainamt(G_zero);
              Lr_JCDM.setDueremainamt(G_zero);
              Lr_JCDM.setChqpassremainamt(G_zero);
            } else {
              Lr_JCDM.setRemainamt(Lr_JCDM.getAmt());
              Lr_JCDM.setDueremainamt(Lr_JCDM.getRemainamt());
              Lr_JCDM.setChqpassremainamt(Lr_JCDM.getRemainamt());
            }
            // tempamt is used up by the allocation loop, so tempamt2 keeps the untouched header
            // amount for sbtp011_6_renetamt.
            tempamt         = Lr_JCDM.getAmt();
            tempamt2        = Lr_JCDM.getAmt();
            // Monthly-mode CNs for accounts that are neither CB margin nor cash are due
            // MonthIntCNDue steps after _pdate via getDimTime, or at the month end when the
            // setting is "0".
            if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_credit_reftype) && !butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) && !butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE) && PS.MonthIntCNDue != null) {
              if (!fsutil.eq(PS.MonthIntCNDue,"0")) {
                Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, Integer.parseInt(PS.MonthIntCNDue)));
              } else {
                Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
              }
            }

            // This must run before the CB due-date blocks below, because they branch on
            // getPaytype() of the header it returns.
            Lr_JCDM = sbtp011_6_get_paymentflag(conn, refconn, Lr_JCDM);

            // DNs for CB-margin or cash accounts in monthly modes. Pay type "60" reads the *60
            // settings and every other pay type reads the plain ones. Every value passed to
            // Integer.parseInt must be numeric, otherwise a NumberFormatException stops the run.
            if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_debit_reftype) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) && CB_MonthIntDue != null) {
              if (!fsutil.eq(Lr_JCDM.getPaytype(),"60")) {
                // Status "0" keeps the month and year of getDimTime(_pdate, 1) and sets the day to
                // CB_MonthIntDue. With a setting of "25", the due date is day 25 of that month.
                if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
                } else if (!fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (!fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue)));
                } else if (fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                } else if (fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue)));
                } else {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                }
              } else {
                // Same rules as the branch above, but driven by CB_MonthIntDue60 and
                // CB_MonthDueStatus60.
                if (!fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
                } else if (!fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (!fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue60)));
                } else if (fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                } else if (fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue60)));
                } else {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                }
              }
            }
            // CNs for CB-margin or cash accounts use the CN due-day settings with the same status
            // rules as the DN block.
            if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_credit_reftype) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) && CB_MonthIntCNDue != null) {
              if (!fsutil.eq(Lr_JCDM.getPaytype(),"60")) {
                if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
                } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue)));
                } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                } else if (fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue)));
                } else {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                }
              } else {
                if (!fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
                } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue60)));
                } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue60)));
                } else {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                }
              }
            }
            // The order matters: initialise the re-net state, record every kept row in the loop,
            // then apply it once with the original total in tempamt2.
            sbtp011_6_init_renetamt(conn);
            // Walks the group's kept rows from last to first. Each call returns the amount still
            // left to allocate under "amt", and that value feeds the next call. Transtype2 ends up
            // holding the setto of the lowest index that returned 0, 2, 4, 5 or 6. Any other setto
            // leaves it unchanged.
            for (i = (seqno_counter -  1);i >= 0;i--) {
              HashMap hash_upd = sbtp011_6_update_jcdd(conn, fn_flag,
                                                  Lr_JCDM.getCdreftype(),
                                                  Lr_JCDM.getCdrefdate(),
                                                  Lr_JCDM.getCdrefno(),
                                                  i, Lr_JCDM.getCusttype(), tempamt,
                                                  Lr_JCDM.getTrxbranch(),
                                                  Lr_JCDM.getTrxmktid(),
                                                  Lr_JCDM.getTrxsettleid(),
                                                  Lr_JCDM.getTrxteamid(),
                                                  Lr_JCDM.getDuedate(),
                                                  KeepLr_JCDD.get(i)
                                                 );
              tempamt = (BigDecimal)hash_upd.get("amt");
              setto = (String)hash_upd.get("setto");
              if (fsutil.eq(setto,"0")) {
                Lr_JCDM.setTranstype2("0");
              } else if (fsutil.eq(setto,"2")) {
                Lr_JCDM.setTranstype2("2");
              } else if (fsutil.eq(setto,"4")) {
                Lr_JCDM.setTranstype2("4");
              } else if (fsutil.eq(setto,"5")) {
                Lr_JCDM.setTranstype2("5");
              } else if (fsutil.eq(setto,"6")) {
                Lr_JCDM.setTranstype2("6");
              }

              sbtp011_6_keep_renetamt(conn, KeepLr_JCDD.get(i));

            }
            sbtp011_6_renetamt(conn, fn_flag, Lr_JCDM.getCdreftype(), Lr_JCDM.getCusttype(), tempamt2);

            // Month and year come from _pdate to derive the tax period start.
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
            HashMap hash_tax = null;
            if (fsutil.eq(fn_flag,"1")) {
              // Customer type "5" gets a tax reference here only when GenPortTaxInvoice is "1".
              if ( !fsutil.eq(Lr_JCDM.getCusttype(),G_port_custtype) || (fsutil.eq(Lr_JCDM.getCusttype(),G_port_custtype) && fsutil.eq(PS.GenPortTaxInvoice,"1")) ) {
                // TaxPeriodFlag "0" uses the first of the month and "1" uses the first of January.
                // Any other value uses _pdate in this mode, whereas modes "2" and "11" use the
                // first of the month.
                if (fsutil.eq(PS.TaxPeriodFlag,"0")) {
                  tempdate = fsutil.makeDate(jyear, jmonth, 1);
                } else if (fsutil.eq(PS.TaxPeriodFlag,"1")) {
                  tempdate = fsutil.makeDate(jyear, 1, 1);
                } else {
                  tempdate = _pdate;
                }
                // When this flag is "1", the transaction branch is passed to the tax reference
                // lookup.
                if (fsutil.eq(G_TAXREFERBRANCH, "1")) {
                  // A tax reference is taken only for type "5" with GenSDCTaxInvoice "1", or for
                  // type "1" with GenBrokTaxInvoice "1". Other types leave the tax reference
                  // fields as they were.
                  if ( (fsutil.eq(PS.GenSDCTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_SDC_loctype)) || (fsutil.eq(PS.GenBrokTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_Brok_loctype)) ) {
                    hash_tax = sbtp011_6_gettaxreferbranch(conn,G_tax_reftype, tempdate, Lr_JCDM.getTrxbranch());
                    Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
                    Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
                    Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
                  }
                } else {
                  if ( (fsutil.eq(PS.GenSDCTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_SDC_loctype)) || (fsutil.eq(PS.GenBrokTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_Brok_loctype)) ) {
                    hash_tax = sbtp011_6_gettaxrefer(conn,G_tax_reftype, tempdate);
                    Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
                    Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
                    Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
                  }
                }
              }
            } else if (butil.isInset(fn_flag,"2,11")) {
              if (fsutil.eq(PS.TaxPeriodFlag,"0")) {
                tempdate = fsutil.makeDate(jyear, jmonth,  1);
              } else if (fsutil.eq(PS.TaxPeriodFlag,"1")) {
                tempdate = fsutil.makeDate(jyear, 1, 1);
              } else {
                tempdate = fsutil.makeDate(jyear, jmonth,  1);
              }
              // The monthly tax reference is taken only when there is positive tax on a CB-margin
              // or cash account.
              if (fsutil.gt(Lr_JCDM.getTaxamt(),G_zero) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) ) {
                hash_tax = sbtp011_6_gettaxrefer(conn,G_Monthtax_reftype, tempdate);
                Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
                Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
                Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
              }
            } else if (fsutil.eq(fn_flag,"3")) {
              // Mode "3" stamps the header with the tax reference supplied by the caller instead
              // of generating one.
              Lr_JCDM.setTaxreftype(_taxreftype);
              Lr_JCDM.setTaxrefdate(_taxrefdate);
              Lr_JCDM.setTaxrefno(_taxrefno);
            } else if (fsutil.eq(fn_flag,"4")) {
              // Mode "4" zeroes only Remainamt on DNs. The due and cheque-pass remaining amounts
              // keep the full amount.
              if (fsutil.eq(Lr_JCDM.getCdreftype(), G_debit_reftype)) {
                Lr_JCDM.setRemainamt(G_zero);
              }
            }
            // In repost mode, the link to the repost document is recorded before the header is
            // inserted. Otherwise the repost fields are cleared to null explicitly.
            if (PS.KN_REPOST != 0) {
              Lr_JCDM.setReposttype(PS.REPOST_TYPE);
              Lr_JCDM.setRepostdate(PS.REPOST_DATE);
              Lr_JCDM.setRepostno(PS.REPOST_NO);
              Ex_InsMBFS1(conn, "A", Lr_JCDM.getReposttype(),Lr_JCDM.getRepostdate(),
                                  Lr_JCDM.getRepostno(),  Lr_JCDM.getCdreftype(),
                                  Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                                  0);
            } else {
              Lr_JCDM.setReposttype(null);
              Lr_JCDM.setRepostdate(null);
              Lr_JCDM.setRepostno(null);
            }
            // The insert is followed by a log entry with action "A".
            Lr_JCDM.insert(conn);
            Lr_JCDM.logging(conn, "A");
          }

          // The accumulators are reset on every break, including the first one where nothing was
          // written, so totals never carry across groups.
          seqno_counter       = 0;
          cndnamt             = G_zero;
          t_taxamt            = G_zero;
          t_buyamt            = G_zero;
          t_sellamt           = G_zero;
          t_costamt           = G_zero;
          t_intamt            = G_zero;

          // The row that caused the break opens the new group. The header is rebuilt from it, and
          // Keep_JCDD re-reads the same cursor row to become the key for the next comparison.
          Lr_JCDM = sbtp011_6_setvalue_jcdm(conn, Lr_JCDD, _pdate);
          Keep_JCDD.fetchResult(rs_jcdd);
        }

        // This is set on every row, so the header carries the in-flag of the group's last
        // qualifying row.
        Lr_JCDM.setInstflag(Lr_JCDD.getInstflag());

        // A fresh map is created per row so that entries kept in KeepLr_JCDD do not share state.
        JCDD_hash = new HashMap();
    	JCDD_hash.put("reftype", Lr_JCDD.getReftype());
    	JCDD_hash.put("subtype", Lr_JCDD.getSubtype());
    	JCDD_hash.put("refdate", Lr_JCDD.getRefdate());
    	JCDD_hash.put("refno", Lr_JCDD.getRefno());
    	JCDD_hash.put("seqno", Lr_JCDD.getSeqno());

        JCDD_hash.put("amt", Lr_JCDD.getAmt());
    	JCDD_hash.put("taxamt", Lr_JCDD.getTaxamt());
    	JCDD_hash.put("remainamt", Lr_JCDD.getRemainamt());
    	JCDD_hash.put("dueremainamt", Lr_JCDD.getDueremainamt());
    	JCDD_hash.put("chqpassremainamt", Lr_JCDD.getChqpassremainamt());

    	JCDD_hash.put("trxteamid", Lr_JCDD.getTrxteamid());

    	System.out.println("JNK2 : "+seqno_counter+" : "+JCDD_hash.get("reftype")+"-"+JCDD_hash.get("refdate")+"-"+JCDD_hash.get("refno"));

    	// Vector.add(index, value) inserts and shifts later entries up. The counter restarts at 0
    	// on each break while the vector is never cleared, so the current group's rows always sit
    	// at indices 0 to seqno_counter-1 and earlier groups' rows sit above them. The update
    	// loops read only that lower range.
    	KeepLr_JCDD.add(seqno_counter, JCDD_hash);

        // The in-flag is looked up per row from the row's reference type and subtype, and it
        // decides the sign used below.
        _inflag = stlib.getInFlag(conn, "A", Lr_JCDD.getReftype(), Lr_JCDD.getSubtype(), "9");

        G_msg = "INflag ["+_inflag+"]";
        dumpLog(G_msg);

        // For customer type "3" outside X mode, every row is subtracted whatever its in-flag. In X
        // mode (fn_flag "3") these rows follow the in-flag rule like all others.
        if (fsutil.eq(Lr_JCDD.getCusttype(), G_subbroke_custtype) && !fsutil.eq(G_XMODE_FLAG, "1") ) {
          if (fsutil.eq(Lr_JCDD.getCusttype(), G_subbroke_custtype) && fsutil.eq(G_XMODE_FLAG, "0")) {
            cndnamt = cndnamt.subtract(Lr_JCDD.getAmt());
          }
        } else if ( fsutil.eq(_inflag, "1") ) {
          cndnamt           = cndnamt.subtract(Lr_JCDD.getAmt());
        } else {
          cndnamt           = cndnamt.add(Lr_JCDD.getAmt());
        }
        // Tax, buy, sell, cost and interest always add up, whatever the sign rule for the net
        // amount.
        t_taxamt            = t_taxamt.add(Lr_JCDD.getTaxamt());
        t_buyamt            = t_buyamt.add(Lr_JCDD.getBuyamt());
        t_sellamt           = t_sellamt.add(Lr_JCDD.getSellamt());
        t_costamt           = t_costamt.add(Lr_JCDD.getCostamt());
        t_intamt            = t_intamt.add(Lr_JCDD.getIntamt());

        dumpLog(G_msg);
        G_msg = "CNDNamt ["+cndnamt+"]";
        dumpLog(G_msg);

        // The counter is incremented before the test, so abort() is called on the 10001st row of a
        // single group.
        if (++seqno_counter > 10000) {
          G_msg = "***ERROR*** Array of JCDD is overflow.";
          dumpLog(G_msg);
          abort();
        }
      }
    }
    rs_jcdd.close();

    // write the CN/DN for the last group
    if (Keep_JCDD.getCustcode() != null) {
      Lr_JCDM.setCdrefdate(_pdate);
      if (fsutil.lt(cndnamt, G_zero)) {
        Lr_JCDM.setCdreftype(G_debit_reftype);
        cndnamt       = cndnamt.multiply(BigDecimal.ONE.negate());
        Lr_JCDM.setSubtype("1");
      } else if (fsutil.eq(cndnamt, G_zero)) {
        Lr_JCDM.setCdreftype(G_debit_reftype);
        Lr_JCDM.setSubtype("1");
      } else {
        Lr_JCDM.setCdreftype(G_credit_reftype);
        Lr_JCDM.setSubtype("0");
      }
      Lr_JCDM.setCdrefno(grefer.generateRefNo("#####", Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate().toString()));
      Lr_JCDM.setAmt(cndnamt);
      Lr_JCDM.setTaxamt(t_taxamt);
      Lr_JCDM.setBuyamt(t_buyamt);
      Lr_JCDM.setSellamt(t_sellamt);
      Lr_JCDM.setCostamt(t_costamt);
      Lr_JCDM.setIntamt(t_intamt);
      if (fsutil.eq(Lr_JCDM.getCusttype(), G_port_custtype)) {
        Lr_JCDM.setRemainamt(G_zero);
        Lr_JCDM.setDueremainamt(G_zero);
        Lr_JCDM.setChqpassremainamt(G_zero);
      } else {
        Lr_JCDM.setRemainamt(Lr_JCDM.getAmt());
        Lr_JCDM.setDueremainamt(Lr_JCDM.getRemainamt());
        Lr_JCDM.setChqpassremainamt(Lr_JCDM.getRemainamt());
      }
      if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_credit_reftype) && !butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) && !butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE) && PS.MonthIntCNDue != null) {
        if (!fsutil.eq(PS.MonthIntCNDue,"0")) {
          Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, Integer.parseInt(PS.MonthIntCNDue)));
        } else {
          Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
        }
      }
      Lr_JCDM = sbtp011_6_get_paymentflag(conn, refconn, Lr_JCDM);
      if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_debit_reftype) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) && CB_MonthIntDue != null) {
        if (!fsutil.eq(Lr_JCDM.getPaytype(),"60")) {
          if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
          } else if (!fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (!fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue)));
          } else if (fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          } else if (fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue)));
          } else {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          }
        } else {
          if (!fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
          } else if (!fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (!fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (!fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue60)));
          } else if (fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          } else if (fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue60)));
          } else {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          }
        }
      }
      if (butil.isInset(fn_flag,"11, 2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_credit_reftype) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) && CB_MonthIntCNDue != null) {
        if (!fsutil.eq(Lr_JCDM.getPaytype(),"60")) {
          if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
          } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue)));
          } else if (fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          } else if (fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue)));
          } else {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          }
        } else {
          if (!fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
          } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue60)));
          } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue60)));
          } else {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          }
        }
      }
      // As in the loop, tempamt is used up by the allocation while tempamt2 keeps the full header
      // amount.
      tempamt         = Lr_JCDM.getAmt();
      tempamt2        = Lr_JCDM.getAmt();
      sbtp011_6_init_renetamt(conn);
      for (i = (seqno_counter -  1);i >= 0;i--) {
        HashMap hash_upd = sbtp011_6_update_jcdd(conn, fn_flag,
                                            Lr_JCDM.getCdreftype(),
                                            Lr_JCDM.getCdrefdate(),
                                            Lr_JCDM.getCdrefno(),
                                            i, Lr_JCDM.getCusttype(), tempamt,
                                            Lr_JCDM.getTrxbranch(),
                                            Lr_JCDM.getTrxmktid(),
                                            Lr_JCDM.getTrxsettleid(),
                                            Lr_JCDM.getTrxteamid(),
                                            Lr_JCDM.getDuedate(),
                                            KeepLr_JCDD.get(i)
                                            );
        tempamt = (BigDecimal)hash_upd.get("amt");
        setto = (String)hash_upd.get("setto");
        if (fsutil.eq(setto,"0")) {
          Lr_JCDM.setTranstype2("0");
        } else if (fsutil.eq(setto,"2")) {
          Lr_JCDM.setTranstype2("2");
        } else if (fsutil.eq(setto,"4")) {
          Lr_JCDM.setTranstype2("4");
        } else if (fsutil.eq(setto,"5")) {
          Lr_JCDM.setTranstype2("5");
        } else if (fsutil.eq(setto,"6")) {
          Lr_JCDM.setTranstype2("6");
        }

        sbtp011_6_keep_renetamt(conn, KeepLr_JCDD.get(i));

      }
      sbtp011_6_renetamt(conn, fn_flag, Lr_JCDM.getCdreftype(), Lr_JCDM.getCusttype(), tempamt2);

      int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
      int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
      HashMap hash_tax = null;
      if (fsutil.eq(fn_flag,"1")) {
        if ( !fsutil.eq(Lr_JCDM.getCusttype(),G_port_custtype) || (fsutil.eq(Lr_JCDM.getCusttype(),G_port_custtype) && fsutil.eq(PS.GenPortTaxInvoice,"1")) ) {
          if (fsutil.eq(PS.TaxPeriodFlag,"0")) {
            tempdate = fsutil.makeDate(jyear, jmonth, 1);
          } else if (fsutil.eq(PS.TaxPeriodFlag,"1")) {
            tempdate = fsutil.makeDate(jyear, 1, 1);
          } else {
            tempdate = _pdate;
          }
          if (fsutil.eq(G_TAXREFERBRANCH, "1")) {
            if ( (fsutil.eq(PS.GenSDCTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_SDC_loctype)) || (fsutil.eq(PS.GenBrokTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_Brok_loctype)) ) {
              hash_tax = sbtp011_6_gettaxreferbranch(conn,G_tax_reftype, tempdate, Lr_JCDM.getTrxbranch());
              Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
              Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
              Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
            }
          } else {
            if ( (fsutil.eq(PS.GenSDCTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_SDC_loctype)) || (fsutil.eq(PS.GenBrokTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_Brok_loctype)) ) {
              hash_tax = sbtp011_6_gettaxrefer(conn,G_tax_reftype, tempdate);
              Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
              Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
              Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
            }
          }
        }
      } else if (butil.isInset(fn_flag,"2,11")) {
        if (fsutil.eq(PS.TaxPeriodFlag,"0")) {
          tempdate = fsutil.makeDate(jyear, jmonth,  1);
        } else if (fsutil.eq(PS.TaxPeriodFlag,"1")) {
          tempdate = fsutil.makeDate(jyear, 1, 1);
        } else {
          tempdate = fsutil.makeDate(jyear, jmonth,  1);
        }
        if (fsutil.gt(Lr_JCDM.getTaxamt(),G_zero) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) ) {
          hash_tax = sbtp011_6_gettaxrefer(conn,G_Monthtax_reftype, tempdate);
          Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
          Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
          Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
        }
      } else if (fsutil.eq(fn_flag,"3")) {
        Lr_JCDM.setTaxreftype(_taxreftype);
        Lr_JCDM.setTaxrefdate(_taxrefdate);
        Lr_JCDM.setTaxrefno(_taxrefno);
      } else if (fsutil.eq(fn_flag,"4")) {
        if (fsutil.eq(Lr_JCDM.getCdreftype(), G_debit_reftype)) {
          Lr_JCDM.setRemainamt(G_zero);
        }
      }

      if (PS.KN_REPOST != 0) {
        Lr_JCDM.setReposttype(PS.REPOST_TYPE);
        Lr_JCDM.setRepostdate(PS.REPOST_DATE);
        Lr_JCDM.setRepostno(PS.REPOST_NO);
        Ex_InsMBFS1(conn, "A", Lr_JCDM.getReposttype(),Lr_JCDM.getRepostdate(),
                            Lr_JCDM.getRepostno(),  Lr_JCDM.getCdreftype(),
                            Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), 0);
      } else {
        Lr_JCDM.setReposttype(null);
        Lr_JCDM.setRepostdate(null);
        Lr_JCDM.setRepostno(null);
      }

      Lr_JCDM.insert(conn);
      Lr_JCDM.logging(conn, "A");
    }

    // Only the last header built is returned. Earlier headers have already been inserted.
    return Lr_JCDM;
  }

}
