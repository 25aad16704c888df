/*
 * Checks that SBTC004 writes ocus_pos.dat under EXPORT_PATH, one fixed-width line per open
 * position of market 1, by account, share and reported purpose. Six book rows cover a due buy
 * merged into purpose 02, a purpose reported under another code, one dropped purpose, a closed
 * position and a share of market 2.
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

class SBTC004Test {
    private static final Path DIR = Paths.get((String) GlobalVariable.getVariable("EXPORT_PATH"));

    @Test
    void writesTheOpenPositionsOfTheMarketByAccountShareAndPurpose() throws Exception {
        TestDB.customer("1", "C001", "0000000001", "01", "M01", "1", "", "S1", "T01");
        TestDB.clear("mcsm", "mcsd", "tst", "tmst", "tnvtf", "tcmst", "jxrd", "mxrd");
        TestDB.exec("delete from tcc2 where s_colname in ('SELLDUEONT', 'KEEPTHDVAL')");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('TRADE', 'SELLDUEONT', '1')");
        TestDB.exec("insert into tcmst (s_sharecode, s_type, s_effdate, s_enddate) values ('PTT', 'MC', '2026-01-01', '2026-12-31')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('PTT', 1), ('KBANK', 2), ('AOT', 3)");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt) values (1, '1'), (2, '1'), (3, '2')");
        TestDB.exec("insert into tnvtf (s_sharecode, s_localshare, s_trusteeid) values ('PTT', 'PTT', '01')");
        String mcsm = "insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit,"
                + " s_negativeunit, s_fifoamt, s_mavgamt) values ('1', 'C001', '0000000001', ?, ?, ?, ?, ?, 0)";
        // Amounts are in thousandths: this 35000000 is written as 35000.00.
        TestDB.exec(mcsm, "PTT", "02", 1000, 200, new java.math.BigDecimal("35000000.00"));
        TestDB.exec(mcsm, "PTT", "15", 300, 0, new java.math.BigDecimal("9000000.00"));
        TestDB.exec(mcsm, "PTT", "99", 50, 0, new java.math.BigDecimal("1000.00"));
        TestDB.exec(mcsm, "KBANK", "02", 100, 100, new java.math.BigDecimal("1000.00"));
        TestDB.exec(mcsm, "AOT", "02", 100, 0, new java.math.BigDecimal("1000.00"));
        // 100 PTT bought, due on 12-03: with SELLDUEONT they may be sold and count as purpose 02
        TestDB.exec(mcsm, "PTT", "42", 100, 0, new java.math.BigDecimal("3000000.00"));
        // The lot behind the purpose 42 book, with a due date after the posting date.
        TestDB.exec("insert into mcsd (s_custacct, s_custcode, s_account, s_sharecode, s_intype, s_indate, s_inpurpose, s_inunit,"
                + " s_inamt, s_duedate) values ('1', 'C001', '0000000001', 'PTT', 'BU', '2026-12-01', '42', 100, 3000000.00, '2026-12-03')");

        // On the first line, 1000 units of 02 plus the 100 of 42 give 1100, with the 200 negative
        // units not taken off. The amount is 35000000 plus 3000000, written 38000.00, and 38000.00
        // over 1100 is 34.545, written 34.55. The purpose 15 line is 300 units, 9000.00 and 30.00.
        new SBTC004().mainpost(new String[] {"-kndate", "20261201"});

        // purpose 15 is reported as 12 and 99 not at all; KBANK is closed; AOT is of market 2
        assertEquals(Arrays.asList(
                "0000000001PTT     0000001100" + "0000038000.00" + "0000000034.55" + "0201" + "PTT                 ",
                "0000000001PTT     0000000300" + "0000009000.00" + "0000000030.00" + "1201" + "PTT                 "),
                Files.readAllLines(DIR.resolve("ocus_pos.dat")));
    }
}
