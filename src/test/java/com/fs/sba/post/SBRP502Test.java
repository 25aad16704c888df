/*
 * Checks SBRP502.mainpost, which reads the mcsd rows bought or disposed of on the run date, posts
 * them into mgld through the MCSD commands of tglc, and sums them into mgl by account and side.
 * The first test checks the paid, unpaid, cost and gain lines, each carrying the branch of the htr
 * trade behind its reference. The second test checks the book value lines posted for the customer
 * seeded through TestDB.customer.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP502Test {
    @Test
    void postsTheDatesBuysAndDisposalsOfMcsdWithTheBranchOfTheirTrade() throws Exception {
        TestDB.clear("mcsd", "htr", "tacc", "tcust", "tcustinfo", "taccstatus", "vtaccpayment", "tus", "tst", "tmst", "tmst2",
                "tglc", "mgl", "mgld");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('C001', 'I')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_subledger, s_settleid) values ('C001', 'L1', 'S')");
        // The account's branch is 01, yet the sale lines below must carry 02, which is the branch
        // of the sale trade R2.
        TestDB.exec("insert into taccstatus (s_account, s_custcode, s_custacct, s_branch, s_mktid) values ('C001A', 'C001', '3', '01', 'M1')");
        TestDB.exec("insert into vtaccpayment (v_custcode, v_account) values ('C001', 'C001A')");
        TestDB.exec("insert into tus (s_userid, s_teamid) values ('M1', '0101000000')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype) values ('PTT', '1', 'S')");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt) values ('1', '1')");
        TestDB.exec("insert into tmst2 (s_shareid, s_stc) values ('1', 'T')");
        // R1 and R2 differ in branch, market and team, so the branch on each mgld line shows which
        // trade it was taken from.
        TestDB.exec("insert into htr (s_refdate, s_reftype, s_refno, s_trxbranch, s_trxmktid, s_trxteamid) values"
                + " ('2026-12-01', 'BU', 'R1', '01', 'M1', '0101000000'), ('2026-12-01', 'SE', 'R2', '02', 'M2', '0102000000')");
        // R1 is bought on the date with 600 of its 1000 paid, R9 is sold on the date, and R8 was
        // sold the day before, so R8 must post nothing.
        TestDB.exec("insert into mcsd (s_account, s_custacct, s_custcode, s_sharecode, s_intype, s_indate, s_inno, s_inseqno,"
                + " s_inamt, s_paidamt, s_outtype, s_outdate, s_outno, s_matinamt, s_matpaidamt, s_matoutamt, s_mataccumint) values"
                + " ('C001A', '3', 'C001', 'PTT', 'BU', '2026-12-01', 'R1', 1, 1000, 600, null, null, null, 0, 0, 0, 0),"
                + " ('C001A', '3', 'C001', 'PTT', 'BU', '2026-11-20', 'R9', 1, 1000, 1000, 'SE', '2026-12-01', 'R2', 1000, 200, 820, 50),"
                + " ('C001A', '3', 'C001', 'PTT', 'BU', '2026-11-20', 'R8', 1, 1000, 1000, 'SE', '2026-11-30', 'R7', 1000, 200, 820, 50)");
        String tglc = "insert into tglc (s_mastertbl, s_command, s_debitcredit, s_glaccount, s_custbranch, s_sign, s_journaltype,"
                + " s_glbranch, s_glsubacct1, s_glsubacct2, s_glsubacct3, s_glsubacct4, s_glsubacct5, s_glsubtype, s_custtype,"
                + " s_custacct, s_custcode, s_mktid, s_settleid, s_teamid, s_subledger, s_sharetype, s_xchgmkt) values"
                + " ('MCSD', ?, ?, ?, ?, '+', 'JV', '00', ' ', ' ', ' ', ' ', ' ', 0, 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X')";
        TestDB.exec(tglc, "BUPAMTC", "D", "1200", "X");
        TestDB.exec(tglc, "BUDAMTC", "D", "1300", "X");
        TestDB.exec(tglc, "SECOST", "C", "1200", "X");
        // SEGAIN names branch 02 and SENETLOSS names branch 01, so only SEGAIN matches the sale of
        // branch 02.
        TestDB.exec(tglc, "SEGAIN", "C", "4400", "02");
        TestDB.exec(tglc, "SENETLOSS", "D", "5400", "01");

        // The run is for 2026-12-01, the date of R1's buy and of R9's sale.
        new SBRP502().mainpost(new String[] {"-kndate", "20261201"});

        // paid 600 and unpaid 400 of the buy; cost 1000 - 200 = 800 (offset against the 600 on 1200) and gain
        // 820 - 800 = 20 of the sale, whose net loss (800 + 50 - 820) is kept for branch 01 and so not posted
        assertEquals(Arrays.asList("1200|C|200", "1300|D|400", "4400|C|20"), TestDB.column(
                "select s_glaccount || '|' || s_debit_credit || '|' || s_amt from mgl order by s_glaccount"));
        // Both buy lines carry R1 with its branch 01, and both sale lines carry R2 with its branch
        // 02.
        assertEquals(Arrays.asList("BUDAMTC|R1|01", "BUPAMTC|R1|01", "SECOST|R2|02", "SEGAIN|R2|02"), TestDB.column(
                "select s_command || '|' || s_refno || '|' || s_glbranch from mgld order by s_command"));
    }

    @Test
    void postsTheBookValuesOfTheDatesBuysOfACusttype5Customer() throws Exception {
        TestDB.clear("mcsd", "htr", "tst", "tmst", "tmst2", "tglc", "mgl", "mgld");
        TestDB.customer("3", "C005", "C005A", "01", "M1", "5", "L5", "S", "0101000000");
        // Both buys are dated 2026-12-01; R1 is still held, while R3 is matched to a sale of
        // 2026-11-27. R3's lines are still expected, so the buy date decides that it posts on this
        // run.
        TestDB.exec("insert into mcsd (s_account, s_custacct, s_custcode, s_sharecode, s_intype, s_indate, s_inno, s_inseqno,"
                + " s_inamt, s_paidamt, s_inamtmake, s_outtype, s_outdate, s_outno, s_matinamtmake, s_matoutamtmake, s_matcost) values"
                + " ('C005A', '3', 'C005', 'PTT', 'BU', '2026-12-01', 'R1', 1, 1000, 1000, 1000, null, null, null, 0, 0, 0),"
                + " ('C005A', '3', 'C005', 'PTT', 'BU', '2026-12-01', 'R3', 1, 500, 500, 500, 'SE', '2026-11-27', 'R2', 500, 530, 490)");
        TestDB.tglc("MCSD", "BUPORTAMT", "D", "JV", "1500");
        TestDB.tglc("MCSD", "BUPORTCOST", "C", "JV", "1510");
        TestDB.tglc("MCSD", "BUPORTGL", "C", "JV", "4510");

        new SBRP502().mainpost(new String[] {"-kndate", "20261201"});

        // the buy still held is booked at its whole amount; the buy that covers the sale of the 27th
        // books the sale's 530 as cost and 530 - 500 as gain
        assertEquals(Arrays.asList("BUPORTAMT|1000|R1", "BUPORTCOST|530|R3", "BUPORTGL|30|R3"), TestDB.column(
                "select s_command || '|' || s_amt || '|' || s_refno from mgld order by s_command"));
    }
}
