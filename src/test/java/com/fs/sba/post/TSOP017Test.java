/*
 * Runs TSOP017 over an account range on two threads and checks the tmg rows it writes for the post
 * date.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TSOP017Test {

    @Test
    void postsEachOpenAccountOfTheRangeOnTwoThreads() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-01", "0000101", "0000102", "0000103", "0000104");
        // Closing 0000104 on the post date itself keeps it out of tmg. Each of the three open
        // accounts expects cash, credit line and equity of 1000, 100000 and 1000 times its last
        // digit.
        TestDB.exec("update tacc set s_closedate = '2026-12-01' where s_account = '0000104'");

        new TSOP017().mainpost(new String[] {"-kndate", "20261201", "-postdate", "20261201", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-threads", "2", "-commitwork", "1"});

        // 0000104 closed on the post date
        assertEquals(Arrays.asList("0000101:1000:100000:1000", "0000102:2000:200000:2000", "0000103:3000:300000:3000"),
                TestDB.column("select s_account || ':' || s_cashbalance || ':' || s_appcreditline || ':' || s_equity from tmg"
                        + " where s_postdate = '2026-12-01' order by s_account"));
    }
}
