package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP300Test {

    @Test
    void writesOneMarginRowPerOpenAccountAndMarketWithItsMarketValue() throws Exception {
        TestDB.clear("tcc2", "tacc", "taccstatus", "tst", "tmst", "tsm", "mcsm", "mcsd", "mcbl", "jcdm", "tmg", "jtmg", "tpsv");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CASH', '1'), ('ACCTYPE', 'MARGIN', '2')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_opendate) values ('2000011', '2', '10001', '2026-01-01'), "
                + "('1000011', '1', '10001', '2026-01-01'), ('6000011', '6', '10001', '2026-01-01')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus, s_appcreditline) values "
                + "('2000011', '2', '10001', '1', 'A', 100000), ('1000011', '1', '10001', '1', 'A', 0), ('6000011', '6', '10001', '1', 'A', 0)");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board, s_closeprice, s_closedate) values "
                + "('PTT', 1, 'S', 'M', 35, '2026-12-01')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt) values (1, 1, '1')");
        TestDB.exec("insert into tsm (s_type, s_sharecode, s_effdate, s_enddate, s_margrate) values ('MR', '000SET', '2026-01-01', '2099-12-31', 50)");
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit, s_fifoamt) "
                + "values ('2', '10001', '2000011', 'PTT', '02', 100, 0, 3000), ('2', '10001', '2000011', 'PTT', '04', 100, 0, 0), "
                + "('2', '10001', '2000011', 'PTT', '0B', 10, 0, 0), ('2', '10001', '2000011', 'PTT', '05', 1, 0, 0)");
        TestDB.exec("insert into tpsv (s_sharecode, s_custacct, s_custcode, s_effdate, s_enddate, s_valuefactor) values "
                + "('PTT', '2', '10001', '2026-01-01', '2099-12-31', 80)");

        assertEquals(2, new SBTP300().mainpost(new String[] {"-kndate", "20261201"}));

        // 100 shares at today's close of 35; the credit-balance account 6 takes no row
        assertEquals(Arrays.asList("1000011:0:0", "2000011:3500:100000"), TestDB.column(
                "select s_account || ':' || s_mktval || ':' || s_appcreditline from tmg where s_postdate = '2026-12-01' order by s_account"));
        // pledged units count at 80 percent of the close: 110 (purposes 04 and 0B) and 1 (purpose 05) at 35
        assertEquals(Arrays.asList("3080.0:28.0"), TestDB.column(
                "select s_mkt_pledgem || ':' || s_mkt_pledgef from tmg where s_account = '2000011'"));
        assertEquals(Arrays.asList(0L), TestDB.column("select count(*) from jtmg"));
    }

    @Test
    void aRunForTheMarketsFromTwoOnKeepsTheRowsOfMarketOne() throws Exception {
        TestDB.clear("tcc2", "tacc", "taccstatus", "tmg", "jtmg");
        TestDB.exec("insert into tmg (s_postdate, s_xchgmkt, s_custacct, s_custcode, s_account) values ('2026-12-01', '1', '2', '10001', '2000011')");

        new SBTP300().mainpost(new String[] {"-kndate", "20261201", "-xchgmkt", "2"});

        assertEquals(Arrays.asList("1"), TestDB.column("select s_xchgmkt from tmg"));
    }
}
