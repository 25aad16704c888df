/*
 * Checks SBXP300.mainpost for an XM event on ABC in two runs over the same data. C1 takes the XM
 * in its own name, and C2 has no tcax row. The day-before run counts holdings only, so C2, which
 * holds nothing in mcsm, gets no mxm row. The x-date run with -calxmflag adds the trades due by
 * the close date, which is 2026-12-02 plus due day 2.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBXP300Test {
    @Test
    void holdingsBeforeXdateThenTradesDueByTheCloseDate() throws Exception {
        // mxm is cleared because the first assertion expects it to hold only this test's rows.
        TestDB.clear("txd", "txm", "txo", "txr", "txs", "txe", "txz", "tst", "tmst", "mcsm", "mxm", "htr", "tcust", "tacc", "taccstatus", "tcax", "tcc2");
        TestDB.exec("insert into txm (s_sharecode, s_xdate, s_closedate, s_xmonxr) values ('ABC', '2026-12-02', '2026-12-04', '0')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('ABC', 1, 'S', 'M')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt, s_sdcflag) values (1, 10, '1', '1')");
        for (int i = 1; i <= 2; i++) {
            String account = "010000" + i;
            TestDB.exec("insert into tcust (s_custcode, s_custtype) values (?, '1')", "C" + i);
            TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values (?, '01', ?)", account, "C" + i);
            TestDB.exec("insert into taccstatus (s_account, s_xchgmkt, s_branch) values (?, '1', '01')", account);
        }
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit)"
                + " values ('01', 'C1', '0100001', 'ABC', '01', 1000, 0)");
        // Only C1 has a tcax row for XM, with s_xname '1'.
        TestDB.exec("insert into tcax (s_custacct, s_custcode, s_xchgmkt, s_board, s_xtype, s_xname) values ('01', 'C1', '1', 'M', 'XM', '1')");
        // On the X date C1 buys 200 and sells 50, C2 buys 300 (no tcax row: company side); all due on 2026-12-04
        TestDB.exec("insert into htr (s_xchgmkt, s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_reftype, s_dueday, s_unit,"
                + " s_refdate) values ('1', '01', 'C1', '0100001', 'ABC', '01', 'BU', 2, 200, '2026-12-02'),"
                + " ('1', '01', 'C1', '0100001', 'ABC', '01', 'SE', 2, 50, '2026-12-02'),"
                + " ('1', '01', 'C2', '0100002', 'ABC', '01', 'BU', 2, 300, '2026-12-02')");

        // Trades dated the x-date are not counted yet, so C1 shows only its 1000 held units.
        new SBXP300().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-bfxdateflag", "1"});
        assertEquals(Arrays.asList("0100001|00|1000|0", "0100001|01|1000|0"), TestDB.column(
                "select concat_ws('|', s_account, s_purpose, s_custunitconfirm, s_compunitconfirm) from mxm order by 1"));

        // C1 becomes 1000 + 200 - 50 = 1150 on its own side, and C2's buy of 300 lands on the
        // company side.
        new SBXP300().mainpost(new String[] {"-kndate", "20261202", "-postflag", "1", "-calxmflag", "1"});
        assertEquals(Arrays.asList("0100001|00|1150|0", "0100001|01|1150|0", "0100002|00|0|300", "0100002|01|0|300"), TestDB.column(
                "select concat_ws('|', s_account, s_purpose, s_custunitconfirm, s_compunitconfirm) from mxm order by 1"));
    }
}
