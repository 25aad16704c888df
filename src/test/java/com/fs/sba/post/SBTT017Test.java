package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTT017Test {
    private static final String[] ARGS = {"-kndate", "20261201", "-postdate", "20261201", "-fromaccount", "0000100",
            "-toaccount", "0000199", "-threads", "2"};

    private static String[] args(String... more) {
        String[] all = Arrays.copyOf(ARGS, ARGS.length + more.length);
        System.arraycopy(more, 0, all, ARGS.length, more.length);
        return all;
    }

    @Test
    void postsTheAccountsOnTwoThreadsAndCommitsWithCommitwork() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-01", "0000101", "0000102", "0000103");

        new SBTT017().mainpost(args("-commitwork", "1"));

        assertEquals(Arrays.asList("0000101:1000:100000:1000", "0000102:2000:200000:2000", "0000103:3000:300000:3000"),
                TestDB.column("select s_account || ':' || s_cashbalance || ':' || s_appcreditline || ':' || s_equity from tmg"
                        + " where s_postdate = '2026-12-01' order by s_account"));
    }

    @Test
    void rollsItsWorkBackWithoutCommitwork() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-01", "0000101", "0000102");
        TestDB.exec("insert into tmg (s_postdate, s_account, s_custacct, s_cashbalance) values ('2026-12-01', '0000101', '6', 9)");

        new SBTT017().mainpost(args());

        assertEquals(Collections.singletonList("0000101:9"), TestDB.column(
                "select s_account || ':' || s_cashbalance from tmg where s_postdate = '2026-12-01' order by s_account"));
    }
}
