/*
 * Checks AccountLibrary against rows seeded in the posting database: A1's data now and as of an
 * earlier date, an unknown account, and whether A1 counts as closed on two days.
 */
package com.fs.dev.smart.lib;

import com.fs.bean.util.GlobalConfig;
import com.fs.dev.smart.db.AccountContent;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccountLibraryTest {
    @Test
    void accountDataAsItStoodOnADate() throws Exception {
        TestDB.clear("tacc", "taccstatus", "tcust", "jcvb");
        // The close date falls between the two days checked at the end, so isAccountClosed is
        // expected to turn true on the close date itself.
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_closedate) values ('A1', '1', 'C1', ?)",
                Date.valueOf("2026-11-30"));
        TestDB.exec("insert into taccstatus (s_account, s_xchgmkt, s_branch, s_mktid) values ('A1', '1', '01', 'M1')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('C1', 'I')");
        // the branch changed from 00 to 01 on 12-10; an unposted change counts for nothing
        TestDB.exec("insert into jcvb (s_custcode, s_xchgmkt, s_effdate, s_postdate, s_oldbranch, s_oldmktid) "
                + "values ('C1', '1', ?, ?, '00', 'M0')", Date.valueOf("2026-12-10"), Date.valueOf("2026-12-10"));
        TestDB.exec("insert into jcvb (s_custcode, s_xchgmkt, s_effdate, s_oldbranch) values ('C1', '1', ?, '09')",
                Date.valueOf("2026-12-05"));
        AccountLibrary alib = new AccountLibrary();
        try (Connection conn = GlobalConfig.getConnection("SBAV")) {
            AccountContent now = alib.getAccountData(conn, "A1", "1");
            assertEquals("01", now.getBranch());
            assertEquals("I", now.getCusttype());
            // Asked for a date before the posted change took effect, with the last argument true,
            // the lookup is expected to give the old branch and marketing id held on that change
            // row rather than the current 01.
            AccountContent then = alib.getAccountData(conn, "A1", "1", Date.valueOf("2026-12-01"), true);
            assertEquals("00", then.getBranch());
            assertEquals("M0", then.getMktid());
            // An unknown account still gives an object, since getAccount is called on it; only its
            // account is null.
            assertNull(alib.getAccountData(conn, "NONE", "1").getAccount());

            assertFalse(alib.isAccountClosed(conn, "A1", Date.valueOf("2026-11-29")));
            assertTrue(alib.isAccountClosed(conn, "A1", Date.valueOf("2026-11-30")));
        }
    }
}
