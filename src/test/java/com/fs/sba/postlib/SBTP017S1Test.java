package com.fs.sba.postlib;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP017S1Test {

    @Test
    void postsOneAccountAloneAndLeavesTheRowsOfTheOthers() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-01", "0000101", "0000102");
        TestDB.exec("insert into tmg (s_postdate, s_account, s_custacct, s_cashbalance) values ('2026-12-01', '0000101', '6', 9)");

        new SBTP017S1().mainpost(new String[] {"-kndate", "20261201", "-postdate", "20261201", "-fromaccount", "0000102",
                "-toaccount", "0000102"});

        assertEquals(Arrays.asList("0000101:9", "0000102:2000"), TestDB.column(
                "select s_account || ':' || s_cashbalance from tmg where s_postdate = '2026-12-01' order by s_account"));
    }
}
