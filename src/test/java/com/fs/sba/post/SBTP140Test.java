package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP140Test {

    @Test
    void addsTheVatOfThePriceGapToTheAmountAndCopiesTheTradesToHistory() throws Exception {
        TestDB.clear("tcc2", "tvr", "jtr", "jtrc", "htr", "htrc");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('TTF', 'GENCUSTVATOFGAP', '1'), "
                + "('CENTER', 'KEEPCONFIRM', '1')");
        TestDB.exec("insert into tvr (s_effdate, s_vatrate) values ('2026-01-01', 7)");
        String trade = "insert into jtr (s_xchgmkt, s_refdate, s_reftype, s_refno, s_unit, s_price, s_realprice, s_multiplier, "
                + "s_commsub, s_vatsub, s_commbroker, s_vatbroker, s_refgrpflag) values ('1', '2026-12-01', ?, ?, ?, ?, ?, 1, 0, 0, 0, 0, '0')";
        TestDB.exec(trade, "BU", "00001", 60, 30, 29);
        TestDB.exec(trade, "SE", "00002", 50, 31, 32);
        TestDB.exec("insert into jtrc (s_xchgmkt, s_refdate, s_refno) values ('1', '2026-12-01', '00001'), ('1', '2026-12-01', '00002')");
        TestDB.exec("insert into htr (s_xchgmkt, s_refdate, s_refno) values ('1', '2026-12-01', '00009')");

        new SBTP140().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-xchgmkt", "1", "-move2htr", "1"});

        // a buy adds 7% of the gap (60 x 1), a sell takes off 7% of its gap (50 x 1)
        assertEquals(Arrays.asList("1804.20", "1546.50"), TestDB.column("select to_char(s_amt, 'FM99990.00') from jtr order by s_refno"));
        assertEquals(Arrays.asList("00001:1804.20", "00002:1546.50"),
                TestDB.column("select s_refno || ':' || to_char(s_amt, 'FM99990.00') from htr order by s_refno"));
        assertEquals(Arrays.asList(2L), TestDB.column("select count(*) from htrc"));
    }
}
