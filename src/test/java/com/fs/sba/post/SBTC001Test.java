/*
 * Checks that SBTC001 loads the front office's fixed-width order file and deal file from
 * IMPORT_PATH into the order, deal and linked tables, replacing what was there, and that a bad
 * record aborts the run with the old orders kept. seed gives one customer account, one share with
 * a board lot of 100, a prior order 99 and a deal file with one deal on order 7. Each test writes
 * its own order file through order and runs mainpost for the posting date.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SBTC001Test {
    private static final Path DIR = Paths.get((String) GlobalVariable.getVariable("IMPORT_PATH"));

    /**
     * An order record of the front office's file, blank-padded to its full width: order 7, buy 100 PTT at
     * 12.50, all matched, no cancel ID; then the fields given.
     */
    private static String order(String orderdate, Object... fields) {
        // The defaults are offset and value pairs for TestDB.fixed, and the extra fields go after
        // them. Tests that pass offset 0 or 16 again expect the later value to win, so an override
        // replaces a field rather than adding one. orderdate is day, month and year digits placed
        // at offset 21.
        List<Object> all = new ArrayList<>(Arrays.asList(0, "00000007", 16, "B", 18, "013", 21, orderdate, 29,
                "00000005", 37, "0000000001", 47, "C", 49, "00000100", 65, "0000000012.50", 84, "O  ", 87, "093000",
                117, "T001", 129, "A001", 141, "00000100", 149, "0", 154, "N", 191, "M0000000000000000007", 211, "3",
                212, "0000000001", 234, "PTT", 264, " "));
        all.addAll(Arrays.asList(fields));
        return TestDB.fixed(all.toArray());
    }

    @BeforeEach
    void seed() throws Exception {
        TestDB.customer("1", "C001", "0000000001", "01", "M01", "1", "", "S1", "T01");
        TestDB.exec("update taccstatus set s_acctstatus = 'N'");
        TestDB.exec("delete from tcc2 where s_colname = 'KEEPTHDVAL'");
        TestDB.clear("tst", "tmst", "tmst2", "jbo", "jbol", "jboa", "jbos", "jewo", "hboc", "jbd", "jbdl", "jbda");
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('PTT', 1)");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt) values (1, '1')");
        TestDB.exec("insert into tmst2 (s_shareid, s_boardlot) values (1, 100)");
        // Order 99 stands for orders already in the table: a good import must drop it and a failed
        // one must leave it.
        TestDB.exec("insert into jbo (s_xchgmkt, s_suborderno) values ('1', 99)");
        Files.createDirectories(DIR);
        // The deal file holds deal 11, 100 units at 12.50 against order 7 with contra broker 014,
        // so a run that imports order 7 also gets this deal.
        Files.write(DIR.resolve("odeal.txt"), Collections.singletonList(TestDB.fixed(0, "00000011", 16, "B", 17, "013",
                20, "014", 23, "00000007", 31, "00000005", 39, "00000100", 47, "0000000012.50", 60, "01122026", 68, "093500",
                91, "1", 95, "M0000000000000000007", 115, "C0000000000000000011", 135, "3", 136, "0000000001")));
    }

    @Test
    void replacesTheMarketsOrdersAndDealsWithTheFilesOnes() throws Exception {
        // order 8, a put-through due in 2 days, was cancelled by C001 at 10:15
        Files.write(DIR.resolve("oorder.txt"), Arrays.asList(order("01122026"), order("01122026", 0, "00000008", 111,
                "101500", 125, "C001", 149, "1", 191, "M0000000000000000008", 211, "2")));

        new SBTC001().mainpost(new String[] {"-kndate", "20261201", "-c", "1"});

        List<Object> jbo = TestDB.column("select concat_ws(':', s_suborderno, s_account, s_custacct, s_custcode, s_side,"
                + " s_sharecode, s_price, s_openunit, s_confirmunit, s_orderdate, s_ordertime, s_life, s_trxbranch,"
                + " s_trxmktid, s_trxteamid, s_dueday) from jbo order by s_suborderno");
        // Both orders take 01, M01 and T01 from the seeded customer, and the file's 12.50 is
        // stored as 12500.00. The due day comes from offset 211: 3 for order 7 and 2 for order 8.
        assertEquals(Arrays.asList("7:0000000001:1:C001:B:PTT:12500.00:100:100:2026-12-01:09:30:00:D:01:M01:T01:3",
                "8:0000000001:1:C001:B:PTT:12500.00:100:100:2026-12-01:09:30:00:D:01:M01:T01:2"), jbo);
        assertEquals(Arrays.asList("7:0:M0000000000000000007:3", "8:0:M0000000000000000008:2"), TestDB.column("select"
                + " concat_ws(':', s_suborderno, s_oddlot, s_mktorderno, s_dueday) from jboa order by s_suborderno"));
        // Only order 8 carries a cancel ID, so it alone gets a cancel row, with its 101500 read as
        // 10:15:00.
        assertEquals(Arrays.asList("8:C001:10:15:00"),
                TestDB.column("select concat_ws(':', s_orderno, s_cancelid, s_canceltime) from hboc"));
        // The deal's 12.50 is scaled by 1000 in the same way; it links to order 7, takes 01 and
        // M01 as that order did, and gets confirm status 0 and flag C.
        assertEquals(Arrays.asList("11:7:100:12500.00:2026-12-01:014:01:M01:0:C"), TestDB.column("select concat_ws(':',"
                + " s_confirmno, s_suborderno, s_unit, s_price, s_postconfirmdate, s_contrabrokerno, s_trxbranch,"
                + " s_trxmktid, s_confirmstatus, s_pcflag) from jbd"));
        assertEquals(Arrays.asList("11:7:2026-12-01:C0000000000000000011:3"), TestDB.column("select concat_ws(':',"
                + " s_confirmno, s_suborderno, s_orderdate, s_mktconfirmno, s_dueday) from jbda"));
    }

    @Test
    void aMatchedShortSaleWritesTheLenderAccountAfterTheStock() throws Exception {
        // order 7 sold short (flag S), all matched, lent by account 0000000002
        Files.write(DIR.resolve("oorder.txt"), Collections.singletonList(order("01122026", 153, "S", 254, "0000000002")));

        new SBTC001().mainpost(new String[] {"-kndate", "20261201", "-c", "1"});

        // s_laccount comes from offset 254, and s_baccount is the order's own account.
        assertEquals(Arrays.asList("7:0000000002:0000000001:PTT:100"), TestDB.column("select concat_ws(':', s_suborderno,"
                + " s_laccount, s_baccount, s_sharecode, s_confirmunit) from jbos"));
    }

    @Test
    void anOrderOfAnotherDateAbortsTheRunAndKeepsTheOldOrders() throws Exception {
        Files.write(DIR.resolve("oorder.txt"), Collections.singletonList(order("30112026")));

        assertThrows(Exception.class, () -> new SBTC001().mainpost(new String[] {"-kndate", "20261201", "-c", "1"}));

        // Order 99 stays and no deal is written, so a wrong order date stops the whole load, deals
        // included.
        assertEquals(Arrays.asList(99), TestDB.column("select s_suborderno from jbo"));
        assertEquals(0, TestDB.column("select 1 from jbd").size());
    }

    @Test
    void aFailedOrderBeforeAGoodOneAbortsTheRun() throws Exception {
        // order 8 has side X, which no order may have; order 7 after it is good
        Files.write(DIR.resolve("oorder.txt"), Arrays.asList(order("01122026", 0, "00000008", 16, "X",
                191, "M0000000000000000008"), order("01122026")));

        assertThrows(Exception.class, () -> new SBTC001().mainpost(new String[] {"-kndate", "20261201", "-c", "1"}));

        // Side X fails on the first record; order 99 survives, so good order 7, read after it, is
        // not kept either.
        assertEquals(Arrays.asList(99), TestDB.column("select s_suborderno from jbo"));
    }

    @Test
    void anExerciseOrderOfAShareWithNoExercisePriceAbortsTheRun() throws Exception {
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('KBANK', 2)");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt) values (2, '1')");
        TestDB.exec("insert into tmst2 (s_shareid, s_boardlot) values (2, 100)");
        TestDB.exec("delete from tdwe");
        // Only the first share gets an exercise price, with a start date before the posting date.
        TestDB.exec("insert into tdwe (s_sharecode, s_price, s_startexercisedate) values ('PTT', 5, '2026-11-01')");
        // two exercise orders (short flag E, status 0): PTT at its exercise price, then KBANK with none
        Files.write(DIR.resolve("oorder.txt"), Arrays.asList(order("01122026", 84, "0  ", 153, "E"), order("01122026",
                0, "00000008", 84, "0  ", 153, "E", 191, "M0000000000000000008", 234, "KBANK")));

        assertThrows(Exception.class, () -> new SBTC001().mainpost(new String[] {"-kndate", "20261201", "-c", "1"}));

        // The exercise table stays empty, so the valid first exercise order is not kept once the
        // second fails.
        assertEquals(0, TestDB.column("select 1 from jewo").size());
    }
}
