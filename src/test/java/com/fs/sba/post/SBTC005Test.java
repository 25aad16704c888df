/*
 * Checks the trader export of SBTC005, which writes otrader.dat and otrd_grp.dat. Each test
 * empties the user, trader and trader-group tables and deletes the KEEPTHDVAL setting, so the job
 * runs without it. It then seeds rows through TestDB and runs mainpost with a -kndate argument.
 * Finally it compares the whole text of each output file, read from DIR, with a string built from
 * fixed-width pieces; the records carry no separators.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC005Test {
    /**
     * Read once, when the class is initialised, so EXPORT_PATH must already be set; both tests
     * read the job's output files from this directory.
     */
    private static final Path DIR = Paths.get((String) GlobalVariable.getVariable("EXPORT_PATH"));
    /**
     * The nine placeholders bind user id, auth flag, trader group, order, short-sell and day
     * authority, percent approval, and the buy and sell order limits. Every other column is fixed,
     * which is why each expected record repeats the same TS01, 0013, 01, Y and 12YAYN123Y pieces.
     */
    private static final String KSTRD = "insert into kstrd (s_userid, s_flagauth, s_tradergrp, s_orderauth, s_shortsellap,"
            + " s_dayauth, s_pctapprov, s_buyordlimit, s_sellordlimit, s_tradertype, s_supervisorgrp, s_setid, s_frontbranch,"
            + " s_flagchange, s_keyorderzone, s_vieworderzone, s_canapproveall, s_typeapprove, s_canshort,"
            + " s_cancovershort, s_orderentrystyle, s_orderentryseq, s_vieworderseq, s_cancelconfirm)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, 'T', 'S01', '0013', '01', 'Y', '1', '2', 'Y', 'A', 'Y', 'N', '1', '2',"
            + " '3', 'Y')";

    @Test
    void writesTheTradersInForceAndTheTraderGroups() throws Exception {
        // Only the rows seeded below may reach the files; with KEEPTHDVAL deleted, the expected
        // amounts show the thousandths scaling.
        TestDB.clear("tus", "kstrd", "kstrdg");
        TestDB.exec("delete from tcc2 where s_colname = 'KEEPTHDVAL'");
        TestDB.exec("insert into tus (s_userid, s_userpassword, s_passwordexpiredate, s_effdate, s_eusername) values"
                + " ('T001', 'pw1', '2027-03-31', '2026-01-01', 'JOHN SMITH'), ('T002', 'pw2', '2003-05-01', '2026-01-01',"
                + " 'ANN LEE'), ('T003', 'pw3', '2027-01-01', '2026-12-05', 'LATE')");
        // T001: an order authority above the cap, short-sell 2000.00 and day 6000.00, each capped on its own
        TestDB.exec(KSTRD, "T001", "A", "12", new java.math.BigDecimal("20000000000000"), 2000000, 6000000, 75, 20000000,
                30000000);
        // The nulls for authorities and percent approval come out as zero fields and 000, the
        // empty group as 0000, and the limits 1000 and 2000 thousandths as 1.00 and 2.00.
        TestDB.exec(KSTRD, "T002", "S", "", null, null, null, null, 1000, 2000);
        // This row is seeded with every amount zero, but it never shows in the output because the
        // user is not yet in force.
        TestDB.exec(KSTRD, "T003", "A", "1", 0, 0, 0, 0, 0, 0);
        // Inserted as 0012 then 0001, yet otrd_grp.dat lists 0001 first, so the file does not
        // follow insert order.
        TestDB.exec("insert into kstrdg (s_supervisor, s_tradergrp) values ('S01', '0012'), ('S01', '0001')");

        new SBTC005().mainpost(new String[] {"-kndate", "20261201"});

        // T003 takes effect after the date; T002 is suspended and its password expired before 2004;
        // amounts are kept in thousandths (KEEPTHDVAL 0)
        String filler = " ".repeat(40);
        // 20000000000000 thousandths does not fit the 13-character field and becomes
        // 9999999999.99, while 2000000 and 6000000 fit as 2000.00 and 6000.00. The name is padded
        // to 50 characters and the password to 16. For the suspended T002, HE_WAS_SUSPENDED fills
        // the password field.
        assertEquals("T001JOHN SMITH" + filler + "pw1             TS01 0012" + "9999999999.99" + "0000002000.00"
                + "0000006000.00" + "0013" + "0000" + "075" + "01" + "Y" + "2027/03/31" + "12YAYN123Y" + "0000020000.00"
                + "0000030000.00"
                + "T002ANN LEE   " + filler + "HE_WAS_SUSPENDEDTS01 0000" + "0000000000.00" + "0000000000.00"
                + "0000000000.00" + "0013" + "0000" + "000" + "01" + "Y" + "2004/01/01" + "12YAYN123Y" + "0000000001.00"
                + "0000000002.00", Files.readString(DIR.resolve("otrader.dat")));
        assertEquals("0001S01 0012S01 ", Files.readString(DIR.resolve("otrd_grp.dat")));
    }

    @Test
    void theTradersPercentApprovalIsWrittenWithoutADayAuthority() throws Exception {
        TestDB.clear("tus", "kstrd", "kstrdg");
        TestDB.exec("delete from tcc2 where s_colname = 'KEEPTHDVAL'");
        TestDB.exec("insert into tus (s_userid, s_userpassword, s_passwordexpiredate, s_effdate, s_eusername) values"
                + " ('T001', 'pw1', '2027-03-31', '2026-01-01', 'JOHN SMITH')");
        // The day authority is null here. The record shows the order and short-sell authorities as
        // 2000.00 each and a zero day field, while percent approval 75 is still written as 075.
        TestDB.exec(KSTRD, "T001", "A", "12", 2000000, 2000000, null, 75, 20000000, 30000000);

        new SBTC005().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals("T001JOHN SMITH" + " ".repeat(40) + "pw1             TS01 0012" + "0000002000.00" + "0000002000.00"
                + "0000000000.00" + "0013" + "0000" + "075" + "01" + "Y" + "2027/03/31" + "12YAYN123Y" + "0000020000.00"
                + "0000030000.00", Files.readString(DIR.resolve("otrader.dat")));
    }
}
