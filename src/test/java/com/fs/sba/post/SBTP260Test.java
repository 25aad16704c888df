/*
 * Seeds customers, shares, a sell-tax rate and four trades, runs SBTP260.mainpost for one date,
 * and checks which trades get an amount and a duty. Only one trade gets them: the sell of a
 * customer whose subtype is listed under FOREIGNSUBTYPE, in a share whose s_selltax is '1'. The
 * same amount must also appear on the matching htr row.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP260Test {

    @Test
    void taxesTheSellsOfForeignCustomersInTaxedSharesInTradesAndHistory() throws Exception {
        // Every table the test fills is cleared first, so rows left by other tests cannot add
        // trades or change the expected list.
        TestDB.clear("tcc2", "tcust", "tcustinfo", "tst", "tmst2", "tfst", "jtr", "htr");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('FOREIGNSUBTYPE', 'CUSTTYPE1', 'F1')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('20001', '1'), ('10001', '1')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_subtype) values ('20001', 'F1'), ('10001', 'T')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('PTT', 1), ('AOT', 2)");
        TestDB.exec("insert into tmst2 (s_shareid, s_selltax) values (1, '1'), (2, '0')");
        TestDB.exec("insert into tfst (s_effdate, s_taxrate) values ('2026-01-01', 0.1)");
        String trade = "insert into jtr (s_reftype, s_refdate, s_refno, s_account, s_custcode, s_sharecode, s_unit, s_price, s_commsub) "
                + "values (?, '2026-12-01', ?, ?, ?, ?, 100, 30, 50)";
        // Trade 00001 meets every condition; each later trade breaks one of them: 00002 is a BU,
        // 00003 is in AOT whose s_selltax is '0', and 00004 belongs to customer 10001 whose
        // subtype T is not listed.
        TestDB.exec(trade, "SE", "00001", "2000011", "20001", "PTT");
        TestDB.exec(trade, "BU", "00002", "2000011", "20001", "PTT");
        TestDB.exec(trade, "SE", "00003", "2000011", "20001", "AOT");
        TestDB.exec(trade, "SE", "00004", "1000011", "10001", "PTT");
        // This htr row has the same type, date and number as trade 00001, so the run is expected
        // to write that trade's amount onto it.
        TestDB.exec("insert into htr (s_reftype, s_refdate, s_refno) values ('SE', '2026-12-01', '00001')");

        // The test expects mainpost to return 2 for this run.
        assertEquals(2, new SBTP260().mainpost(new String[] {"-kndate", "20261201"}));

        // 0.1% of 3000 is 3; the amount is 3000 less commission 50 and the tax
        assertEquals(Arrays.asList("00001:2947.00:3.00", "00002::", "00003::", "00004::"), TestDB.column(
                "select s_refno || ':' || coalesce(to_char(s_amt, 'FM9990.00'), '') || ':' || coalesce(to_char(s_dutycust, 'FM90.00'), '') "
                        + "from jtr order by s_refno"));
        assertEquals(Arrays.asList("2947.00"), TestDB.column("select to_char(s_amt, 'FM9990.00') from htr"));
    }
}
