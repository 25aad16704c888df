/*
 * Checks that SBSP160, posting a date, deletes the movements of that date that are still
 * unconfirmed, together with their certificate rows, and logs each deletion. Besides 0001, three
 * movements each change one key: type NT, confirm flag 1, or an earlier date.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBSP160Test {
    private static final Date KNDATE = Date.valueOf("2026-12-01");

    @Test
    void removesUnconfirmedMovementsOfTheDateWithTheirCertificatesAndLogsEach() throws Exception {
        TestDB.clear("jsh", "jps", "ljsh", "ljps");
        String jsh = "insert into jsh (s_reftype, s_refdate, s_refno, s_unit, s_pconfirmflag, s_lconfirmflag) values (?, ?, ?, 100, ?, '0')";
        TestDB.exec(jsh, "TI", KNDATE, "0001", "0");
        TestDB.exec(jsh, "NT", KNDATE, "0002", "0");
        TestDB.exec(jsh, "TI", KNDATE, "0003", "1");
        TestDB.exec(jsh, "TI", Date.valueOf("2026-11-30"), "0004", "0");
        String jps = "insert into jps (s_reftype, s_refdate, s_refno, s_certno) values ('TI', ?, ?, ?)";
        TestDB.exec(jps, KNDATE, "0001", "C1");
        TestDB.exec(jps, KNDATE, "0001", "C2");
        TestDB.exec(jps, KNDATE, "0003", "C3");

        new SBSP160().mainpost(new String[] {"-kndate", "20261201"});

        // Only 0001, of type TI, on the posting date and with confirm flag 0, is removed; each of
        // the other three differs from it in one column.
        assertEquals(Arrays.asList("0002", "0003", "0004"), TestDB.column("select s_refno from jsh order by s_refno"));
        assertEquals(Arrays.asList("C3"), TestDB.column("select s_certno from jps"));
        // The movement log holds one row: the deleted ref number followed by D from s_logaction
        // and 1 from s_logoldflag.
        assertEquals(Arrays.asList("0001D1"), TestDB.column("select s_refno || s_logaction || s_logoldflag from ljsh"));
        // The certificate log numbers its rows 1 and 2 within the one deleted movement.
        assertEquals(Arrays.asList("C1:1", "C2:2"), TestDB.column("select s_certno || ':' || s_logseqno from ljps order by s_certno"));
    }
}
