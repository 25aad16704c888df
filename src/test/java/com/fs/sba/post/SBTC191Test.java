/*
 * Tests SBTC191's export of each open account's cash due and stock due into two fixed-width text
 * files under EXPORT_PATH. Each test empties the tables the export reads, seeds rows through
 * TestDB, runs mainpost for one post date and compares the file lines with strings built here. In
 * the cash file, a 10-character account field is followed by nine left-justified 13-character
 * amounts. KEEPTHDVAL in tcc2 decides whether amounts are divided by a thousand, and the expected
 * values show them cut, not rounded, to two decimals.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC191Test {
    /**
     * File names are appended to this as plain strings, so each path checked is exactly DIR
     * followed by the export's file name.
     */
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /**
     * Post date 2026-12-01 (T+1 to T+3: 2 to 4 December), amounts in thousands. Account 0000011
     * (C1, an SBL customer) is 5000 overdue, has a DN of 20000 and a CN of 5000 due on T+1, a DN
     * of 7000 on T+2, an SBL DN (pay type 64) of 9000 on T+3, bought 100 ABC due on T+1 and sold
     * 50 due on T+2; with BTC191OVERDUEVAL 1 the T+1 debit comes off the overdue. 0000021 has
     * nothing.
     */
    @Test
    void exportsTheCashAndStockDueOfOpenAccounts() throws Exception {
        // Clearing every table the export reads keeps rows left by other tests from adding lines
        // or amounts.
        TestDB.clear("tcc2", "tacc", "tmg", "jcdm", "mccbl", "htr", "mcsm", "tsbla");
        // KEEPTHDVAL 0 makes the expected amounts thousandths of the stored ones, so 5000 is
        // written as 5.00.
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '0'), ('TRADE', 'BTC191OVERDUEVAL', '1')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_opendate) values ('0000011', '1', 'C1', '2026-01-01'),"
                + " ('0000021', '1', 'C2', '2026-01-01')");
        // The tmg row is dated 2026-12-02, which is T+1, not the post date. Its A/P of 1234.56 is
        // divided by a thousand to 1.23456 and cut to 1.23.
        TestDB.exec("insert into tmg (s_postdate, s_xchgmkt, s_account, s_ar_overdue, s_ap_trade) values ('2026-12-02', '1', '0000011', 5000, 1234.56)");
        // The expected cash line traces as follows: 5 overdue less the T+1 DN of 20 gives -15.00,
        // and that DN less the T+1 CN of 5 gives 15.00. The T+2 DN gives 7.00, and the pay-type 64
        // DN on T+3 shows only in the last field, as 9.00.
        TestDB.exec("insert into jcdm (s_account, s_cdreftype, s_transtype1, s_transtype2, s_cdrefdate, s_duedate, s_remainamt, s_paytype)"
                + " values ('0000011', 'DN', '1', '1', '2026-11-30', '2026-12-02', 20000, '01'),"
                + " ('0000011', 'CN', '1', '1', '2026-11-30', '2026-12-02', 5000, '01'),"
                + " ('0000011', 'DN', '1', '1', '2026-12-01', '2026-12-03', 7000, '01'),"
                + " ('0000011', 'DN', '1', '1', '2026-12-01', '2026-12-04', 9000, '64')");
        // mccbl 12345 becomes 12.345 and is cut to 12.34; rounding half up would give 12.35.
        TestDB.exec("insert into mccbl values ('0000011', 12345)");
        // Units are not scaled: the buy of 100 and the sell of 50 appear in the stock record as
        // 100 and -50, with the sell carrying its sign.
        TestDB.exec("insert into htr (s_account, s_custacct, s_custcode, s_sharecode, s_reftype, s_refdate, s_dueday, s_unit) values"
                + " ('0000011', '1', 'C1', 'ABC', 'BU', '2026-11-30', 2, 100), ('0000011', '1', 'C1', 'ABC', 'SE', '2026-12-01', 2, 50)");
        // The cost of 550000 over 100 positive units is 5500 a unit, written as 5.50 once divided
        // by a thousand.
        TestDB.exec("insert into mcsm (s_account, s_custacct, s_custcode, s_sharecode, s_purpose, s_positiveunit, s_fifoamt)"
                + " values ('0000011', '1', 'C1', 'ABC', '42', 100, 550000)");
        TestDB.exec("insert into tsbla (s_account, s_custcode) values ('0000011', 'C1')");

        new SBTC191().mainpost(new String[] {"-kndate", "20261201"});

        // Nine left-justified 13-character fields follow the 10-character account. 0000021 has no
        // rows anywhere but still gets a line of zeros.
        String amounts = "%-13s".repeat(9);
        assertEquals(Arrays.asList("0000011   " + String.format(amounts, "-15.00", "15.00", "7.00", "0.00", "1.23", "12.34", "0.00", "0.00", "9.00"),
                "0000021   " + String.format(amounts, "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00")),
                Files.readAllLines(Path.of(DIR + "ocus_cash_due.dat")));
        String stock = "0000011   ABC            100         0         0       -50         0         0ABC                 0000000005.50";
        // The same stock record is expected twice for the single ABC position, first ending in N
        // and then in S.
        assertEquals(Arrays.asList(stock + "N", stock + "S"), Files.readAllLines(Path.of(DIR + "ocus_stock_due.dat")));

        // KEEPTHDVAL 1 writes the amounts as stored, an A/P of 30,000,000 too
        TestDB.exec("update tcc2 set s_colval = '1' where s_colname = 'KEEPTHDVAL'");
        // Written unscaled, 30000000 fills 11 of the 13 characters, so the fields still line up.
        TestDB.exec("update tmg set s_ap_trade = 30000000");
        new SBTC191().mainpost(new String[] {"-kndate", "20261201"});
        // With KEEPTHDVAL 1 the same rows come out unscaled: -15000.00, 15000.00, and the mccbl
        // 12345 as 12345.00.
        assertEquals("0000011   " + String.format(amounts, "-15000.00", "15000.00", "7000.00", "0.00", "30000000.00", "12345.00", "0.00",
                "0.00", "9000.00"), Files.readAllLines(Path.of(DIR + "ocus_cash_due.dat")).get(0));
    }

    /** An overdue of 5.555 less the T+1 debit of 20 is cut to -14.44, not rounded. */
    @Test
    void theOverdueLessTheTPlusOneDebitIsCutToTwoDecimals() throws Exception {
        // There is no shared setup, so each test clears and seeds all of its own rows.
        TestDB.clear("tcc2", "tacc", "tmg", "jcdm", "mccbl", "htr", "mcsm", "tsbla");
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '0'), ('TRADE', 'BTC191OVERDUEVAL', '1')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_opendate) values ('0000011', '1', 'C1', '2026-01-01')");
        TestDB.exec("insert into tmg (s_postdate, s_xchgmkt, s_account, s_ar_overdue, s_ap_trade) values ('2026-12-02', '1', '0000011', 5555, 0)");
        TestDB.exec("insert into jcdm (s_account, s_cdreftype, s_transtype1, s_transtype2, s_cdrefdate, s_duedate, s_remainamt, s_paytype)"
                + " values ('0000011', 'DN', '1', '1', '2026-11-30', '2026-12-02', 20000, '01')");

        new SBTC191().mainpost(new String[] {"-kndate", "20261201"});

        // 5.555 less 20 is -14.445. The 23 characters compared are the account field plus the
        // first amount field.
        assertEquals("0000011   -14.44       ", Files.readAllLines(Path.of(DIR + "ocus_cash_due.dat")).get(0).substring(0, 23));
    }
}
