/*
 * Checks SBTC012, which writes ocus_ctrl.dat and ocus_res.dat and also rewrites CANBUY in
 * taccconfig. seed() empties every table the job reads, resets the tcc2 settings and builds two
 * cash accounts that may both buy. Account 1 has a foreign subtype, online trading, its own MRV
 * rate and a debit note past due. Each test runs mainpost and compares the control lines; the
 * first test also checks the restrict file and the CANBUY values left afterwards.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC012Test {
    private static final Path DIR = Paths.get((String) GlobalVariable.getVariable("EXPORT_PATH"));

    private static void seed() throws Exception {
        TestDB.clear("tacc", "taccstatus", "tcust", "tcustinfo", "taccconfig", "portal_tpa", "tcvf", "tfst", "mcbl", "jcdm",
                "mcq", "tmg", "tadjmrv", "ltaccstatus", "tkscres", "jcc2", "tsbla", "tloc", "gracloan");
        // Every setting the job reads is removed, and then only four are inserted, so the rest are
        // absent in each run.
        TestDB.exec("delete from tcc2 where s_colname in ('KEEPTHDVAL', 'LOCKCANBUY1', 'LOCKCANBUY6', 'CUSTTYPE1',"
                + " 'PCTDEFMRV', 'GRMAXACLOAN', 'EQUITYLOCKCANBUY', 'CALLOANTLOC', 'NEXTDUECALOVER')");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('REFERENCE', 'KEEPTHDVAL', '0'),"
                + " ('TRADE', 'LOCKCANBUY1', '2'), ('FOREIGNSUBTYPE', 'CUSTTYPE1', 'F1'), ('CB', 'PCTDEFMRV', '80')");
        // Each row holds account, customer code and subtype. Only F1 matches the CUSTTYPE1 value,
        // so only account 1 counts as foreign.
        for (String[] a : new String[][] {{"0000000001", "C001", "F1"}, {"0000000002", "C002", "T1"}}) {
            TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values (?, '1', ?, '1')", a[0], a[1]);
            TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus, s_cashcreditflag)"
                    + " values (?, '1', ?, '1', 'N', 'C')", a[0], a[1]);
            TestDB.exec("insert into tcust (s_custcode, s_custtype, s_frontcusttype) values (?, '1', 'I')", a[1]);
            TestDB.exec("insert into tcustinfo (s_custcode, s_subtype, s_custodianflag) values (?, ?, 'N')", a[1], a[2]);
            TestDB.exec("insert into taccconfig (s_account, s_xchgmkt, s_category, s_configname, s_colval) values"
                    + " (?, '1', 'TRADE', 'CANBUY', 'Y')", a[0]);
        }
        TestDB.exec("insert into taccconfig (s_account, s_xchgmkt, s_category, s_configname, s_colval) values"
                + " ('0000000001', '1', 'TRADE', 'CANSELL', 'Y')");
        TestDB.exec("insert into portal_tpa (s_account, s_effdate, s_enddate, s_itradeflag) values ('0000000001',"
                + " '2026-01-01', '2026-12-31', '1')");
        TestDB.exec("insert into tcvf (s_custcode, s_custacct, s_cashcreditflag, s_frontcusttype, s_custodianflag,"
                + " s_canshort_vol, s_canshort_lending, s_canbuy_ds, s_can_overcredit, s_can_mtm, s_scroll_msg_zone,"
                + " s_accesslevel, s_can_change) values ('C001', '1', 'C', 'I', 'N', 'Y', 'Y', 'Y', 'N', 'Y', '1', '2', 'Y'),"
                + " ('C002', '1', 'C', 'I', 'N', 'N', 'N', 'N', 'N', 'N', '0', '1', 'N')");
        // The rate 15 shows as 15.00 only on the foreign account's line; account 2 shows 0.00.
        TestDB.exec("insert into tfst (s_effdate, s_taxrate) values ('2026-01-01', 15)");
        // account 1 has its own rate; account 2 gets the default of PCTDEFMRV
        TestDB.exec("insert into tadjmrv (s_account, s_custacct, s_custcode, s_effdate, s_mrvrate) values ('0000000001', '1', 'C001',"
                + " '2026-11-01', 60)");
        // customer 1 owes 50 on a note due before the date and holds 10 in cash
        TestDB.exec("insert into mcbl (s_account, s_xchgmkt, s_cashbalance) values ('0000000001', '1', 10000)");
        // The note has type DN with transtype2 1 and a due date before the run date, which makes
        // it overdue on that date.
        TestDB.exec("insert into jcdm (s_custacct, s_custcode, s_account, s_cdreftype, s_transtype2, s_duedate, s_remainamt)"
                + " values ('1', 'C001', '0000000001', 'DN', '1', '2026-11-27', 50000)");
        // The loan limit is 0.5 of the 2000000 fund, that is 1000000 thousandths. It is written as
        // 1000.00 under KEEPTHDVAL 0 and as 1000000.00 under KEEPTHDVAL 1.
        TestDB.exec("insert into jcc2 (s_category, s_colname, s_colval, s_effdate) values ('CB', 'CAPITALMARGFUND', '2000000',"
                + " '2026-01-01'), ('CB', 'CUSLOANLIMIT', '0.5', '2026-01-01')");
        // Trader T01 on C002 gives account 2 the only line in ocus_res.dat.
        TestDB.exec("insert into tkscres (s_custacct, s_custcode, s_traderid) values ('1', 'C002', 'T01')");
    }

    @Test
    void writesTheCustomerControlAndRestrictFilesAndLocksBuyingOfOverdueCashAccounts() throws Exception {
        seed();

        new SBTC012().mainpost(new String[] {"-kndate", "20261201"});

        // account 1 may not buy and keeps that (LOCKCANBUY1 2); it trades online and its subtype
        // is foreign (tax 15); loans are 0.5 of the fund of 2000 (thousandths)
        assertEquals(Arrays.asList("00000000011NYYNYNY1Y2Y15.00 60.00 1000.00          N",
                "00000000021YNNNNNN0N1N0.00  80.00 1000.00          N"), Files.readAllLines(DIR.resolve("ocus_ctrl.dat")));
        assertEquals(Arrays.asList("0000000002T01 "), Files.readAllLines(DIR.resolve("ocus_res.dat")));
        // Both accounts were seeded with CANBUY Y; after the run, only the overdue account 1 holds
        // N.
        assertEquals(Arrays.asList("0000000001:N", "0000000002:Y"), TestDB.column("select s_account || ':' || s_colval"
                + " from taccconfig where s_configname = 'CANBUY' order by s_account"));
    }

    @Test
    void keepthdval1WritesTheLoanLimitAsStored() throws Exception {
        seed();
        TestDB.exec("update tcc2 set s_colval = '1' where s_colname = 'KEEPTHDVAL'");

        new SBTC012().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(Arrays.asList("00000000011NYYNYNY1Y2Y15.00 60.00 1000000.00       N",
                "00000000021YNNNNNN0N1N0.00  80.00 1000000.00       N"), Files.readAllLines(DIR.resolve("ocus_ctrl.dat")));
    }

    @Test
    void anOverdueAccountWithNoCanbuySettingIsExported() throws Exception {
        seed();
        // With account 1's CANBUY row gone, the control lines match those of the first test.
        TestDB.exec("delete from taccconfig where s_account = '0000000001' and s_configname = 'CANBUY'");

        new SBTC012().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(Arrays.asList("00000000011NYYNYNY1Y2Y15.00 60.00 1000.00          N",
                "00000000021YNNNNNN0N1N0.00  80.00 1000.00          N"), Files.readAllLines(DIR.resolve("ocus_ctrl.dat")));
    }
}
