/*
 * Seeds debit-note references into jcf, jcdm and jcdd, runs SBUP020.mainpost with a -kndate and an
 * optional -cdrefer, and checks which rows it stamps with a post date, which it deletes and what
 * it logs. Each test calls seed first, which clears all six tables involved so no rows from an
 * earlier test leak in. Reference 00003 is always seeded as already posted and must come through
 * every run untouched.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBUP020Test {
    /**
     * Must be the same day as the "-kndate" argument 20261201, because the assertions expect this
     * date as the post date.
     */
    private static final Date KNDATE = Date.valueOf("2026-12-01");

    /**
     * Each number given becomes one unposted reference: a jcf row with no post date, one jcdm row
     * of 1000 and one jcdd line with sequence 1.
     */
    private static void seed(String... unposted) throws Exception {
        TestDB.clear("jcf", "jcdm", "jcdd", "ljcdm", "ljcdd", "jcbl");
        for (String refno : unposted) {
            TestDB.exec("insert into jcf (s_reftype, s_refdate, s_refno) values ('DN', ?, ?)", KNDATE, refno);
            TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custacct, s_custcode, s_amt)"
                    + " values ('DN', ?, ?, 'CA1', 'C1', 1000)", KNDATE, refno);
            TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_amt) values ('DN', ?, ?, 1, 1000)",
                    KNDATE, refno);
        }
        // Reference 00003 has a post date and a jcdm row of 5 but no jcdd lines. After a full run,
        // jcdm therefore holds only 00003 and jcdd is empty.
        TestDB.exec("insert into jcf (s_reftype, s_refdate, s_refno, s_postdate) values ('DN', ?, '00003', ?)", KNDATE, KNDATE);
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('DN', ?, '00003', 5)", KNDATE);
    }

    @Test
    void reversesEveryUnpostedReferenceOfJcfWithALogOfWhatItDeletes() throws Exception {
        seed("00001", "00002");
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custacct, s_custcode, s_amt)"
                + " values ('DN', ?, '00002', 'CA2', 'C2', 300)", KNDATE);
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_amt) values ('DN', ?, '00002', 2, 300)",
                KNDATE);

        new SBUP020().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(Arrays.asList("00001:2026-12-01", "00002:2026-12-01", "00003:2026-12-01"),
                TestDB.column("select s_refno || ':' || s_postdate from jcf order by s_refno"));
        assertEquals(Arrays.asList("00003"), TestDB.column("select s_cdrefno from jcdm"));
        assertEquals(0, TestDB.column("select 1 from jcdd").size());
        // Both jcdm rows of 00002 are logged, so there are three rows in all, sorted by the joined
        // string.
        assertEquals(Arrays.asList("00001:1000:U:9999999999", "00002:1000:U:9999999999", "00002:300:U:9999999999"),
                TestDB.column("select concat_ws(':', s_cdrefno, s_amt, s_logaction, s_loguserid) from ljcdm order by 1"));
        assertEquals(Arrays.asList("00001:1", "00002:1", "00002:2"),
                TestDB.column("select s_cdrefno || ':' || s_cdseqno from ljcdd order by 1"));
    }

    @Test
    void reversesOnlyTheReferenceNamedAsTypeDateNumber() throws Exception {
        seed("00001", "00002");

        new SBUP020().mainpost(new String[] {"-kndate", "20261201", "-cdrefer", "DN-20261201-00002"});

        assertEquals(Arrays.asList("00001:", "00002:2026-12-01"),
                TestDB.column("select s_refno || ':' || coalesce(s_postdate::text, '') from jcf where s_refno < '00003' order by 1"));
        assertEquals(Arrays.asList("00001", "00003"), TestDB.column("select s_cdrefno from jcdm order by 1"));
        assertEquals(Arrays.asList("00001"), TestDB.column("select s_cdrefno from jcdd"));
    }
}
