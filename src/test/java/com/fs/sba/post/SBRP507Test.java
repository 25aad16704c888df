/*
 * Checks SBRP507.mainpost, which is expected to post the jcdd detail lines of two kinds of note:
 * those that fall due on the run date, and those whose repayment in jrpm begins on it. It posts
 * them through the JCDD commands of tglc. The expectations also show that CD_SENETRP takes lines
 * of both the DN and the CN note, and that a line of subtype 1 posts on the side opposite its
 * rule.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP507Test {
    @Test
    void postsTheDetailLinesOfTheReferencesDueOnTheDate() throws Exception {
        TestDB.clear("jcdm", "jcdd", "jrpm", "tcust", "tcustinfo", "taccstatus", "vtaccpayment", "tus", "tst", "tmst", "tmst2",
                "tglc", "mgl", "mgld");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('C001', 'I')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_subledger) values ('C001', 'L1')");
        TestDB.exec("insert into taccstatus (s_account, s_custcode) values ('C001A', 'C001')");
        TestDB.exec("insert into vtaccpayment (v_custcode) values ('C001')");
        TestDB.exec("insert into tus (s_userid) values ('M1')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype) values ('PTT', '1', 'S')");
        TestDB.exec("insert into tmst (s_shareid) values ('1')");
        TestDB.exec("insert into tmst2 (s_shareid, s_stc) values ('1', 'T')");
        // D1: a zero-amount note due on the date; C1: repaid from the date on; D2 and C2 are not
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_duedate, s_amt) values"
                + " ('DN', '2026-11-27', 'D1', '2026-12-01', 0), ('DN', '2026-11-27', 'D2', '2026-12-01', 10)");
        // C1's only repayment is on the run date, while C2 already had one on 2026-11-30.
        TestDB.exec("insert into jrpm (s_cdreftype, s_cdrefdate, s_cdrefno, s_duepostflag, s_effdate) values"
                + " ('CN', '2026-11-27', 'C1', '1', '2026-12-01'), ('CN', '2026-11-26', 'C2', '1', '2026-11-30'),"
                + " ('CN', '2026-11-26', 'C2', '1', '2026-12-01')");
        String jcdd = "insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_reftype, s_subtype, s_amt, s_transtype1,"
                + " s_sharecode, s_custacct, s_custcode, s_trxbranch, s_trxmktid, s_xchgmkt)"
                + " values (?, ?::date, ?, ?, ?, ?, '1', 'PTT', 'A', 'C001', '01', 'M1', '1')";
        TestDB.exec(jcdd, "DN", "2026-11-27", "D1", "SE", "0", 300);
        TestDB.exec(jcdd, "DN", "2026-11-27", "D1", "SE", "1", 50);
        // This is a buy line of D1, and no command below matches it, so its 111 appears nowhere.
        TestDB.exec(jcdd, "DN", "2026-11-27", "D1", "BU", "0", 111);
        TestDB.exec(jcdd, "CN", "2026-11-27", "C1", "BU", "0", 200);
        // D2 is due on the date like D1 but has an amount of 10, so this 777 must not post.
        TestDB.exec(jcdd, "DN", "2026-11-27", "D2", "SE", "0", 777);
        // C2 was repaid on 2026-11-30, before its row of 2026-12-01, so its 888 must not post.
        TestDB.exec(jcdd, "CN", "2026-11-26", "C2", "BU", "0", 888);
        String tglc = "insert into tglc (s_mastertbl, s_command, s_debitcredit, s_glaccount, s_settleid, s_journaltype, s_sign,"
                + " s_glbranch, s_glsubacct1, s_glsubacct2, s_glsubacct3, s_glsubacct4, s_glsubacct5, s_glsubtype, s_custbranch,"
                + " s_custtype, s_custacct, s_custcode, s_mktid, s_teamid, s_subledger, s_sharetype, s_xchgmkt)"
                + " values ('JCDD', ?, ?, ?, ?, ?, '+', '00', ' ', ' ', ' ', ' ', ' ', 0, 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X')";
        TestDB.exec(tglc, "DN_SENETRP", "D", "1500", "T", "JV");
        // the other side of the same lines, in the same journal type
        TestDB.exec(tglc, "CD_SENETRP", "C", "2500", "T", "JV");
        TestDB.exec(tglc, "CN_BUNETRP", "C", "1600", "X", "JC");

        new SBRP507().mainpost(new String[] {"-kndate", "20261201"});

        // the short sale (subtype 1) of 50 goes to the other side under each command, in the total and in its
        // detail line alike; CD_SENETRP takes the CN line too
        assertEquals(Arrays.asList("1500|D|250", "1600|C|200", "2500|C|450"), TestDB.column(
                "select s_glaccount || '|' || s_debit_credit || '|' || s_amt from mgl order by s_glaccount"));
        // On 1500, DN_SENETRP's D300 and C50 net to D250; on 2500, CD_SENETRP's C300 + C200 - D50
        // gives C450.
        assertEquals(Arrays.asList("CD_SENETRP|C|200|C1", "CD_SENETRP|C|300|D1", "CD_SENETRP|D|50|D1", "CN_BUNETRP|C|200|C1", "DN_SENETRP|C|50|D1",
                "DN_SENETRP|D|300|D1"), TestDB.column(
                "select s_command || '|' || s_debit_credit || '|' || s_amt || '|' || s_refno from mgld order by 1"));
    }
}
