/*
 * Checks that SBTC003 writes ocus_acc.dat under EXPORT_PATH, one fixed-width line for each open
 * account in the margin snapshot dated the day after the posting date. The expected lines are
 * built piece by piece, one concatenated piece per column. The first test covers rates, fees,
 * order limits and packages across three accounts. The second checks only the buying-credit field
 * of two type 5 accounts.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC003Test {
    private static final Path DIR = Paths.get((String) GlobalVariable.getVariable("EXPORT_PATH"));

    @Test
    void writesALineForEachOpenAccountOfTomorrowsMarginSnapshot() throws Exception {
        // Account 1 comes from the shared customer fixture; account 2 is added under the same
        // custacct but with status C, so it must be left out.
        TestDB.customer("1", "C001", "0000000001", "01", "M01", "1", "", "S1", "T01");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values ('0000000002', '1', 'C002', '1')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus) values"
                + " ('0000000002', '1', 'C002', '1', 'C')");
        TestDB.exec("update taccstatus set s_acctstatus = 'N', s_credittype = 'C' where s_account = '0000000001'");
        TestDB.exec("update tcust set s_frontcusttype = 'I'");
        TestDB.exec("update tcustinfo set s_dcterm = 'SDC0001'");
        // account 3 is a credit-balance account (custacct 6), whose rate comes from tml
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values"
                + " ('0000000003', '6', 'C003', '1')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus) values"
                + " ('0000000003', '6', 'C003', '1', 'N')");
        // Clearing tcc2 removes every setting, so only the MAFEE and KEEPTHDVAL rows below are in
        // force.
        TestDB.clear("tmg", "jcdm", "tacr", "tjcrl", "taccconfig", "tsm", "tcmr", "tml", "tmafee", "tcc2");
        TestDB.exec("insert into tml (s_custacct, s_xchgmkt, s_effdate, s_comp_callrate, s_comp_scallrate,"
                + " s_std_initialrate) values ('6', '1', '2026-01-01', 40, 130, 60)");
        // with MAFEE 1 the fee of the customer's type and subtype comes off the line; C003 has none
        TestDB.exec("insert into tcc2 values ('TRADE', 'MAFEE', '1'), ('REFERENCE', 'KEEPTHDVAL', '0')");
        TestDB.exec("update tcustinfo set s_subtype = 'S'");
        TestDB.exec("insert into tmafee (s_custtype, s_subtype, s_effdate, s_mafee) values"
                + " ('1', 'S', '2026-01-01', 100000)");
        // Each key splits into custacct, customer code and account; every account starts with a
        // line of 500000000, cash of 25000000 and collateral of 1000000, all in thousandths.
        for (String account : new String[] {"1-C001-0000000001", "1-C002-0000000002", "6-C003-0000000003"}) {
            String[] key = account.split("-");
            TestDB.exec("insert into tmg (s_postdate, s_xchgmkt, s_custacct, s_custcode, s_account, s_comp_lineavailable,"
                    + " s_cashbalance, s_debt, s_collateral1) values ('2026-12-02', '1', ?, ?, ?, 500000000, 25000000, 0,"
                    + " 1000000)", key[0], key[1], key[2]);
        }
        // Account 3's line drops to 1700000, which appears as 0000001700.00 with no fee taken off.
        TestDB.exec("update tmg set s_comp_lineavailable = 1700000 where s_account = '0000000003'");
        TestDB.exec("insert into tacr (s_account, s_servicetype, s_effdate, s_calcommmethod, s_packagetype) values"
                + " ('0000000001', 'X', '2026-11-01', 'M', 'P01')");
        TestDB.exec("insert into taccconfig (s_account, s_xchgmkt, s_category, s_configname, s_colval) values"
                + " ('0000000001', '1', 'TRADE', 'MAXORDERSIZE', '20000000')");

        // For account 1, a line of 500000000 less a fee of 100000 is 499900000, written
        // 0000499900.00. Cash 25000000 becomes 0000025000.00, collateral 1000000 becomes
        // 0000001000.00, and MAXORDERSIZE 20000000 becomes 00020000.00. Account 3 has no such
        // config and gets 99999999.99.
        new SBTC003().mainpost(new String[] {"-kndate", "20261201"});

        // account 2 is not open ('C'); amounts are kept in thousandths (KEEPTHDVAL 0); the package
        // is tacr's of service type X on the next bank day; buying credit is the line less the fee
        assertEquals(Arrays.asList("0000000001" + "1" + "9999999999.99" + "040" + "I" + "I" + "C" + "2" + "M01 "
                + "0000499900.00" + "0000000000.00" + "999" + "00020000.00" + "01" + "  " + "  " + "01" + "0"
                + "0000025000.00" + "0000000000.00" + "0000001000.00" + "000000    " + " " + "V" + "P01"
                + "SDC0001   ",
                "0000000003" + "6" + "9999999999.99" + "040" + "   " + "2" + "    " + "0000001700.00" + "0000000000.00"
                + "999" + "99999999.99" + "01" + "      " + "0" + "0000025000.00" + "0000000000.00" + "0000001000.00"
                + "000000    " + " " + "V" + "   " + "          "), Files.readAllLines(DIR.resolve("ocus_acc.dat")));
    }

    @Test
    void aType5AccountWithNoApprovedLineTakesItsOwnAvailableLine() throws Exception {
        // tacc and taccstatus are cleared too, so the two accounts below are the only ones.
        TestDB.clear("tacc", "taccstatus", "tmg", "jcdm", "tacr", "tjcrl", "taccconfig", "tsm", "tcmr", "tml", "tmafee", "tcc2");
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '0')");
        // account 4 has an approved line of 1000 less 200 due; account 5 has no approved line
        for (String[] a : new String[][] {{"0000000004", "C004", "1000000"}, {"0000000005", "C005", null}}) {
            TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values (?, '1', ?, '5')", a[0], a[1]);
            // The cast gives the bound value a numeric type, so account 5's null binds as well as
            // account 4's string.
            TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus, s_appcreditline)"
                    + " values (?, '1', ?, '1', 'N', ?::numeric)", a[0], a[1], a[2]);
            TestDB.exec("insert into tmg (s_postdate, s_xchgmkt, s_custacct, s_custcode, s_account, s_comp_lineavailable,"
                    + " s_cashbalance, s_debt, s_collateral1) values ('2026-12-02', '1', '1', ?, ?, 500000, 0, 0, 0)", a[1], a[0]);
            // Each account owes 200000, due after the posting date.
            TestDB.exec("insert into jcdm (s_account, s_cdreftype, s_duedate, s_custtype, s_amt) values (?, 'DN',"
                    + " '2026-12-10', '5', 200000)", a[0]);
        }

        new SBTC003().mainpost(new String[] {"-kndate", "20261201"});

        List<String> buyCredit = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("ocus_acc.dat"))) {
            // Characters 35 to 47 are the 13-character buying-credit field, which in the first
            // test holds 0000499900.00 for account 1.
            buyCredit.add(line.substring(0, 10) + ":" + line.substring(35, 48));
        }
        // Account 4 gets its approved 1000000 less the 200000 due, 800000 or 0000000800.00.
        // Account 5 has no approved line and falls back to its available 500000, shown as
        // 0000000500.00, with its due not taken off.
        assertEquals(Arrays.asList("0000000004:0000000800.00", "0000000005:0000000500.00"), buyCredit);
    }
}
