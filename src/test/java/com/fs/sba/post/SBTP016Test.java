/*
 * Posts due credit-balance notes and moves due balance rows on with SBTP016, one test at a time
 * against the shared TestDB tables. Each test clears the tables it touches, seeds one account with
 * its balances, notes, rules (tcbr) and next states (tcbs), and runs mainpost for the business
 * date 20261201. It then reads the results back as joined strings. Setting up the balance row,
 * tcbs, tcbr and then running keeps the order each test needs, because mainpost reads all of them.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP016Test {

    /**
     * The note is due on the run date and is larger than cash, so it shows how a shortfall spills
     * into the margin balance.
     */
    @Test
    void clearsADueCreditBalanceNoteIntoTheBalancesAndSnapshotsThem() throws Exception {
        // The tables are shared by all tests, so clearing them first keeps rows from another test
        // out of the balances and the jcbl output.
        TestDB.clear("tcc2", "tholiday", "tacc", "taccstatus", "mcq", "mcsd", "jcdm", "jcdd", "jcbl", "mcbl", "hmcbl", "tcbr", "tcbs");
        // '6' is the s_custacct of the account seeded below, which puts this account under the
        // ACCTYPE CBMARGIN entry.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CBMARGIN', '6')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('6000011', '6', '10001')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt) values ('6000011', '6', '10001', '1')");
        // Cash and available balance both start at 1000 and margin at 0, so the 1470 note cannot
        // be met from cash alone.
        TestDB.exec("insert into mcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_imgbalance, s_advbalance, s_cashbalance, "
                + "s_availbalance, s_margbalance, s_availmargbalance) values ('6', '10001', '6000011', '1', 0, 0, 1000, 1000, 0, 0)");
        // The due date equals the run date 20261201, and the remaining, due-remaining and
        // cheque-pass-remaining amounts all start at the full 1470, so the whole note is due.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custacct, s_custcode, s_account, s_xchgmkt, s_transtype1, "
                + "s_transtype2, s_paytype, s_duedate, s_amt, s_remainamt, s_dueremainamt, s_chqpassremainamt) values "
                + "('DN', '2026-11-26', '00001', '6', '10001', '6000011', '1', '9', '1', '60', '2026-12-01', 1470, 1470, 1470, 1470)");
        // Per the first assertion, the detail line's reftype BU and refno 00010 become the
        // s_cbreftype and s_cbrefno of the jcbl row that the run creates.
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_subtype, s_transtype1, s_transtype2, s_custacct, "
                + "s_custcode, s_account, s_reftype, s_refdate, s_refno, s_seqno, s_duedate, s_amt, s_remainamt, s_xchgmkt) values "
                + "('DN', '2026-11-26', '00001', 1, '1', '9', '1', '6', '10001', '6000011', 'BU', '2026-11-26', '00010', 1, '2026-12-01', "
                + "1470, 1470, '1')");
        // The rule is keyed like the detail line (BU, 9, 1, subtype 1). Traced through the
        // assertions, F-1 on cash takes 1000 down to 0 and L-1 on margin takes the remaining 470,
        // giving 0 - 470 = -470.
        TestDB.exec("insert into tcbr (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_reverseflag, s_cashrule, s_margrule, "
                + "s_availrule, s_availmargrule) values ('BU', '9', '1', '1', '0', 'F-1', 'L-1', 'F-1', 'L-1')");
        // With genday 2 and tholiday cleared, gendate is two bank days after 2026-12-01, which
        // gives 2026-12-03.
        TestDB.exec("insert into tcbs (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_genday) values ('BU', '9', '1', '1', 2)");

        new SBTP016().mainpost(new String[] {"-kndate", "20261201", "-postintonly", "0"});

        // the next state is due two bank days after the note's due date (Tuesday to Thursday)
        assertEquals(Arrays.asList("BU00010:1470:2026-12-03"),
                TestDB.column("select s_cbreftype || s_cbrefno || ':' || s_amt || ':' || s_gendate from jcbl"));
        // cash pays first up to its balance of 1000, margin takes the other 470
        assertEquals(Arrays.asList("0:-470"), TestDB.column("select s_cashbalance || ':' || s_margbalance from mcbl"));
        // 1470 paid by 1000 of cash and 470 of margin leaves nothing on the note header.
        assertEquals(Arrays.asList("0"), TestDB.column("select s_remainamt::text from jcdm"));
        // The snapshot row in hmcbl carries the run date as its postdate and the margin balance as
        // it stands after posting.
        assertEquals(Arrays.asList("6000011:-470:2026-12-01"),
                TestDB.column("select s_account || ':' || s_margbalance || ':' || s_postdate from hmcbl"));
    }

    /**
     * The seeded BU row is due on the run date and its tcbs entry points to CB, so the run must
     * create exactly one CB row.
     */
    @Test
    void movesADueBalanceRowToItsNextStateOnce() throws Exception {
        dueBuRowMovingToCb();
        // The CB rule credits cash with F+1. The final cash is 3000 + 250 = 3250, so the BU row's
        // own F-1 is not applied to cash when the row moves.
        TestDB.exec("insert into tcbr (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_reverseflag, s_cashrule, s_margrule) "
                + "values ('BU', '9', '1', '1', '0', 'F-1', 'L-1'), ('CB', '9', '1', '1', '0', 'F+1', 'L+1')");

        new SBTP016().mainpost(new String[] {"-kndate", "20261201", "-postintonly", "0"});

        // the BU row is stamped as moved, so only one CB row credits its 250 to cash
        assertEquals(Arrays.asList("BU:2026-12-01", "CB:null"),
                TestDB.column("select s_cbreftype || ':' || coalesce(s_genpostdate::text, 'null') from jcbl order by s_cbreftype"));
        // A second CB row for the same BU row would have made this 3500.
        assertEquals(Arrays.asList("3250"), TestDB.column("select s_cashbalance::text from mcbl"));
    }

    /**
     * This test has two rules: BU with null available rules and CB with an empty cash rule.
     */
    @Test
    void leavesTheCashBalanceAloneUnderAnEmptyCashRule() throws Exception {
        dueBuRowMovingToCb();
        // BU has null s_availrule and s_availmargrule, while CB has '' as s_cashrule but F+1 on
        // available, so only the CB row touches the available balance.
        TestDB.exec("insert into tcbr (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_reverseflag, s_cashrule, s_margrule, "
                + "s_availrule, s_availmargrule) values ('BU', '9', '1', '1', '0', 'F-1', 'L-1', null, null), "
                + "('CB', '9', '1', '1', '0', '', 'L+1', 'F+1', 'L+1')");

        new SBTP016().mainpost(new String[] {"-kndate", "20261201", "-postintonly", "0"});

        // an empty cash rule is no rule, as a null one is: only the available balance takes the CB row's 250
        assertEquals(Arrays.asList("3000:3250"), TestDB.column("select s_cashbalance || ':' || s_availbalance from mcbl"));
    }

    /**
     * Only CB has a tcbr row here, so the BU row has no rule of its own.
     */
    @Test
    void clearsTheGenDateOfTheLatestContractRowWithAnErrorTypeWhenTheNextStateEndsTheChain() throws Exception {
        dueBuRowMovingToCb();
        // BU has no rule, so its error type counts as "99999"; CB's rule has none and CB moves nowhere
        TestDB.exec("insert into tcbr (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_reverseflag, s_cashrule, s_margrule) "
                + "values ('CB', '9', '1', '1', '0', 'F+1', 'L+1')");

        new SBTP016().mainpost(new String[] {"-kndate", "20261201", "-postintonly", "0"});

        // The BU row loses its gendate but gets 2026-12-01 as genpostdate, while the new CB row
        // has neither, so nothing is left due to move again.
        assertEquals(Arrays.asList("BU:null:2026-12-01", "CB:null:null"), TestDB.column("select s_cbreftype || ':' "
                + "|| coalesce(s_gendate::text, 'null') || ':' || coalesce(s_genpostdate::text, 'null') from jcbl order by s_cbreftype"));
        // The CB rule's F+1 still credits 250 to the seeded 3000.
        assertEquals(Arrays.asList("3250"), TestDB.column("select s_cashbalance::text from mcbl"));
    }

    /**
     * The cheque and the jcm payment row both carry 500, so only part of the 1470 note is paid.
     */
    @Test
    void paysEachLineOfAPartlyPaidCreditNoteItsJcmPayment() throws Exception {
        // Besides the tables of the other tests, this one clears jcm and the receipt and cheque
        // tables (jrpm, jrpd, jrcq, jcq), because the partly paid path touches them.
        TestDB.clear("tcc2", "tholiday", "tacc", "taccstatus", "mcq", "mcsd", "jcdm", "jcdd", "jcbl", "mcbl", "hmcbl", "tcbr", "tcbs",
                "jcm", "jrpm", "jrpd", "jrcq", "jcq");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CBMARGIN', '6')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('6000011', '6', '10001')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt) values ('6000011', '6', '10001', '1')");
        TestDB.exec("insert into mcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_imgbalance, s_advbalance, s_cashbalance, "
                + "s_availbalance, s_margbalance, s_availmargbalance) values ('6', '10001', '6000011', '1', 0, 0, 1000, 1000, 0, 0)");
        // a cheque of 500 against a credit note of 1470, of which jcm says 500 pays the SE line
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_custcode, s_account, s_transtype1, "
                + "s_transtype2, s_settledate, s_status, s_paytype, s_amt) values ('CN', '2026-11-26', '00001', 1, '6', '10001', "
                + "'6000011', '9', '1', '2026-12-01', '0', '60', 500)");
        // The note is a CN rather than a DN, with the same 1470 due on the run date.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custacct, s_custcode, s_account, s_xchgmkt, s_transtype1, "
                + "s_transtype2, s_paytype, s_duedate, s_amt, s_remainamt, s_dueremainamt, s_chqpassremainamt) values "
                + "('CN', '2026-11-26', '00001', '6', '10001', '6000011', '1', '9', '1', '60', '2026-12-01', 1470, 1470, 1470, 1470)");
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_subtype, s_transtype1, s_transtype2, s_custacct, "
                + "s_custcode, s_account, s_reftype, s_refdate, s_refno, s_seqno, s_duedate, s_amt, s_remainamt, s_xchgmkt) values "
                + "('CN', '2026-11-26', '00001', 1, '1', '9', '1', '6', '10001', '6000011', 'SE', '2026-11-26', '00010', 1, '2026-12-01', "
                + "1470, 1470, '1')");
        // The jcm row ties the 500 to detail line SE 00010 seq 1, so the line is paid by this row
        // and not by the note's full amount.
        TestDB.exec("insert into jcm (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_payamt, s_reftype, s_refdate, s_refno, s_seqno) "
                + "values ('CN', '2026-11-26', '00001', 1, 500, 'SE', '2026-11-26', '00010', 1)");
        // The SE rule adds the paid amount to cash with F+1.
        TestDB.exec("insert into tcbr (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_reverseflag, s_cashrule, s_margrule) "
                + "values ('SE', '9', '1', '1', '0', 'F+1', 'L+1')");

        new SBTP016().mainpost(new String[] {"-kndate", "20261201", "-postintonly", "0"});

        // The jcbl row carries the 500 paid, not the line's 1470.
        assertEquals(Arrays.asList("SE00010:500"), TestDB.column("select s_cbreftype || s_cbrefno || ':' || s_amt from jcbl"));
        // Cash is 1000 + 500.
        assertEquals(Arrays.asList("1500"), TestDB.column("select s_cashbalance::text from mcbl"));
        // 1470 - 500 = 970 remains on both the note header and its detail line.
        assertEquals(Arrays.asList("970:970"), TestDB.column("select a.s_remainamt || ':' || b.s_remainamt from jcdm a, jcdd b"));
    }

    /** A BU row of contract CN 00001, due 2026-12-01, whose next state (tcbs) is CB. */
    private static void dueBuRowMovingToCb() throws Exception {
        // Every dueBuRowMovingToCb caller then adds only its own tcbr rows.
        TestDB.clear("tcc2", "tholiday", "tacc", "taccstatus", "mcq", "mcsd", "jcdm", "jcdd", "jcbl", "mcbl", "hmcbl", "tcbr", "tcbs");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CBMARGIN', '6')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('6000011', '6', '10001')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt) values ('6000011', '6', '10001', '1')");
        // Cash and available both start at 3000, which is the base for the 3250 and 3000 figures
        // asserted above.
        TestDB.exec("insert into mcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_imgbalance, s_advbalance, s_cashbalance, "
                + "s_availbalance, s_margbalance, s_availmargbalance) values ('6', '10001', '6000011', '1', 0, 0, 3000, 3000, 0, 0)");
        // s_gendate equals the run date, so the run picks this row up as due. Its contract fields
        // (CN 2026-11-26 00001) are copied into the CB row it spawns.
        TestDB.exec("insert into jcbl (s_cbreftype, s_cbrefdate, s_cbrefno, s_seqno, s_custacct, s_custcode, s_account, s_xchgmkt, "
                + "s_transtype1, s_transtype2, s_subtype, s_cdreftype, s_cdrefdate, s_cdrefno, s_amt, s_duedate, s_gendate) values "
                + "('BU', '2026-11-26', '00010', 1, '6', '10001', '6000011', '1', '9', '1', '1', 'CN', '2026-11-26', '00001', 250, "
                + "'2026-12-01', '2026-12-01')");
        // tcbs maps BU 9/1/1 to CB 9/1/1. The genday of 2 is what the moved CB row's gendate would
        // be counted from.
        TestDB.exec("insert into tcbs (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_tocbreftype, s_totranstype1, "
                + "s_totranstype2, s_tosubtype, s_genday) values ('BU', '9', '1', '1', 'CB', '9', '1', '1', 2)");
    }
}
