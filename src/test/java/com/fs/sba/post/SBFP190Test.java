/*
 * Runs SBFP190 at run date 20261201 and checks, by reference id, which rows of jcustcode, jcust,
 * jacc and jtacr it deletes and which it keeps.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBFP190Test {
    @Test
    void deletesTheUnconfirmedRowsOfEachUnconfirmedCustomerEntryOfTheDate() throws Exception {
        TestDB.clear("jcustcode", "jcust", "jacc", "jtacr");
        Date kndate = Date.valueOf("2026-12-01");
        String code = "insert into jcustcode (s_editdate, s_confirmflag, s_custcode, s_referid, s_referprog) values (?, ?, ?, ?, ?)";
        // Only R1 and R5 are entries of the run date, unconfirmed and made by SBFE027; R2 is
        // confirmed, R3 comes from another program and R4 from the day before.
        TestDB.exec(code, kndate, "0", "C1", "R1", "SBFE027");
        TestDB.exec(code, kndate, "1", "C2", "R2", "SBFE027");
        TestDB.exec(code, kndate, "0", "C3", "R3", "SBFE999");
        TestDB.exec(code, Date.valueOf("2026-11-30"), "0", "C4", "R4", "SBFE027");
        TestDB.exec(code, kndate, "0", "C5", "R5", "SBFE027");
        String cust = "insert into jcust (s_confirmflag, s_custcode, s_referid) values ('0', ?, ?)";
        // R5's jcust row carries customer C9, not the C5 of its entry, and the test expects R5
        // kept in both tables, so only R1 is deleted.
        for (String[] row : new String[][] {{"C1", "R1"}, {"C2", "R2"}, {"C3", "R3"}, {"C4", "R4"}, {"C9", "R5"}}) {
            TestDB.exec(cust, row[0], row[1]);
        }
        // Of R1's jacc rows only the unconfirmed one goes; R3's unconfirmed row stays because its
        // entry is kept.
        TestDB.exec("insert into jacc (s_confirmflag, s_referid) values ('0', 'R1'), ('1', 'R1'), ('0', 'R3')");
        TestDB.exec("insert into jtacr (s_confirmflag, s_referid) values ('0', 'R1')");

        new SBFP190().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(Arrays.asList("R2", "R3", "R4", "R5"), TestDB.column("select s_referid from jcustcode order by 1"));
        assertEquals(Arrays.asList("R2", "R3", "R4", "R5"), TestDB.column("select s_referid from jcust order by 1"));
        assertEquals(Arrays.asList("1R1", "0R3"), TestDB.column("select s_confirmflag || s_referid from jacc order by s_referid"));
        assertEquals(0, TestDB.column("select 1 from jtacr").size());
    }
}
