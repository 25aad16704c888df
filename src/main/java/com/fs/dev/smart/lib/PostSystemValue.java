package com.fs.dev.smart.lib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The system values (PS) that every post reads, loaded once at the start of a run.
 * KNDATE is the business date the posts run for: the -kndate option, or the database's
 * current date. The settings are tcc2 rows: the flags and day counts under category CENTER with
 * the field's name in capitals as s_colname (KEEPTHDVAL under REFERENCE, where the programs
 * read it too); the account types (comma lists of s_custacct) under category ACCTYPE, named
 * without the _ACCTYPE ending, the same rows that the database function fn_is_custacct reads;
 * the error accounts under categories ERRACCOUNT and ERROPTION (CUSTACCT, CUSTCODE, ACCOUNT).
 * A setting with no row stays null (a day count 0), except the flags that the programs read
 * without a null check, which are "0". The repost values are those of a normal run: no repost.
 * The bank calendar (table tholiday) is handed to BeanUtility for butil's bank days.
 */
public class PostSystemValue {
    /** An account that postings go to: its customer account type, customer code and account. */
    public static class ErrorAccount {
        public String Custacct;
        public String Custcode;
        public String Account;
    }

    private static final String CENTER = "CENTER";
    private static final String ACCTYPE = "ACCTYPE";

    private final DBLibrary dblib = new DBLibrary();
    private ErrorAccount errorOption = new ErrorAccount();

    public Date KNDATE;
    public int KN_REPOST;
    public String REPOST_TYPE;
    public Date REPOST_DATE;
    public String REPOST_NO;

    public String CASH_ACCTYPE, CBMARGIN_ACCTYPE, APMARGIN_ACCTYPE, OPTION_ACCTYPE, MARGIN_ACCTYPE,
            CMARGIN_ACCTYPE, FMCASH_ACCTYPE, SMARGIN_ACCTYPE, FUTURES_ACCTYPE, PMARGIN_ACCTYPE,
            OPMARGIN_ACCTYPE;

    public ErrorAccount ERRAccount = new ErrorAccount();
    public ErrorAccount ERROption = new ErrorAccount();

    public int POSTCS, DayCalInt;
    public int NORMAL_DUEDAYS, INTEREST_DUEDAYS, SHORT_DUEDAYS, OPTION_DUEDAYS, SAMEDAY_DUEDAYS,
            RIGHT_DUEDAYS, REDEEM_DUEDAYS, CMARGIN_DUEDAYS;
    public String BDC_DUEDAYS, MonthIntCNDue;

    public String KEEPTHDVAL, HoldShortSell, MktPriceFlag, PayChqForNetOff, USEFMACCTYPE,
            HoldYesterday, HoldTwoDayBefore, HoldSameDay;

    public String NetBSDCwithSET, RXRealToday, AvgCommRoundUp, TaxPeriodFlag, MarginIntRateFlag,
            ClearRedeemFlag, NetYesterDay, DetectMarginShort, DateMatchFlag, BASE_CUSTCODE,
            XAvgPriceFlag, IntDueStatus, DayInYear, OverMonthInt, XShareDateFlag, DetectAcctStatus,
            USEINDEXFUTURES, MoveAllConfirm, ARonChqpass, KeepConfirm, GenSDCTaxInvoice,
            GenBrokTaxInvoice, FUTURES_XCHGMKT, UnderAllow, OverAllow, SplitMargBuy, DetectMarginDS,
            PaidamtMethod, NetoffPN, GenShortContract, GenPortTaxInvoice, ConfirmPostShare,
            CalIntEveryDay, PriceSortFlag, FUND_SHARE;

    public void load(Connection conn, Date kndate) throws Exception {
        KNDATE = kndate;
        if (KNDATE == null) {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select current_date")) {
                rs.next();
                KNDATE = rs.getDate(1);
            }
        }
        loadHolidays(conn);

        CASH_ACCTYPE = dblib.getTCC2String(conn, "CASH", ACCTYPE, KNDATE);
        CBMARGIN_ACCTYPE = dblib.getTCC2String(conn, "CBMARGIN", ACCTYPE, KNDATE);
        APMARGIN_ACCTYPE = dblib.getTCC2String(conn, "APMARGIN", ACCTYPE, KNDATE);
        OPTION_ACCTYPE = dblib.getTCC2String(conn, "OPTION", ACCTYPE, KNDATE);
        MARGIN_ACCTYPE = dblib.getTCC2String(conn, "MARGIN", ACCTYPE, KNDATE);
        CMARGIN_ACCTYPE = dblib.getTCC2String(conn, "CMARGIN", ACCTYPE, KNDATE);
        FMCASH_ACCTYPE = dblib.getTCC2String(conn, "FMCASH", ACCTYPE, KNDATE);
        SMARGIN_ACCTYPE = dblib.getTCC2String(conn, "SMARGIN", ACCTYPE, KNDATE);
        FUTURES_ACCTYPE = dblib.getTCC2String(conn, "FUTURES", ACCTYPE, KNDATE);
        PMARGIN_ACCTYPE = dblib.getTCC2String(conn, "PMARGIN", ACCTYPE, KNDATE);
        OPMARGIN_ACCTYPE = dblib.getTCC2String(conn, "OPMARGIN", ACCTYPE, KNDATE);

        ERRAccount = account(conn, "ERRACCOUNT");
        errorOption = account(conn, "ERROPTION");

        POSTCS = number(conn, "POSTCS");
        DayCalInt = number(conn, "DAYCALINT");
        NORMAL_DUEDAYS = number(conn, "NORMAL_DUEDAYS");
        INTEREST_DUEDAYS = number(conn, "INTEREST_DUEDAYS");
        SHORT_DUEDAYS = number(conn, "SHORT_DUEDAYS");
        OPTION_DUEDAYS = number(conn, "OPTION_DUEDAYS");
        SAMEDAY_DUEDAYS = number(conn, "SAMEDAY_DUEDAYS");
        RIGHT_DUEDAYS = number(conn, "RIGHT_DUEDAYS");
        REDEEM_DUEDAYS = number(conn, "REDEEM_DUEDAYS");
        CMARGIN_DUEDAYS = number(conn, "CMARGIN_DUEDAYS");
        BDC_DUEDAYS = setting(conn, "BDC_DUEDAYS");
        MonthIntCNDue = setting(conn, "MONTHINTCNDUE");

        KEEPTHDVAL = flag(dblib.getTCC2String(conn, "KEEPTHDVAL", "REFERENCE", KNDATE));
        HoldShortSell = flag(setting(conn, "HOLDSHORTSELL"));
        MktPriceFlag = flag(setting(conn, "MKTPRICEFLAG"));
        PayChqForNetOff = flag(setting(conn, "PAYCHQFORNETOFF"));
        USEFMACCTYPE = flag(setting(conn, "USEFMACCTYPE"));
        HoldYesterday = flag(setting(conn, "HOLDYESTERDAY"));
        HoldTwoDayBefore = flag(setting(conn, "HOLDTWODAYBEFORE"));
        HoldSameDay = flag(setting(conn, "HOLDSAMEDAY"));

        NetBSDCwithSET = setting(conn, "NETBSDCWITHSET");
        RXRealToday = setting(conn, "RXREALTODAY");
        AvgCommRoundUp = setting(conn, "AVGCOMMROUNDUP");
        TaxPeriodFlag = setting(conn, "TAXPERIODFLAG");
        MarginIntRateFlag = setting(conn, "MARGININTRATEFLAG");
        ClearRedeemFlag = setting(conn, "CLEARREDEEMFLAG");
        NetYesterDay = setting(conn, "NETYESTERDAY");
        DetectMarginShort = setting(conn, "DETECTMARGINSHORT");
        DateMatchFlag = setting(conn, "DATEMATCHFLAG");
        BASE_CUSTCODE = setting(conn, "BASE_CUSTCODE");
        XAvgPriceFlag = setting(conn, "XAVGPRICEFLAG");
        IntDueStatus = setting(conn, "INTDUESTATUS");
        DayInYear = setting(conn, "DAYINYEAR");
        OverMonthInt = setting(conn, "OVERMONTHINT");
        XShareDateFlag = setting(conn, "XSHAREDATEFLAG");
        DetectAcctStatus = setting(conn, "DETECTACCTSTATUS");
        USEINDEXFUTURES = setting(conn, "USEINDEXFUTURES");
        MoveAllConfirm = setting(conn, "MOVEALLCONFIRM");
        ARonChqpass = setting(conn, "ARONCHQPASS");
        KeepConfirm = setting(conn, "KEEPCONFIRM");
        GenSDCTaxInvoice = setting(conn, "GENSDCTAXINVOICE");
        GenBrokTaxInvoice = setting(conn, "GENBROKTAXINVOICE");
        FUTURES_XCHGMKT = setting(conn, "FUTURES_XCHGMKT");
        UnderAllow = setting(conn, "UNDERALLOW");
        OverAllow = setting(conn, "OVERALLOW");
        SplitMargBuy = setting(conn, "SPLITMARGBUY");
        DetectMarginDS = setting(conn, "DETECTMARGINDS");
        PaidamtMethod = setting(conn, "PAIDAMTMETHOD");
        NetoffPN = setting(conn, "NETOFFPN");
        GenShortContract = setting(conn, "GENSHORTCONTRACT");
        GenPortTaxInvoice = setting(conn, "GENPORTTAXINVOICE");
        ConfirmPostShare = setting(conn, "CONFIRMPOSTSHARE");
        CalIntEveryDay = setting(conn, "CALINTEVERYDAY");
        PriceSortFlag = setting(conn, "PRICESORTFLAG");
        FUND_SHARE = setting(conn, "FUND_SHARE");
    }

    /** Makes the error account for options (ERROption) ready to read; it is loaded with the rest. */
    public ErrorAccount getErrorOption() {
        ERROption = errorOption;
        return ERROption;
    }

    /**
     * The payment type that a reposted row takes: the tcc2 setting of category REPOSTPAYTYPE
     * named by the row's payment type, or the row's own when there is none.
     */
    public String get_repostpaytype(Connection conn, String paytype, java.util.Date cdrefdate) throws Exception {
        String repost = paytype == null ? null : dblib.getTCC2String(conn, paytype, "REPOSTPAYTYPE", cdrefdate);
        return repost == null ? paytype : repost;
    }

    private String setting(Connection conn, String colname) throws Exception {
        return dblib.getTCC2String(conn, colname, CENTER, KNDATE);
    }

    private int number(Connection conn, String colname) throws Exception {
        String value = setting(conn, colname);
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    private static String flag(String value) {
        return value == null ? "0" : value;
    }

    private ErrorAccount account(Connection conn, String category) throws Exception {
        ErrorAccount account = new ErrorAccount();
        account.Custacct = dblib.getTCC2String(conn, "CUSTACCT", category, KNDATE);
        account.Custcode = dblib.getTCC2String(conn, "CUSTCODE", category, KNDATE);
        account.Account = dblib.getTCC2String(conn, "ACCOUNT", category, KNDATE);
        return account;
    }

    private void loadHolidays(Connection conn) throws Exception {
        List<Date> days = new ArrayList<>();
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_holiday from tholiday");
        try (ResultSet rs = knsql.executeQuery(conn)) {
            while (rs.next()) {
                days.add(rs.getDate("s_holiday"));
            }
        }
        BeanUtility.setHolidays(days);
    }
}
