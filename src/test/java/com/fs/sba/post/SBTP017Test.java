package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP017Test {

    @Test
    void replacesTheMarginRowsOfTheDateForTheAccountsOfTheRange() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-01", "0000101", "0000102", "0000103", "0000201");
        TestDB.exec("insert into tmg (s_postdate, s_account, s_custacct, s_cashbalance) values ('2026-12-01', '0000101', '6', 9)");

        new SBTP017().mainpost(new String[] {"-kndate", "20261201", "-postdate", "20261201", "-fromaccount", "0000100",
                "-toaccount", "0000199"});

        // the cash of hmcbl is the equity; 0000201 is out of the range
        assertEquals(Arrays.asList("0000101:1000:100000:1000", "0000102:2000:200000:2000", "0000103:3000:300000:3000"),
                TestDB.column("select s_account || ':' || s_cashbalance || ':' || s_appcreditline || ':' || s_equity from tmg"
                        + " where s_postdate = '2026-12-01' order by s_account"));
    }
}
