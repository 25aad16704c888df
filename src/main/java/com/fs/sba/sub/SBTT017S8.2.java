package com.fs.sba.sub;

import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.lib.KN0001;
import com.fs.sba.struct.CBTMG;
import com.fs.sba.struct.CallForce;
import com.fs.sba.struct.TSA;
import com.fs.sba.struct.TSBO;
import com.fs.sba.template.SBAPostUnit;
import com.fs.sba.util.DataManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * TCC2 parameters loaded by prepareTCC2 live in instance fields, so every calculation here uses
 * the values from the last load.
 */
public class SBTT017S8 extends SBAPostUnit {

    private StockLibrary slib = new StockLibrary();

    private String G_CALMKTRIGHT09 = null;
    private String G_CashWithDraw = null;
    private String G_PP21CALCEE = null;
    private String G_APCALCEE = null;
    private int G_Segregrate = 0;
    private int G_SEGREGATE = 0;
    private int G_MonthIntLastDate = 0;
    private int G_SegregMonthInt = 0;
    private int G_EEIncMonthInt = 0;
    private int G_WITHDRAWBC = 0;
    private int G_FIX_Margin = 0;

    private String G_CALLFORCEBYSHARE = null; // 0=Calculate overall, 1=Calculate by share
    private String G_CalOverdueInt = null;
    private String G_APEXCLUDETT = null;
    private int G_MARGINRATIOEXCAP = 0;
    private int G_INCLUCUSTOFEE = 0;
    private int G_INCLUTFFEE = 0;
    private int G_CUSTOFEEDNDATE = 0;
    private int G_LOANINTDIFFBUAMT = 0;

    /**
     * These start null. find_BF_Monthly and find_mktvalBU02 dereference them, so they must be
     * assigned before those run.
     */
    private SBTT017S3 sbtp017_3 = null;
    private SBTT016S2 sbtp016_2 = null;
    private SBTT300S1 sbtp300_1 = null;
    private KN0001 kn0001 = null;

    private BigDecimal G_VatRate = BigDecimal.ZERO;
    private boolean G_DTMGExist = false;

    private Date G_lastdateofmonth = null;

    private String M_LMVCOMMRate = null;
    private String M_UseNewCOMM = null;

    /**
     * Both flags start false, so the fee sums read the DataManager maps unless a flag is set to
     * true.
     */
    private boolean usingTSBOTempTable = false;
    private boolean usingTSATempTable = false;



    private void executeUpdateTempCBTMG(Connection conn, CBTMG rec, String _custacct, String _custcode,
        String _account, String _xchgmkt, BigDecimal _ar_trade, BigDecimal _ap_trade, BigDecimal _ar_redeem,
        BigDecimal _ar_int, BigDecimal _ar_overdue, BigDecimal _ar_cashmarginbuy, BigDecimal _ar_other)
        throws Exception {
        rec.s_ap_trade = _ap_trade;
        rec.s_ar_trade = _ar_trade;
        rec.s_ar_redeem = _ar_redeem;
        rec.s_ar_int = _ar_int;
        rec.s_ar_overdue = _ar_overdue;
        rec.s_ar_cashmarginbuy = _ar_cashmarginbuy;
        rec.s_ar_other = _ar_other;
    }

    private void find_BC02(Connection conn, MCSDContent Lr_MCSD, MCSDContent Lr_MCSDo) throws Exception {
        ResultSet rs_bc02 = selectBC02(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno());
        if (rs_bc02.next()) {
            Lr_MCSD.setIntype(rs_bc02.getString("s_intype"));
            Lr_MCSD.setIndate(rs_bc02.getDate("s_indate"));
            Lr_MCSD.setInno(rs_bc02.getString("s_inno"));
            // Lr_MCSD has already been overwritten in place with the referenced entry. A BU
            // reference ends the chain and inserts using the original Lr_MCSDo. A BC reference is
            // followed again, and any other type stops without inserting.
            if (Lr_MCSD.getIntype().equalsIgnoreCase("BU")) {
                executeInsertTempMCSDTAB(conn, Lr_MCSDo.getCustacct(), Lr_MCSDo.getCustcode(), Lr_MCSDo
                    .getSharecode(), Lr_MCSDo.getInunit());
            } else if (Lr_MCSD.getIntype().equalsIgnoreCase("BC")) {
                find_BC02(conn, Lr_MCSD, Lr_MCSDo);
            }
        }
        // Each level closes its result set only after the deeper call returns, so a chain of n
        // links holds n result sets open at its deepest point.
        rs_bc02.close();
    }

    /**
     * Rebuilds the cash/margin balances brought forward up to the given last date.
     */
    private HashMap find_BF_Monthly(Connection conn, java.sql.Date _pdate, java.sql.Date _lastdate,
            String _custacct, String _custcode, String _xchgmkt) throws Exception {
        JCBLContent Lr_JCBL = new JCBLContent();
        Lr_JCBL.init(getGlobal());
        MCBLContent Lr_MCBL = new MCBLContent();
        Lr_MCBL.init(getGlobal());

        Date postdate = butil.getBankDate(_pdate, -1);
        // highest sequence number on the last date
        String tseqno = bformat.formatDate(_lastdate, "YYYYMMDD") + "99999999";

        java.sql.Date sql_postdate = new java.sql.Date(postdate.getTime());
        ResultSet rs_mcbl_bf = selectHMCBL_BF(conn, sql_postdate, _custacct, _custcode, _xchgmkt);
        // With no brought-forward row, Lr_MCBL keeps its init values and postings start from
        // those.
        if (rs_mcbl_bf.next()) {
            Lr_MCBL.fetchResult(rs_mcbl_bf);
        }

        // Finding JCBL
        ResultSet rs_jcbl = selectJCBL(conn, _custacct, _custcode, _xchgmkt, _pdate);
        while (rs_jcbl.next()) {
            Lr_JCBL.fetchResult(rs_jcbl);
            // tseqno is the last date's YYYYMMDD followed by eight 9s, so any seqno with that date
            // prefix compares at or below it. The loop stops at the first IN or IP entry or the
            // first seqno past tseqno. Later entries are never posted, so the cut-off depends on
            // the order selectJCBL returns rows in.
            if ((Lr_JCBL.getCbreftype().equals("IN")) || (Lr_JCBL.getCbreftype().equals("IP"))
                    || fsutil.gt(Lr_JCBL.getSeqno(), tseqno)) {
                break;
            }
            // The posting hands back both records in a map. Reassigning them carries the running
            // balance into the next entry.
            HashMap hash_cb = sbtp016_2.post_cash_margin_balance(conn, Lr_JCBL, Lr_MCBL, Lr_JCBL.getHavestock());
            Lr_JCBL = (JCBLContent) hash_cb.get("Lr_JCBL");
            Lr_MCBL = (MCBLContent) hash_cb.get("Lr_MCBL");

        }


        rs_mcbl_bf.close();
        rs_jcbl.close();

        HashMap _hash = new HashMap();
        _hash.put("cashbalance", Lr_MCBL.getCashbalance());
        _hash.put("margbalance", Lr_MCBL.getMargbalance());
        _hash.put("availbalance", Lr_MCBL.getAvailbalance());
        _hash.put("availmargbalance", Lr_MCBL.getAvailmargbalance());
        return _hash;
    }

    private void find_CallForce(Connection conn, String _account, String _purpose, BigDecimal _unit,
            BigDecimal _closeprice, BigDecimal _margrate, TMLContent Lr_TML, int Gr_MargCallPN,
            int Gr_MargForceSell) throws Exception {
        BigDecimal callrate = BigDecimal.ZERO;
        BigDecimal forcerate = BigDecimal.ZERO;
        boolean foundflag = true;
        // Codes other than 0, 1, 8 and 9 leave callrate at zero, and no error is raised.
        if (Gr_MargCallPN == 0) {
            callrate = new BigDecimal(Lr_TML.getCompinitialrate());
        } else if (Gr_MargCallPN == 1) {
            callrate = new BigDecimal(Lr_TML.getStdinitialrate());
        } else if (Gr_MargCallPN == 8) {
            callrate = new BigDecimal(Lr_TML.getCompcallrate());
        } else if (Gr_MargCallPN == 9) {
            callrate = new BigDecimal(Lr_TML.getStdcallrate());
        }

        // Codes outside 0–3, 8 and 9 leave forcerate at zero, which makes ForceLMV zero.
        if (Gr_MargForceSell == 0) {
            forcerate = new BigDecimal(Lr_TML.getCompcallrate());
        } else if (Gr_MargForceSell == 1) {
            forcerate = new BigDecimal(Lr_TML.getStdcallrate());
        } else if (Gr_MargForceSell == 2) {
            forcerate = new BigDecimal(Lr_TML.getCompinitialrate());
        } else if (Gr_MargForceSell == 3) {
            forcerate = new BigDecimal(Lr_TML.getStdinitialrate());
        } else if (Gr_MargForceSell == 8) {
            forcerate = new BigDecimal(Lr_TML.getCompforcesellrate());
        } else if (Gr_MargForceSell == 9) {
            forcerate = new BigDecimal(Lr_TML.getStdforcesellrate());
        }


        BigDecimal CallLMV = BigDecimal.ZERO;
        BigDecimal CallSMV = BigDecimal.ZERO;
        BigDecimal ForceLMV = BigDecimal.ZERO;
        BigDecimal ForceSMV = BigDecimal.ZERO;

        // Only whether a row exists is used here; it chooses update or insert. All four values
        // read are recomputed or reset to zero below.
        CallForce cf = getCallForce(_account);
        if (cf != null) {
            CallLMV = cf.s_calllmv == null ? BigDecimal.ZERO : cf.s_calllmv;
            CallSMV = cf.s_callsmv == null ? BigDecimal.ZERO : cf.s_callsmv;
            ForceLMV = cf.s_forcelmv == null ? BigDecimal.ZERO : cf.s_forcelmv;
            ForceSMV = cf.s_forcesmv == null ? BigDecimal.ZERO : cf.s_forcesmv;
        } else {
            foundflag = false;
        }

        /*
         * Call_MV = (1 - (1 - callrate / 100) * (1 - (_margrate / 100) / (1 - G_FIX_Margin))) *
         * (unit * price)
         */
        BigDecimal hundred = ONE_HUNDRED;
        BigDecimal one = new BigDecimal(1);
        // With G_FIX_Margin at 0 the divisor is 1. A value of 1 makes it zero, and a divisor such
        // as -3 (from 4) can leave a non-terminating quotient. In both cases divide throws
        // ArithmeticException, since no MathContext is given.
        CallLMV = one.subtract(_margrate.divide(hundred).divide(one.subtract(new BigDecimal(G_FIX_Margin))));
        // Example: margrate 50, G_FIX_Margin 0, callrate 30, 1,000 units at 10. Then 1 - 0.5 =
        // 0.5, 1 - 0.7 × 0.5 = 0.65, and CallLMV is 6,500.
        CallLMV = one.subtract(one.subtract(callrate.divide(hundred)).multiply(CallLMV));
        CallLMV = CallLMV.multiply(_unit.multiply(_closeprice));
        /*
         * Force_MV = (forcerate / 100) * (1 - (_margrate / 100) / (1 - G_FIX_Margin)) *
         * (unit * price)
         */

        ForceLMV = one.subtract(_margrate.divide(hundred).divide(one.subtract(new BigDecimal(G_FIX_Margin))));
        ForceLMV = one.subtract(forcerate.divide(hundred).multiply(ForceLMV));
        // Same inputs with forcerate 20: 1 - 0.2 × 0.5 = 0.9, and (1 - 0.9) × 10,000 gives
        // ForceLMV 1,000, as the formula above says.
        ForceLMV = one.subtract(ForceLMV).multiply(_unit.multiply(_closeprice));

        // Short-side values are always stored as zero.
        CallSMV = BigDecimal.ZERO;
        ForceSMV = BigDecimal.ZERO;
        if (foundflag) {
            executeUpdateCallForce(conn, CallLMV, CallSMV, ForceLMV, ForceSMV, _account);
        } else {
            executeInsertCallForce(conn, _account, CallLMV, CallSMV, ForceLMV, ForceSMV);
        }
    }

    private HashMap find_mktvalBU02(Connection conn, String _custacct, String _custcode, java.sql.Date _pdate,
            int Gr_MargRateFlag) throws Exception {
        BigDecimal _SummktvalBU02 = BigDecimal.ZERO;
        BigDecimal _Sumpnused02 = BigDecimal.ZERO;
        boolean calcoldcomm = false;
        BigDecimal commrate = BigDecimal.ZERO;
        BigDecimal _mktvalBU02 = BigDecimal.ZERO;
        BigDecimal _pnused02 = BigDecimal.ZERO;
        BigDecimal _closeprice = BigDecimal.ZERO;


        // M_UseNewCOMM is null until prepareTCC2 runs, so that must come first. When MktPriceFlag
        // isn't "1", no commission or VAT is deducted.
        if (PS.MktPriceFlag.equals("1")) {
            if (M_UseNewCOMM.equals("1")) {
                commrate = new BigDecimal(M_LMVCOMMRate);
            } else {
                calcoldcomm = true;
            }
        } else {
            commrate = BigDecimal.ZERO;
        }

        String _sharecode = null;
        BigDecimal _suminunit = BigDecimal.ZERO;
        BigDecimal _margrate = BigDecimal.ZERO;
        BigDecimal mktval = BigDecimal.ZERO;
        ResultSet rs_bu02 = selectBU02(conn, _custacct, _custcode);
        while (rs_bu02.next()) {
            _sharecode = rs_bu02.getString("s_sharecode");
            // A null s_inunit makes new BigDecimal throw NullPointerException.
            _suminunit = new BigDecimal(rs_bu02.getString("s_inunit"));

            _mktvalBU02 = BigDecimal.ZERO;
            _pnused02 = BigDecimal.ZERO;
            _closeprice = sbtp017_3.get_bidprice(conn, _sharecode, _pdate);
            boolean _margflag = slib.findShareCB_Marginable(conn, _sharecode, _pdate, "1");
            if (_margflag) {
                _margrate = slib.findCBMarginRate(conn, _custacct, _custcode, _sharecode, BigDecimal.ZERO,
                        _pdate, "1", Gr_MargRateFlag + "");
            } else {
                // Non-marginable shares count at 100%, so their whole net value goes into
                // pnused02.
                _margrate = ONE_HUNDRED;
            }

            if (calcoldcomm) {
                String custtype = kn0001.kn_cust_commissiontype(conn, _custcode, _pdate);
                commrate = sbtp300_1.get_commrate(conn, _sharecode, custtype, _pdate);
            }

            // Market value net of commission and VAT on commission
            mktval = fsutil.multiply(_suminunit, _closeprice);
            // Example: 1,000 units at 10 with commission 0.25 gives 10,000 - 25 = 9,975.
            mktval = fsutil.minus(mktval, fsutil.multiply(mktval, fsutil.divide(commrate, ONE_HUNDRED)));

            BigDecimal tmp_amt = fsutil.multiply(mktval, fsutil.divide(commrate, ONE_HUNDRED));
            tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(G_VatRate, ONE_HUNDRED));
            // VAT is taken on commission of the already reduced value. With VAT 7: 9,975 × 0.0025
            // × 0.07 = 1.745625, leaving 9,973.254375 before any rounding fsutil applies.
            mktval = fsutil.minus(mktval, tmp_amt);


            _mktvalBU02 = mktval;
            _pnused02 = fsutil.multiply(_mktvalBU02, fsutil.divide(_margrate, ONE_HUNDRED));
            _SummktvalBU02 = fsutil.add(_SummktvalBU02, _mktvalBU02);
            _Sumpnused02 = fsutil.add(_Sumpnused02, _pnused02);
        }
        rs_bu02.close();
        HashMap ht = new HashMap();
        ht.put("mktvalbu02", _SummktvalBU02);
        ht.put("pnused02", _Sumpnused02);
        return ht;
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and uses the default time zone.
     */
    private int getWeekDay(java.sql.Date _date) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(_date);
        return (cal.get(java.util.Calendar.DAY_OF_WEEK));
    }

    private BigDecimal post_sumcustody(Connection conn, String _custcode) throws Exception {
        BigDecimal totalcustodee = BigDecimal.ZERO;
        // The flag picks the temp table or the DataManager map under "temptsbo", keyed by customer
        // code. Only the table's first row is read, and no row leaves zero.
        if (usingTSBOTempTable) {
            ResultSet rs = selectTSBO(conn, _custcode);
            if (rs.next()) {
                totalcustodee = rs.getBigDecimal("s_custodyfee");
            }
            close(rs);
        } else {
            Map<String, TSBO> tsbomap = (Map<String, TSBO>) DataManager.get("temptsbo");
            // A missing map, a missing entry or a null fee all give zero.
            if (tsbomap != null) {
                TSBO t = tsbomap.get(_custcode);
                if (t != null) {
                    return t.s_custodyfee == null ? BigDecimal.ZERO : t.s_custodyfee;
                }
            }
        }
        return totalcustodee;
    }

    private BigDecimal post_sumtransferfee(Connection conn, String _custcode) throws Exception {
        BigDecimal totaltransfer = BigDecimal.ZERO;
        // Same rules as post_sumcustody, using selectTSA or the "temptsa" map.
        if (usingTSATempTable) {
            ResultSet rs = selectTSA(conn, _custcode);
            if (rs.next()) {
                totaltransfer = rs.getBigDecimal("s_transferringfee");
            }
            close(rs);
        } else {
            Map<String, TSA> tsamap = (Map<String, TSA>) DataManager.get("temptsa");
            if (tsamap != null) {
                TSA t = tsamap.get(_custcode);
                if (t != null) {
                    return t.s_transferringfee == null ? BigDecimal.ZERO : t.s_transferringfee;
                }
            }
        }
        return totaltransfer;
    }




    // Prepare user parameter
    private void prepareTCC2(Connection conn) throws Exception {
        // Every parameter is read for PS.KNDATE. String settings fall back on null only, while the
        // integer settings below also treat an empty string as missing.
        G_CALMKTRIGHT09 = dblib.getTCC2String(conn, "CALMKTRIGHT09", "CB", PS.KNDATE);
        if (G_CALMKTRIGHT09 == null) {
            G_CALMKTRIGHT09 = "0";
        }

        G_CashWithDraw = dblib.getTCC2String(conn, "CASHWITHDRAW", "CB", PS.KNDATE);
        if (G_CashWithDraw == null) {
            G_CashWithDraw = "0";
        }
        G_PP21CALCEE = dblib.getTCC2String(conn, "PP21CALCEE", "CB", PS.KNDATE);
        if (G_PP21CALCEE == null) {
            G_PP21CALCEE = "0";
        }
        G_APCALCEE = dblib.getTCC2String(conn, "APCALCEE", "CB", PS.KNDATE);
        if (G_APCALCEE == null) {
            G_APCALCEE = "0";
        }

        String colval = dblib.getTCC2String(conn, "SEGREGRATE", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            // Integer.parseInt throws NumberFormatException for any non-numeric value, including
            // one with surrounding spaces.
            G_Segregrate = Integer.parseInt(colval);
        } else {
            G_Segregrate = 1;
        }
        colval = dblib.getTCC2String(conn, "USEBALANCE", "SEGREGATE", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_SEGREGATE = Integer.parseInt(colval);
        } else {
            G_SEGREGATE = 2;
        }

        colval = dblib.getTCC2String(conn, "MONTHINTLASTDATE", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_MonthIntLastDate = Integer.parseInt(colval);
        } else {
            G_MonthIntLastDate = 1;
        }
        colval = dblib.getTCC2String(conn, "SEGMONTHINT", "SEGREGATE", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_SegregMonthInt = Integer.parseInt(colval);
        } else {
            G_SegregMonthInt = 1;
        }

        colval = dblib.getTCC2String(conn, "EEINCMONTHINT", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_EEIncMonthInt = Integer.parseInt(colval);
        } else {
            G_EEIncMonthInt = 1;
        }
        colval = dblib.getTCC2String(conn, "WITHDRAWBC", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_WITHDRAWBC = Integer.parseInt(colval);
        } else {
            G_WITHDRAWBC = 0;
        }
        colval = dblib.getTCC2String(conn, "FIXMARGIN", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_FIX_Margin = Integer.parseInt(colval);
        } else {
            G_FIX_Margin = 0;
        }

        // calculate margin call/force sell by share
        G_CALLFORCEBYSHARE = dblib.getTCC2String(conn, "CALLFORCEBYSHARE", "CB", PS.KNDATE);
        // Anything other than "1" is forced to "0".
        if (G_CALLFORCEBYSHARE == null || G_CALLFORCEBYSHARE.equals("")
                || !fsutil.eq(G_CALLFORCEBYSHARE, "1")) {
            G_CALLFORCEBYSHARE = "0";
        }

        G_CalOverdueInt = dblib.getTCC2String(conn, "CALOVERDUEINT", "CALLINEAVAIL", PS.KNDATE);
        if (G_CalOverdueInt == null || G_CalOverdueInt.equals("")) {
            G_CalOverdueInt = "1";
        }

        G_APEXCLUDETT = dblib.getTCC2String(conn, "APEXCLUDETT", "TRADE", PS.KNDATE);
        // An empty value becomes null rather than a default, so readers of G_APEXCLUDETT must
        // allow null.
        if (G_APEXCLUDETT == null || G_APEXCLUDETT.equals("")) {
            G_APEXCLUDETT = null;
        }

        colval = dblib.getTCC2String(conn, "MARGINRATIOEXCAP", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_MARGINRATIOEXCAP = Integer.parseInt(colval);
        } else {
            G_MARGINRATIOEXCAP = 0;
        }

        colval = dblib.getTCC2String(conn, "INCLUCUSTOFEE", "CASH", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_INCLUCUSTOFEE = Integer.parseInt(colval);
        } else {
            G_INCLUCUSTOFEE = 0;
        }

        colval = dblib.getTCC2String(conn, "INCLUTFFEE", "CASH", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_INCLUTFFEE = Integer.parseInt(colval);
        } else {
            G_INCLUTFFEE = 0;
        }
        colval = dblib.getTCC2String(conn, "CUSTOFEEDNDATE", "CASH", PS.KNDATE);
        // Only values up to 30 are kept; null, empty, "0" or anything above 30 gives 0.
        if (colval != null && !colval.equals("") && !fsutil.eq(colval, "0")
                && Integer.parseInt(colval) <= 30) {
            G_CUSTOFEEDNDATE = Integer.parseInt(colval);
        } else {
            G_CUSTOFEEDNDATE = 0;
        }
        colval = dblib.getTCC2String(conn, "CALINTMETHOD", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_LOANINTDIFFBUAMT = Integer.parseInt(colval);
        } else {
            G_LOANINTDIFFBUAMT = 0;
        }

        // Prepare Vat Rate
        ResultSet rs_tvr = selectTVR(conn, getPostdate());
        // With no TVR row, G_VatRate stays zero and no VAT is deducted later. A null s_vatrate
        // throws NullPointerException.
        if (rs_tvr.next()) {
            G_VatRate = new BigDecimal(rs_tvr.getString("s_vatrate"));
        }
        rs_tvr.close();

        G_DTMGExist = dblib.isTableExists(conn, "dtmg");

        // last bank date of the month
        G_lastdateofmonth = butil.getLastDateOfMonth(getPostdate());
        G_lastdateofmonth = butil.getBankDate(G_lastdateofmonth, 0);

        M_UseNewCOMM = dblib.getTCC2String(conn, "USENEWCOMM", "TRADE", PS.KNDATE);
        if (M_UseNewCOMM == null || M_UseNewCOMM.equals("")) {
            M_UseNewCOMM = "0";
        }

        // The "0" default keeps new BigDecimal(M_LMVCOMMRate) in find_mktvalBU02 from failing on
        // null. A non-numeric value still throws there.
        M_LMVCOMMRate = dblib.getTCC2String(conn, "LMVCOMMRATE", "CB", PS.KNDATE);
        if (M_LMVCOMMRate == null || M_LMVCOMMRate.equals("")) {
            M_LMVCOMMRate = "0";
        }
    }

}
