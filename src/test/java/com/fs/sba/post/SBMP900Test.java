package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBMP900Test {

    @Test
    void theDeleteStepEmptiesTheDaysOrderAndTradeTablesAndKeepsTheHistory() throws Exception {
        TestDB.clear("tcc2", "jbo", "jbd", "jtr", "jboa", "htr");
        TestDB.exec("insert into jbo (s_suborderno, s_orderseqno) values (1, 1)");
        TestDB.exec("insert into jbd (s_suborderno, s_orderseqno) values (1, 1)");
        TestDB.exec("insert into jtr (s_refno) values ('00001')");
        TestDB.exec("insert into jboa (s_orderdate) values ('2026-12-01')");
        TestDB.exec("insert into htr (s_refno) values ('00001')");

        assertEquals(1, new SBMP900().mainpost(new String[] {"-kndate", "20261201", "-deleteflag", "1"}));

        assertEquals(Arrays.asList(0L, 0L, 0L, 0L, 1L), Arrays.asList(TestDB.column("select count(*) from jbo").get(0),
                TestDB.column("select count(*) from jbd").get(0), TestDB.column("select count(*) from jtr").get(0),
                TestDB.column("select count(*) from jboa").get(0), TestDB.column("select count(*) from htr").get(0)));
    }
}
