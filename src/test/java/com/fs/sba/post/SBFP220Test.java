/*
 * Runs SBFP220 at run date 20261201 and checks the tacr rows, the ltacr log, the post dates
 * stamped on tcpc and the packages left in taccconfig.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBFP220Test {
    @Test
    void createsTacrForAccountsOpenedThatDayAndForPackageChangesInForce() throws Exception {
        TestDB.clear("tacc", "taccconfig", "tacr", "ltacr", "tcpc");
        Date kndate = Date.valueOf("2026-12-01");
        String acc = "insert into tacc (s_account, s_custacct, s_custcode, s_opendate) values (?, ?, ?, ?)";
        // A1 and A2 open on the run date; A3 opened a month before, so only its package change can
        // give it a tacr row.
        TestDB.exec(acc, "A1", "CA1", "C1", kndate);
        TestDB.exec(acc, "A2", "CA2", "C2", kndate);
        TestDB.exec(acc, "A3", "CA3", "C3", Date.valueOf("2026-11-01"));
        TestDB.exec("insert into taccconfig (s_effdate, s_account, s_xchgmkt, s_category, s_configname, s_colval)"
                + " values (?, 'A1', '1', 'TRADE', 'COMMISSIONPACKAGE', 'P1')", Date.valueOf("2026-11-01"));
        // A2 already has a tacr row from the run date, and the test expects it kept as OLD with no
        // log line.
        TestDB.exec("insert into tacr (s_account, s_effdate, s_packagetype) values ('A2', ?, 'OLD')", kndate);
        String tcpc = "insert into tcpc (s_account, s_custacct, s_custcode, s_packagetype, s_effdate) values (?, ?, ?, ?, ?)";
        TestDB.exec(tcpc, "A3", "CA3", "C3", "P3", kndate);
        TestDB.exec(tcpc, "A1", "CA1", "C1", "P9", kndate);
        // A2's change takes effect the day after the run date, so it is not in force and stays
        // unstamped.
        TestDB.exec(tcpc, "A2", "CA2", "C2", "PX", Date.valueOf("2026-12-02"));

        new SBFP220().mainpost(new String[] {"-kndate", "20261201"});

        // A1 opened that day takes its configured package, then its package change of the day
        assertEquals(Arrays.asList("A1:CA1:C1:P9:1MXEQ2026-12-01", "A2:::OLD:", "A3:CA3:C3:P3:1MXEQ2026-12-01"), TestDB.column(
                "select concat_ws(':', s_account, coalesce(s_custacct, ''), coalesce(s_custcode, ''), s_packagetype,"
                        + " concat(s_xchgmkt, s_calcommmethod, s_servicetype, s_product, s_enddate)) from tacr order by s_account"));
        // A1's log line holds its configured P1 with action A while its tacr row ends at P9; A3 is
        // logged second, under P3 with action A.
        assertEquals(Arrays.asList("A1P1A1", "A3P3A2"), TestDB.column("select s_account || s_packagetype || s_logaction || s_logseqno from ltacr order by s_logseqno"));
        // only the change that made a new TACR is stamped
        assertEquals(Arrays.asList("A1:", "A2:", "A3:2026-12-01"), TestDB.column("select s_account || ':' || coalesce(s_postdate::text, '') from tcpc order by s_account"));
        // taccconfig follows the changes: A1's package becomes P9 and A3 gains a row with P3.
        assertEquals(Arrays.asList("A1P9", "A3P3"), TestDB.column("select s_account || s_colval from taccconfig order by s_account"));
    }
}
