package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP019Test {

    @Test
    void paysADueCashNoteFromTheCashBalanceWithAReceipt() throws Exception {
        TestDB.clear("tcc2", "tholiday", "tacc", "taccstatus", "mcq", "mcsd", "jcdm", "jcdd", "jcbl", "mcbl", "hmcbl", "tcbr", "tcbs",
                "jrpm", "jrpd", "jrcq", "jcq");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'ALLCASH', '1')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('1000011', '1', '10001')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt) values ('1000011', '1', '10001', '1')");
        TestDB.exec("insert into mcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_imgbalance, s_advbalance, s_cashbalance, "
                + "s_availbalance, s_margbalance, s_availmargbalance) values ('1', '10001', '1000011', '1', 0, 0, 2000, 2000, 0, 0)");
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custtype, s_custacct, s_custcode, s_account, s_xchgmkt, "
                + "s_transtype1, s_transtype2, s_paytype, s_duedate, s_amt, s_remainamt, s_dueremainamt, s_chqpassremainamt) values "
                + "('DN', '2026-11-26', '00001', '1', '1', '10001', '1000011', '1', '9', '1', '60', '2026-12-01', 1470, 1470, 1470, 1470)");
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_subtype, s_transtype1, s_transtype2, s_custtype, "
                + "s_custacct, s_custcode, s_account, s_reftype, s_refdate, s_refno, s_seqno, s_duedate, s_amt, s_remainamt, s_xchgmkt) "
                + "values ('DN', '2026-11-26', '00001', 1, '1', '9', '1', '1', '1', '10001', '1000011', 'BU', '2026-11-26', '00010', 1, "
                + "'2026-12-01', 1470, 1470, '1')");
        TestDB.exec("insert into tcbr (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_reverseflag, s_cashrule, s_margrule, "
                + "s_availrule, s_availmargrule) values ('BU', '9', '1', '1', '0', 'F-1', 'L-1', 'F-1', 'L-1')");
        TestDB.exec("insert into tcbs (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_genday) values ('BU', '9', '1', '1', 2)");

        new SBTP019().mainpost(new String[] {"-kndate", "20261201", "-postintonly", "0"});

        assertEquals(Arrays.asList("BU00010:1470:2026-12-03"),
                TestDB.column("select s_cbreftype || s_cbrefno || ':' || s_amt || ':' || s_gendate from jcbl"));
        assertEquals(Arrays.asList("530"), TestDB.column("select s_cashbalance::text from mcbl"));
        assertEquals(Arrays.asList("0:2026-12-01"), TestDB.column("select s_remainamt || ':' || s_postdate from jcdm"));
        assertEquals(Arrays.asList("RV:1470"), TestDB.column("select s_rpreftype || ':' || s_payamt from jrpm"));
        assertEquals(Arrays.asList(1L), TestDB.column("select count(*) from jcq where s_editdate is not null"));
        assertEquals(Arrays.asList("1000011:530"), TestDB.column("select s_account || ':' || s_cashbalance from hmcbl"));
    }
}
