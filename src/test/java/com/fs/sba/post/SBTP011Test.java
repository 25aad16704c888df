/*
 * Tests SBTP011, which posts jtr trades to stock positions in mcsm and htu, lot matching in mcsd
 * and cash notes in jcdm and jcdd. Depending on settings, it also produces short-sale deposits,
 * tax invoice numbers and paid amounts. The seed sets customer 10001 with account 1000011, a
 * margin rate of 50 for 000SET, the trefer and trefermatch rules, and share PTT without duty. Each
 * test inserts trades through TRADE, may switch a setting, runs mainpost with -postflag 1 for a
 * post date and reads the results back as strings.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP011Test {

    /**
     * The placeholders take, in order, reftype, refno, orderno, unit, price, realprice and amt.
     * Every trade is purpose 02 on account 1000011, dated 2026-12-01, due in 3 days, not a direct
     * match, with zero commission, VAT and duty.
     */
    private static final String TRADE = "insert into jtr (s_xchgmkt, s_refdate, s_reftype, s_refno, s_purpose, s_orderno, s_orderseqno, s_custacct, "
            + "s_custcode, s_account, s_sharecode, s_unit, s_price, s_realprice, s_multiplier, s_amt, s_dueday, s_directmatch, "
            + "s_refgrpflag, s_servicetype, s_trxbranch, s_trxmktid, s_trxteamid, s_commsub, s_vatsub, s_commbroker, s_vatbroker, "
            + "s_dutycust, s_dutybroker) values ('1', '2026-12-01', ?, ?, '02', ?, 1, '1', '10001', '1000011', 'PTT', ?, ?, ?, 1, ?, "
            + "3, '0', '0', 'C', '01', 'M01', 'T01', 0, 0, 0, 0, 0, 0)";

    /**
     * Each test starts from the same emptied and reseeded tables.
     */
    @BeforeEach
    void seed() throws Exception {
        TestDB.clear("tcc2", "tcust", "tacc", "taccstatus", "tcustconfig", "tsm", "trefer", "trefermatch", "vtaccpayment",
                "tst", "tmst", "tstd", "jtr", "mcsm", "mcsd", "htu", "jcdm", "jcdd");
        // ACCTYPE CASH is 1, which is the custacct of account 1000011; POSTCS is on and
        // DATEMATCHFLAG is off in every test.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CASH', '1'), ('CENTER', 'POSTCS', '1'), "
                + "('CENTER', 'DATEMATCHFLAG', '0')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype, s_sharenetflag) values ('10001', 'I', '0')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('1000011', '1', '10001')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus, s_branch, s_mktid, "
                + "s_acctnetflag, s_shortsell, s_sameday, s_yesterday, s_twodaybef, s_threedaybef, s_sharematchflag) "
                + "values ('1000011', '1', '10001', '1', 'A', '01', 'M01', '1', '0', '0', '0', '0', '0', '1')");
        // VATFLAG and AUTOGENCNDN are both on for customer 10001.
        TestDB.exec("insert into tcustconfig (s_custcode, s_category, s_configname, s_colval) values "
                + "('10001', 'EQUITYTRADE', 'VATFLAG', '1'), ('10001', 'EQUITYTRADE', 'AUTOGENCNDN', '1')");
        // This margin rate covers every test date; the paid-amount test uses it.
        TestDB.exec("insert into tsm (s_type, s_sharecode, s_effdate, s_enddate, s_margrate) values ('MR', '000SET', '2026-01-01', '2099-12-31', 50)");
        // stock side: a buy brings shares in, a sell matches bought lots; cash side: subtype 1 is owed, 0 is due
        TestDB.exec("insert into trefer (s_side, s_reftype, s_purpose, s_xchgmkt, s_inflag, s_cutorder) values "
                + "('C', 'BU', '02', '9', '1', 1), ('C', 'SE', '02', '9', '0', 1), ('A', 'BU', '1', '9', '1', 1), ('A', 'SE', '0', '9', '0', 1)");
        TestDB.exec("insert into trefermatch (s_side, s_reftype, s_purpose, s_xchgmkt, s_netflag, s_inflag, s_matchreftype, s_matchpurpose) "
                + "values ('C', 'SE', '02', '9', '0', '0', 'BU', '02')");
        // Account 1000011 has TRADE rows of v_rptype R and P, both with pay type 01.
        TestDB.exec("insert into vtaccpayment (v_account, v_rptype, v_transtype, v_paytype) values ('1000011', 'R', 'TRADE', '01'), "
                + "('1000011', 'P', 'TRADE', '01')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('PTT', 1, 'S', 'M')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_dutyflag) values (1, 10, '0')");
    }

    @Test
    void postsTheDaysTradesToTheCustomersStockAndNetsThemIntoOneNote() throws Exception {
        // Each amount is units times price: 60 × 30 = 1800, 40 × 30.5 = 1220 and 50 × 31 = 1550.
        TestDB.exec(TRADE, "BU", "00001", 1, 60, 30, 30, 1800);
        TestDB.exec(TRADE, "BU", "00002", 1, 40, 30.5, 30.5, 1220);
        TestDB.exec(TRADE, "SE", "00003", 2, 50, 31, 31, 1550);

        // The run returns 3 here for three trades, and 1 in the tests that post a single trade.
        assertEquals(3, new SBTP011().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // The position is the 60 + 40 bought less the 50 sold.
        assertEquals(Arrays.asList("50"), TestDB.column("select s_positiveunit::text from mcsm where s_sharecode = 'PTT' and s_purpose = '02'"));
        // htu keeps the running position after each trade: 60, then 100, then 50.
        assertEquals(Arrays.asList("BU00001:60", "BU00002:100", "SE00003:50"),
                TestDB.column("select s_reftype || s_refno || ':' || s_cfpositiveunit from htu order by s_seqno"));
        // the sell of 50 matches the oldest lot first; 10 of it stays open
        assertEquals(Arrays.asList("00001:50", "00001:0", "00002:0"),
                TestDB.column("select s_inno || ':' || s_matunit from mcsd order by s_inno, s_matunit desc"));
        // 1800 + 1220 owed less 1550 due: one debit note due three bank days on
        assertEquals(Arrays.asList("DN:1470.00:2026-12-04"),
                TestDB.column("select s_cdreftype || ':' || to_char(s_amt, 'FM99990.00') || ':' || s_duedate from jcdm"));
    }

    @Test
    void aDirectMatchSellOfPartOfALotPostsAndLeavesTheRestOpen() throws Exception {
        // jtm is cleared here because only this test writes to it.
        TestDB.clear("jtm");
        TestDB.exec(TRADE, "BU", "00001", 1, 60, 30, 30, 1800);
        // The first run posts the buy as lot 00001 of 60 units.
        new SBTP011().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"});
        // the next day's sell names the lot bought above: 50 of its 60 units
        TestDB.exec("update jtr set s_refdate = '2026-12-02', s_reftype = 'SE', s_refno = '00003', s_orderno = 2, s_unit = 50, "
                + "s_price = 31, s_realprice = 31, s_amt = 1550, s_directmatch = '1'");
        // The jtm row names buy 00001 of 2026-12-01 as the lot matched for 50 units.
        TestDB.exec("insert into jtm (s_reftype, s_refdate, s_refno, s_seqno, s_matreftype, s_matrefdate, s_matrefno, s_matunit) "
                + "values ('SE', '2026-12-02', '00003', 1, 'BU', '2026-12-01', '00001', 50)");

        assertEquals(1, new SBTP011().mainpost(new String[] {"-kndate", "20261202", "-postflag", "1"}));

        // the lot is closed for the 50 sold and its other 10 units stay open
        assertEquals(Arrays.asList("60:00003:50", "10::0"),
                TestDB.column("select s_inunit || ':' || coalesce(s_outno, '') || ':' || s_matunit from mcsd order by s_inunit desc"));
    }

    @Test
    void aCashBuyOfAShareOutsideTheEarlierDueTypesIsDueOnItsOwnDueDay() throws Exception {
        // CASHBUDUEDATE is 2 and the share type is W, yet the expected due date follows the
        // trade's own s_dueday of 3.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CASH', 'CASHBUDUEDATE', '2')");
        TestDB.exec("update tst set s_sharetype = 'W'");
        TestDB.exec(TRADE, "BU", "00001", 1, 60, 30, 30, 1800);

        assertEquals(1, new SBTP011().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // 2026-12-04 is three days after the Tuesday post date.
        assertEquals(Arrays.asList("BU00001:2026-12-04"), TestDB.column("select s_reftype || s_refno || ':' || s_duedate from jcdd"));
    }

    @Test
    void theFirstTaxInvoiceOfAMonthIsNumberOne() throws Exception {
        // ttrn and tbranch are emptied so that no earlier counter exists; branch 00 is the head
        // office.
        TestDB.clear("ttrn", "tbranch");
        TestDB.exec("insert into tbranch (s_branch, s_headoffice) values ('00', '1')");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CENTER', 'GENBROKTAXINVOICE', '1'), "
                + "('CENTER', 'TAXPERIODFLAG', '0')");
        // With custtype 1 and GENBROKTAXINVOICE on, the note gets a TY tax invoice.
        TestDB.exec("update tcust set s_custtype = '1'");
        TestDB.exec(TRADE, "BU", "00001", 1, 60, 30, 30, 1800);

        assertEquals(1, new SBTP011().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // With no ttrn row, the first number is 00000001, dated on the post date.
        assertEquals(Arrays.asList("TY:2026-12-01:00000001"),
                TestDB.column("select s_taxreftype || ':' || s_taxrefdate || ':' || s_taxrefno from jcdm"));
    }

    @Test
    void taxInvoicesNumberedByBranchTakeAndAdvanceTheBranchsCounter() throws Exception {
        TestDB.clear("ttrn", "tbranch");
        TestDB.exec("insert into tbranch (s_branch, s_headoffice) values ('00', '1')");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CENTER', 'GENBROKTAXINVOICE', '1'), "
                + "('CENTER', 'TAXPERIODFLAG', '0'), ('TRADE', 'TAXREFERBYBRANCH', '1')");
        // Branch 25's TY counter stands at 00000041 for the post date.
        TestDB.exec("insert into ttrn (s_runtype, s_effdate, s_branch, s_runno) values ('TY', '2026-12-01', '25', '00000041')");
        TestDB.exec("update tcust set s_custtype = '1'");
        TestDB.exec(TRADE, "BU", "00001", 1, 60, 30, 30, 1800);
        // The branch comes from the account status, 25, not from the trade's s_trxbranch of 01.
        TestDB.exec("update taccstatus set s_branch = '25'");

        assertEquals(1, new SBTP011().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // the branch goes in front of its next number
        assertEquals(Arrays.asList("2500000042"), TestDB.column("select s_taxrefno from jcdm"));
        // The single counter row is advanced in place to 00000042.
        assertEquals(Arrays.asList("25:00000042"), TestDB.column("select s_branch || ':' || s_runno from ttrn"));
    }

    @Test
    void aFifoReNetLeavesTheDebitNoteOnTheLatestBuysFirst() throws Exception {
        // NETAMTFIFO is the only change from the trades of the first test.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('POST', 'NETAMTFIFO', '1')");
        TestDB.exec(TRADE, "BU", "00001", 1, 60, 30, 30, 1800);
        TestDB.exec(TRADE, "BU", "00002", 1, 40, 30.5, 30.5, 1220);
        TestDB.exec(TRADE, "SE", "00003", 2, 50, 31, 31, 1550);

        assertEquals(3, new SBTP011().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // the DN of 1470 falls on the later buy's 1220, then 250 of the earlier one; the sell owes nothing
        assertEquals(Arrays.asList("BU00001:250.00", "BU00002:1220.00", "SE00003:0.00"),
                TestDB.column("select s_reftype || s_refno || ':' || to_char(s_remainamt, 'FM99990.00') from jcdd order by s_refno"));
    }

    @Test
    void aShortSellWhoseCostDoesNotDivideByItsUnitsGetsItsDeposit() throws Exception {
        // tcustinfo and the deposit tables jss and jsm are emptied; custodianflag is 0.
        TestDB.clear("tcustinfo", "jss", "jsm");
        TestDB.exec("insert into tcustinfo (s_custcode, s_custodianflag) values ('10001', '0')");
        TestDB.exec("insert into tcustconfig (s_custcode, s_category, s_configname, s_colval) values ('10001', 'EQUITYTRADE', 'GENDEPFORSHORT', '1')");
        // 30 × 33.33 is 999.90, not the amount of 1000, so the unit price and the amount disagree.
        TestDB.exec(TRADE, "SE", "00001", 1, 30, 33.33, 33.33, 1000);

        assertEquals(1, new SBTP011().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // 30 units sold short for 1000 want a deposit of 30 at 1000 / 30
        assertEquals(Arrays.asList("30:30:33.3333"),
                TestDB.column("select s.s_shortunit || ':' || m.s_matunit || ':' || round(m.s_matprice, 4) from jss s, jsm m "
                        + "where m.s_sreftype = s.s_reftype and m.s_srefno = s.s_refno"));
    }

    @Test
    void aShareWhoseFifoFlagIsZeroMatchesNothingAndStaysOpen() throws Exception {
        // FIFOFLAG 0 for PTT takes effect from 2026-01-01, so it covers the post date.
        TestDB.exec("insert into tstd (s_effdate, s_colname, s_colval, s_sharecode) values ('2026-01-01', 'FIFOFLAG', '0', 'PTT')");
        TestDB.exec(TRADE, "BU", "00001", 1, 60, 30, 30, 1800);

        assertEquals(1, new SBTP011().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // The buy still makes lot 00001 of 60 units, left with matunit 0.
        assertEquals(Arrays.asList("00001:60:0"), TestDB.column("select s_inno || ':' || s_inunit || ':' || s_matunit from mcsd"));
    }

    @Test
    void aMarginBuyUnderThePriceMethodPaysItsShareOfUnitsTimesPricePlusFees() throws Exception {
        // CMARGIN and PAIDAMTMETHOD are both set to 1 on top of the seed.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CMARGIN', '1'), ('CENTER', 'PAIDAMTMETHOD', '1')");
        TestDB.exec(TRADE, "BU", "00001", 1, 60, 30, 30, 1800);

        assertEquals(1, new SBTP011().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // 60 units at 30 on a margin of 50 percent
        assertEquals(Arrays.asList("00001:900.00"), TestDB.column("select s_inno || ':' || to_char(s_paidamt, 'FM99990.00') from mcsd"));
    }
}
