/*
 * Tests SBTC195's export of a date range of orders and their deals into orderhist.dat and
 * dealhist.dat under EXPORT_PATH. Each test clears the share tables and the hbo, hbd and hboc
 * history, then seeds orders, deals and a cancellation. It runs mainpost with -kndate and a
 * one-day -date1/-date2 range, reads each whole file as one string and compares it with records
 * assembled here field by field. The second test changes only the condition and the cancel time,
 * to show how those fields fill with blanks.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC195Test {
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /**
     * On 2026-12-01 order 1001 buys ABC (a share of the big board, stc 1) in two deals, 100 at
     * 5500 and 200 at 5600; order 1002, a short sale put through on XYZ with condition IO, was
     * cancelled by C001 and dealt 50 at 12000. Both files are fixed-width records with no line
     * breaks between them.
     */
    @Test
    void exportsTheDaysOrdersAndDeals() throws Exception {
        // Share rows go into tst, tmst2 and tmst so both share codes can be looked up by id; ABC
        // has stc 1 and XYZ has stc 0.
        TestDB.clear("tst", "tmst2", "tmst", "hbo", "hbd", "hboc");
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('ABC', 1), ('XYZ', 2)");
        TestDB.exec("insert into tmst2 (s_shareid, s_stc) values (1, '1'), (2, '0')");
        TestDB.exec("insert into tmst (s_shareid) values (1), (2)");
        // Order 1001 has 0 units open of 300 confirmed and no condition. Order 1002 is a short
        // sale with status C, 100 units open and condition IO.
        TestDB.exec("insert into hbo (s_suborderno, s_orderseqno, s_sharecode, s_side, s_brokerno, s_brokerorderno, s_account, s_custcode,"
                + " s_custacct, s_openunit, s_price, s_orderstatus, s_orderdate, s_ordertime, s_entrytrader, s_appruserid, s_condition,"
                + " s_confirmunit, s_shortsale, s_servicetype, s_chguserid, s_updflag, s_putthrough, s_trxbranch) values"
                + " (1001, 1, 'ABC', 'B', '003', 5001, '0000011', 'C1', '1', 0, 5500, 'M', '2026-12-01', '09:30:15', 'T001', 'A001', null,"
                + " 300, '0', 'X', '0000', '0', '0', '01'),"
                + " (1002, 1, 'XYZ', 'S', '003', 5002, '0000011', 'C1', '1', 100, 12000, 'C', '2026-12-01', '10:15:00', 'T001', 'A001', 'IO',"
                + " 50, '1', 'I', 'U001', '1', '1', '01')");
        // Two deals fill order 1001 and one, flagged as put through, fills order 1002. The deal
        // records are expected in confirmation number order: 11, 12, 13.
        TestDB.exec("insert into hbd (s_confirmno, s_suborderno, s_orderseqno, s_unit, s_price, s_postconfirmdate, s_confirmtime,"
                + " s_updflag, s_putthrough) values (11, 1001, 1, 100, 5500, '2026-12-01', '09:31:00', '0', '0'),"
                + " (12, 1001, 1, 200, 5600, '2026-12-01', '09:32:00', '0', '0'), (13, 1002, 1, 50, 12000, '2026-12-01', '10:16:00', '0', '1')");
        // This hboc row records the cancel of order 1002 by C001 at 10:20:30 on the post date. In
        // the record, C001 follows the entry trader and the time is written as 102030.
        TestDB.exec("insert into hboc values ('2026-12-01', 1002, 'C001', '10:20:30')");

        // date1 and date2 are both the post date, so the range covers a single day.
        new SBTC195().mainpost(new String[] {"-kndate", "20261201", "-date1", "20261201", "-date2", "20261201"});

        // Forty blanks follow the share code field in every order record.
        String symbols = " ".repeat(40);
        // the match values are 1670000 and 600000, in thousands
        String order1 = "    1001 1ABC                 " + symbols + "BM  3    50010000011   1       0       0            5M    "
                + "20261201093015T001    " + "      " + "       0A001      " + "  " + "     300             1670B   00D000000 01";
        // The stored condition IO is written as OI. The short sale and put-through flags show as S
        // and P, where order 1001 has blanks.
        String order2 = "    1002 1XYZ                 " + symbols + "SM  3    50020000011   1     100       0           12C    "
                + "20261201101500T001C001" + "102030" + "       0A001      " + "OI" + "      50              600S  S00IU00110P01";
        assertEquals(order1 + order2, Files.readString(Path.of(DIR + "orderhist.dat")));
        // Deal 12 at 5600 shows price 5, the same as deal 11 at 5500, so deal prices are cut too.
        // Only deal 13, which is put through, ends with P.
        assertEquals("    11 1ABC                 B  3    1001    5001     100            5202612010931000000011   1MD 0  "
                + "    12 1ABC                 B  3    1001    5001     200            5202612010932000000011   1MD 0  "
                + "    13 1XYZ                 S  3    1002    5002      50           12202612011016000000011   1MI 0P ",
                Files.readString(Path.of(DIR + "dealhist.dat")));
    }

    /** Order 1002 with the one-letter condition I, cancelled by C001 at no stored time. */
    @Test
    void aOneLetterConditionAndACancelWithoutTimeLeaveBlanks() throws Exception {
        // Only XYZ and order 1002 are seeded, so each file holds a single record.
        TestDB.clear("tst", "tmst2", "tmst", "hbo", "hbd", "hboc");
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('XYZ', 2)");
        TestDB.exec("insert into tmst2 (s_shareid, s_stc) values (2, '0')");
        TestDB.exec("insert into tmst (s_shareid) values (2)");
        TestDB.exec("insert into hbo (s_suborderno, s_orderseqno, s_sharecode, s_side, s_brokerno, s_brokerorderno, s_account, s_custcode,"
                + " s_custacct, s_openunit, s_price, s_orderstatus, s_orderdate, s_ordertime, s_entrytrader, s_appruserid, s_condition,"
                + " s_confirmunit, s_shortsale, s_servicetype, s_chguserid, s_updflag, s_putthrough, s_trxbranch) values"
                + " (1002, 1, 'XYZ', 'S', '003', 5002, '0000011', 'C1', '1', 100, 12000, 'C', '2026-12-01', '10:15:00', 'T001', 'A001', 'I',"
                + " 50, '1', 'I', 'U001', '1', '1', '01')");
        TestDB.exec("insert into hbd (s_confirmno, s_suborderno, s_orderseqno, s_unit, s_price, s_postconfirmdate, s_confirmtime,"
                + " s_updflag, s_putthrough) values (13, 1002, 1, 50, 12000, '2026-12-01', '10:16:00', '0', '1')");
        // A null cancel time still records C001 as the canceller but leaves six blanks where the
        // time would go.
        TestDB.exec("insert into hboc values ('2026-12-01', 1002, 'C001', null)");

        new SBTC195().mainpost(new String[] {"-kndate", "20261201", "-date1", "20261201", "-date2", "20261201"});

        assertEquals("    1002 1XYZ                 " + " ".repeat(40) + "SM  3    50020000011   1     100       0           12C    "
                + "20261201101500T001C001" + "      " + "       0A001      " + " I" + "      50              600S  S00IU00110P01",
                Files.readString(Path.of(DIR + "orderhist.dat")));
    }
}
