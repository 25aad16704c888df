/*
 * Builds the same two-account ABC warrant exercise as the SBXP400 tests. It runs SBXP400 with flag
 * 1 and then flag 2 to confirm 0100002's 400. It then checks what the flag 5 run on the trade date
 * leaves behind: the UP file in the export directory and the ABC-F lots in mcsd.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * SBXP440 writes its file from the work table of the XE run in the same session, so it runs as
 * SBXP400 starts it, on the trade date of the exercise (post flag 5).
 */
class SBXP440Test {
    /**
     * File names are appended directly to this value, so the configured EXPORT_PATH must end with
     * a path separator.
     */
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /** ABC warrants exercised on 2026-12-02 into ABC-F, one for one at 5.00; C2 confirms its 400. */
    @Test
    void tradeDateWritesTheUpFileOfTheExercisedShares() throws Exception {
        TestDB.clear("txd", "txm", "txo", "txr", "txs", "txe", "txz", "txed", "tst", "tmst", "mcsm", "mcsd", "htu", "mxe", "mxed", "tcust",
                "tacc", "taccstatus", "tcax", "tcc2", "tgenrefer");
        TestDB.exec("insert into tcc2 values ('CENTER', 'POSTCS', '1')");
        TestDB.exec("insert into txe (s_sharecode, s_xdate, s_closedate) values ('ABC', '2026-12-02', '2026-12-04')");
        // Unlike the SBXP400 test, this txed row carries a trade date, and both the flag 5 run's
        // -kndate and the expected file name match it.
        TestDB.exec("insert into txed (s_sharecode, s_xdate, s_seqno, s_old, s_new, s_price, s_roundupflag, s_newsharecode, s_paydate,"
                + " s_postconfirmdate, s_xtradedate) values ('ABC', '2026-12-02', 1, 1, 1, 5, '0', 'ABC-F', '2026-12-20', '2026-12-04', '2026-12-07')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('ABC', 1, 'W', 'M')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt, s_sdcflag) values (1, 1, '1', '1')");
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit) values"
                + " ('01', 'C1', '0100001', 'ABC', '01', 1000, 0), ('01', 'C2', '0100002', 'ABC', '01', 500, 100)");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('C1', '1'), ('C2', '1')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('0100001', '01', 'C1'), ('0100002', '01', 'C2')");
        TestDB.exec("insert into taccstatus (s_account, s_xchgmkt, s_branch) values ('0100001', '1', '01'), ('0100002', '1', '01')");
        TestDB.exec("insert into tcax (s_custacct, s_custcode, s_xchgmkt, s_board, s_xtype, s_xname) values ('01', 'C1', '1', 'M', 'XE', '1'),"
                + " ('01', 'C2', '1', 'M', 'XE', '0')");
        new SBXP400().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-bfxdateflag", "1", "-calxeflag", "1"});
        TestDB.exec("update mxed set s_custconfirmflag = '1' where s_account = '0100002'");
        new SBXP400().mainpost(new String[] {"-kndate", "20261204", "-postflag", "2", "-sharecode", "ABC", "-xdate", "20261202",
                "-confdate", "20261204"});
        // The file is removed before the run so that the read below sees only what this run wrote,
        // not a file left by an earlier run.
        Files.deleteIfExists(Path.of(DIR + "XE_ABC_20261202_UP_20261207.01.txt"));

        new SBXP400().mainpost(new String[] {"-kndate", "20261207", "-postflag", "5", "-calxeflag", "1", "-sharecode", "ABC", "-xdate",
                "20261202", "-seqno", "1"});

        // The expected file has one line for 0100002 with new share ABC-F, purpose 21, 400 units
        // and an amount of 0.00, followed by an EOF line. 0100001 is absent because this test
        // never confirmed it.
        assertEquals("SBA,EX-20261202-00001,UP,0100002,ABC-F,21,400,0.00\nEOF\n",
                Files.readString(Path.of(DIR + "XE_ABC_20261202_UP_20261207.01.txt")));
        // In mcsd, the purpose 11 lot of 400 is expected to be closed with out type EX, and a new
        // purpose 21 lot of 400 is expected to be open with no out type.
        assertEquals(Arrays.asList("11|400|EX", "21|400|"), TestDB.column("select concat_ws('|', s_inpurpose, s_inunit, coalesce(s_outtype, ''))"
                + " from mcsd where s_sharecode = 'ABC-F' order by 1"));
    }
}
