/*
 * Runs SBFP183 at run date 20261201 over five portal_tpa rows and checks which accounts it adds to
 * tpa, with what customer data, and what it logs in ltpa.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBFP183Test {
    @Test
    void addsITradeAccountsInForceAndNotYetInTpaWithTheCustomersPassword() throws Exception {
        TestDB.clear("portal_tpa", "tpa", "ltpa", "tct");
        String portal = "insert into portal_tpa values (?, ?, ?, ?, ?, ?)";
        Date from = Date.valueOf("2026-11-01");
        Date until = Date.valueOf("2027-01-01");
        // A1 and A2 are in force with flags Y and 1 and are added; A3 ends on the run date, A4 has
        // flag N and A5 is already in tpa, so none of these three is added.
        TestDB.exec(portal, "A1", "CA1", "C1", from, until, "Y");
        TestDB.exec(portal, "A2", "CA2", "C2", from, until, "1");
        TestDB.exec(portal, "A3", "CA3", "C3", from, Date.valueOf("2026-12-01"), "Y");
        TestDB.exec(portal, "A4", "CA4", "C4", from, until, "N");
        TestDB.exec(portal, "A5", "CA5", "C5", from, until, "Y");
        TestDB.exec("insert into tpa (s_account) values ('A5')");
        TestDB.exec("insert into tct values ('C1', 'pw1', ?)", Date.valueOf("2026-10-01"));

        new SBFP183().mainpost(new String[] {"-kndate", "20261201"});

        // Only A1 has a tct row, so only it takes a password and expiry; A5 keeps its lone account
        // column, and ltpa logs action A just for the two added.
        assertEquals(Arrays.asList("A1:CA1:C1:pw1:2026-10-01", "A2:CA2:C2::", "A5::::"), TestDB.column(
                "select concat_ws(':', s_account, coalesce(s_custacct, ''), coalesce(s_custcode, ''),"
                        + " coalesce(s_pinpassword, ''), coalesce(s_expiredate::text, '')) from tpa order by s_account"));
        assertEquals(Arrays.asList("A1A", "A2A"), TestDB.column("select s_account || s_logaction from ltpa order by s_logseqno"));
    }
}
