/*
 * Runs SBTT017S9 on two threads over a range and checks tmg. It then shows a failed account being
 * written to a failure file and posted again from that file.
 */
package com.fs.sba.sub;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SBTT017S9Test {

    /**
     * Places extra options after the fixed base ones. copyOf pads the new slots with nulls and
     * arraycopy fills them, so args() with no arguments gives just the base.
     */
    private static String[] args(String... more) {
        String[] base = {"-kndate", "20261201", "-postdate", "20261201", "-fromaccount", "0000100", "-toaccount", "0000199",
                "-threads", "2"};
        String[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    private static Object rows() throws Exception {
        return TestDB.column("select s_account || ':' || s_cashbalance || ':' || s_equity from tmg where s_postdate = '2026-12-01'"
                + " order by s_account");
    }

    @Test
    void postsTheAccountsOfTheRangeOnTwoThreads() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-01", "0000101", "0000102", "0000103");

        new SBTT017S9().mainpost(args());

        assertEquals(Arrays.asList("0000101:1000:1000", "0000102:2000:2000", "0000103:3000:3000"), rows());
    }

    @Test
    void writesTheFailedAccountToTheFailureFileAndPostsItAgainFromThere(@TempDir Path dir) throws Exception {
        TestDB.creditBalanceAccounts("2026-12-01", "0000101", "0000102", "0000103");
        // A null credit line on 0000102 makes its post fail. The other two accounts are expected
        // to post normally, and the failure file is expected to begin with 0000102.
        TestDB.exec("update taccstatus set s_appcreditline = null where s_account = '0000102'");

        new SBTT017S9().mainpost(args("-failpath", dir.toString()));

        assertEquals(Arrays.asList("0000101:1000:1000", "0000103:3000:3000"), rows());
        String fail = Files.readString(dir.resolve("SBTP017.fail"));
        assertTrue(fail.startsWith("account=0000102,"), fail);

        // Once the credit line is restored, the rerun from the failure file adds 0000102. The
        // expected list holds exactly three rows, so 0000101 and 0000103 are not posted twice.
        TestDB.exec("update taccstatus set s_appcreditline = 200000 where s_account = '0000102'");
        new SBTT017S9().mainpost(args("-failpath", dir.toString(), "-failfile", "SBTP017.fail"));

        assertEquals(Arrays.asList("0000101:1000:1000", "0000102:2000:2000", "0000103:3000:3000"), rows());
    }
}
