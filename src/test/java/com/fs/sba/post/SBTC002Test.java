/*
 * Checks that SBTC002 loads the daily securities file from IMPORT_PATH into the close-price,
 * share, notice and sector tables. seed writes a file holding a date line and one fixed-width
 * record. Two share codes with id 1 both take that record, while a third code missing from the
 * file has only an earlier close price. The -priceflag option chooses which price of the record
 * becomes the close.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC002Test {
    private static final Path DIR = Paths.get((String) GlobalVariable.getVariable("IMPORT_PATH"));

    private static void seed() throws Exception {
        TestDB.clear("tst", "tmst", "tmst2", "tsp", "tnt", "tsts", "jxn", "jxsd");
        TestDB.exec("delete from tcc2 where s_colname = 'KEEPTHDVAL'");
        // The first and third codes share id 1, so the file's one record feeds both; the second
        // code, id 2, has no record.
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_board, s_closeprice) values ('PTT', 1, 'L', 11),"
                + " ('KBANK', 2, 'L', 11), ('PTT-U', 1, 'U', 0)");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt, s_sectorcode) values (1, '1', '005'), (2, '1', '007')");
        TestDB.exec("insert into tmst2 (s_shareid, s_boardlot, s_stc) values (1, 100, '1'), (2, 100, '1')");
        TestDB.exec("insert into tsts (s_sectorcode, s_sectorvol) values ('005', 0)");
        // The second code's only price, 150000, sits on a close date before the posting date and
        // is the value carried forward.
        TestDB.exec("insert into tsp (s_sharecode, s_closedate, s_closeprice) values ('KBANK', '2026-11-30', 150000)");
        TestDB.exec("insert into tnt (s_noticetype, s_sharecode, s_effdate) values ('SP', 'PTT', '2026-11-20')");
        // the file date, then PTT, blank-padded to the full width: last 12.50, close 12.70, 1000 units worth 12650,
        // designated, not suspended
        String ptt = TestDB.fixed(0, "00000001", 24, "PTT PUBLIC CO", 51, "05", 53, "00012.50", 65, "0", 75, "01122026",
                91, "00012.70", 115, "00012.90", 123, "00012.40", 131, "00012.60", 147, "000000000001000",
                162, "000000000012650", 186, " ", 195, "D", 205, "00012.30", 213, "00012.60", 221, "00012.80", 229, "Y",
                230, "PTT", 249, " ");
        Files.createDirectories(DIR);
        // The first line is the file date, matching -kndate in both tests.
        Files.write(DIR.resolve("ba_sec.txt"), Arrays.asList("01122026", ptt));
    }

    @Test
    void importsTheFilesClosePricesAndCarriesTheOthersForward() throws Exception {
        seed();

        int result = new SBTC002().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(1, result);
        // Sorted bytewise with collate "C", the extra row keyed 000SET comes first, with sector
        // 000, close 0 and the record's 1000 units and 12650. The second code is carried forward
        // at 150000 with no trade. Both id 1 codes take 12.50 as 12500.0, 12650 as 12650000 and
        // sector 005 from tmst.
        assertEquals(Arrays.asList("000SET:0:1000:12650000:000", "KBANK:150000:0:0", "PTT:12500.0:1000:12650000:005",
                "PTT-U:12500.0:1000:12650000:005"), TestDB.column("select concat_ws(':', s_sharecode, s_closeprice,"
                + " s_today_unit, s_todayamt, s_sectorial_number) from tsp where s_closedate = '2026-12-01' order by s_sharecode collate \"C\""));
        // The average 12650.00 is 12650 over 1000 units, or 12.65, scaled by 1000 like the prices;
        // the last close 12.30 becomes 12300.00.
        assertEquals(Arrays.asList("12650.00:12300.00:1"), TestDB.column("select concat_ws(':', s_avgprice,"
                + " s_lastcloseprice, s_designed) from tsp where s_sharecode = 'PTT'"));
        // In the share table the first code takes open 12.60, high 12.90 and low 12.40 from the
        // record, all scaled by 1000. The code on the other board gets only the close, and the
        // second code's close becomes 150000.
        assertEquals(Arrays.asList("KBANK:150000", "PTT:12500.0:12600.0:12900.0:12400.0:1000", "PTT-U:12500.0"),
                TestDB.column("select concat_ws(':', s_sharecode, s_closeprice, s_openprice, s_highprice, s_lowprice,"
                        + " s_totalunit) from tst order by s_sharecode collate \"C\""));
        // The record adds a DS notice from the posting date and closes the open SP notice on the
        // day before it.
        assertEquals(Arrays.asList("DS:2026-12-01", "SP:2026-11-20:2026-11-30"), TestDB.column("select concat_ws(':',"
                + " s_noticetype, s_effdate, s_enddate) from tnt where s_sharecode = 'PTT' order by s_noticetype"));
        // Sector 005, the sector of the record's share, grows from 0 by the record's 1000 units.
        assertEquals(Arrays.asList("1000"), TestDB.column("select s_sectorvol::text from tsts where s_sectorcode = '005'"));
    }

    @Test
    void priceFlag2TakesTheClosePriceOfAShareWithNoTmst2Row() throws Exception {
        seed();
        // With tmst2's row for id 1 gone and -priceflag 2, the close becomes 12.70, read from
        // offset 91 as 12700.0, instead of 12.50.
        TestDB.exec("delete from tmst2 where s_shareid = 1");

        new SBTC002().mainpost(new String[] {"-kndate", "20261201", "-priceflag", "2"});

        assertEquals(Arrays.asList("12700.0"), TestDB.column("select s_closeprice::text from tsp where s_sharecode = 'PTT'"));
    }
}
