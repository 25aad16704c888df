/*
 * Checks SBTC185's pin export, ocus_pin.dat. It writes the pins of accounts that are open and
 * flagged for portal trading. Four customers are seeded, each with one account, one pin and one
 * portal row. Only the portal flag, the close date and the pin expiry vary between them.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC185Test {
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /**
     * C1 and C2 trade on the portal (flags I and 1); C2's pin has expired; C3's account is
     * closed and C4 is not on the portal.
     */
    @Test
    void exportsThePinsOfOpenPortalAccounts() throws Exception {
        TestDB.clear("tcc2", "tacc", "tpa", "portal_tpa");
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '0')");
        String[][] customers = {{"C1", "I", null, "9999-12-31"}, {"C2", "1", null, "2026-06-30"}, {"C3", "I", "2026-11-01", "9999-12-31"},
            {"C4", "N", null, "9999-12-31"}};
        for (int i = 0; i < customers.length; i++) {
            // This gives 0000011 for the first customer, up to 0000041 for the fourth, and keeps 7
            // characters only while i + 1 is a single digit.
            String account = "00000" + (i + 1) + "1";
            String[] c = customers[i];
            // The ::date cast lets the string or null in c[2] bind to the date column; C3's close
            // date marks its account as closed.
            TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_closedate) values (?, '1', ?, ?::date)", account, c[0], c[2]);
            TestDB.exec("insert into tpa (s_account, s_custacct, s_custcode, s_pinpassword, s_expiredate) values (?, '1', ?, ?, ?::date)",
                    account, c[0], "PIN" + (i + 1), c[3]);
            TestDB.exec("insert into portal_tpa values (?, '1', ?, '2026-01-01', '2099-12-31', ?)", account, c[0], c[1]);
        }

        new SBTC185().mainpost(new String[] {"-kndate", "20261201"});

        List<String> lines = Files.readAllLines(Path.of(DIR + "ocus_pin.dat"));
        // The line order is not fixed, so the lines are sorted before the compare.
        lines.sort(null);
        // C2's pin has expired but is still exported, and its expiry field does not carry the
        // stored date.
        assertEquals(Arrays.asList("0000011   C1        PIN1            9999/12/31", "0000021   C2        PIN2            2000/01/01"), lines);
    }
}
