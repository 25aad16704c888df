/*
 * Runs SBTT017S1 on accounts set up by TestDB.creditBalanceAccounts and reads back the tmg rows
 * for the post date as account:cash:equity strings.
 */
package com.fs.sba.sub;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTT017S1Test {

    @Test
    void postsItsAccountsInTheSharedTransactionOnOneThread() throws Exception {
        // No -threads option is passed, and both accounts in the range are expected to be posted.
        TestDB.creditBalanceAccounts("2026-12-01", "0000101", "0000102");

        new SBTT017S1().mainpost(new String[] {"-kndate", "20261201", "-postdate", "20261201", "-fromaccount", "0000100",
                "-toaccount", "0000199"});

        assertEquals(Arrays.asList("0000101:1000:1000", "0000102:2000:2000"), TestDB.column(
                "select s_account || ':' || s_cashbalance || ':' || s_equity from tmg where s_postdate = '2026-12-01' order by s_account"));
    }

    @Test
    void postsAgainFromTheFailureFileAnAccountWithoutACreditLine(@TempDir Path dir) throws Exception {
        TestDB.creditBalanceAccounts("2026-12-01", "0000101", "0000102");
        // the line that TACCS.toString writes for an account whose credit line is null
        Files.writeString(dir.resolve("SBTP017.fail"), "account=0000102, custcode=C0000102, custacct=6, xchgmkt=1, appcreditline=\n");

        // With -failfile, only the account named in the failure file is expected in tmg, even
        // though 0000101 also lies in the range and was set up.
        new SBTT017S1().mainpost(new String[] {"-kndate", "20261201", "-postdate", "20261201", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-failpath", dir.toString(), "-failfile", "SBTP017.fail"});

        assertEquals(Arrays.asList("0000102:2000:2000"), TestDB.column(
                "select s_account || ':' || s_cashbalance || ':' || s_equity from tmg where s_postdate = '2026-12-01' order by s_account"));
    }
}
