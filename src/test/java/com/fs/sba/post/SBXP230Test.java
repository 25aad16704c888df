/*
 * Takes ABC through a full rights cycle with three SBXP200 runs and direct updates. It then checks
 * the two text files written to the export directory, the tdcg row naming the UC file and the mcsd
 * lots of ABC-W. The steps depend on their order. The day-before build fills mxr and mxrd, and the
 * confirm of C2 posts its 100 rights. The odd-lot updates then give the final run one payment to
 * write.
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
 * SBXP230 writes its files from the work tables of the XR run in the same session, so it runs as
 * SBXP200 starts it, on the trade date of the rights (post flag 5).
 */
class SBXP230Test {
    /**
     * The output directory comes from the EXPORT_PATH global. File names are appended to it
     * directly, with no separator added.
     */
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /**
     * Share ABC goes XR on 2026-12-02, one ABC-W for four at 5.00; C2 subscribes its 100 and is
     * paid 1,234 for its odd lot on the trade date 2026-12-07.
     */
    @Test
    void tradeDateWritesTheUpFileOfSubscribedRightsAndTheUcFileOfOddLotCash() throws Exception {
        // Clears tdcg, tgenrefer and the note tables along with the rest, so the rows read below
        // come only from this test's runs.
        TestDB.clear("txd", "txm", "txo", "txr", "txs", "txe", "txz", "txrd", "tst", "tmst", "mcsm", "mcsd", "htu", "mxr", "mxrd", "tcust",
                "tacc", "taccstatus", "tcax", "tcc2", "jcdm", "jcdd", "tdcg", "mcq", "vtaccpayment", "vtbankbranch", "tgenrefer");
        TestDB.exec("insert into tcc2 values ('CENTER', 'POSTCS', '1'), ('CENTER', 'NETBSDCWITHSET', '0')");
        TestDB.exec("insert into txr (s_sharecode, s_xdate, s_closedate, s_xronxr) values ('ABC', '2026-12-02', '2026-12-04', '0')");
        // The trade date 2026-12-07 here is the -kndate of the final run, and s_postconfirmdate
        // matches the date of the confirm run.
        TestDB.exec("insert into txrd (s_sharecode, s_xdate, s_seqno, s_stocktype, s_old, s_new, s_price, s_roundupflag, s_odddecimal,"
                + " s_newsharecode, s_paydate, s_postconfirmdate, s_xtradedate) values ('ABC', '2026-12-02', 1, 'U', 4, 1, 5, '0', 0, 'ABC-W',"
                + " '2026-12-20', '2026-12-04', '2026-12-07')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('ABC', 1, 'S', 'M')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt, s_sdcflag, s_dutyflag) values (1, 10, '1', '1', '0')");
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit) values"
                + " ('01', 'C1', '0100001', 'ABC', '01', 1000, 0), ('01', 'C2', '0100002', 'ABC', '01', 500, 100)");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('C1', '1'), ('C2', '1')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('0100001', '01', 'C1'), ('0100002', '01', 'C2')");
        TestDB.exec("insert into taccstatus (s_account, s_xchgmkt, s_acctstatus, s_branch) values ('0100001', '1', 'N', '01'),"
                + " ('0100002', '1', 'N', '01')");
        TestDB.exec("insert into tcax (s_custacct, s_custcode, s_xchgmkt, s_board, s_xtype, s_xname) values ('01', 'C1', '1', 'M', 'XR', '1'),"
                + " ('01', 'C2', '1', 'M', 'XR', '0')");
        // Only C2 has a payment row and a bank branch to go with it, and only C2 is paid for an
        // odd lot.
        TestDB.exec("insert into vtaccpayment (v_account, v_custcode, v_rptype, v_transtype, v_paytype, v_holdpayment, v_clearbankcode,"
                + " v_bankaccno, v_bankaccname) values ('0100002', 'C2', 'P', 'X', '02', '0', 'BK1', '222', 'Two')");
        TestDB.exec("insert into vtbankbranch (v_clearbankcode, v_bankcode, v_bankbranchcode, v_compaccno) values ('BK1', '002', '0001', '999')");
        new SBXP200().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-bfxdateflag", "1", "-calxrflag", "1"});
        TestDB.exec("update mxrd set s_custconfirmflag = '1' where s_account = '0100002'");
        new SBXP200().mainpost(new String[] {"-kndate", "20261204", "-postflag", "2", "-sharecode", "ABC", "-xdate", "20261202",
                "-confdate", "20261204"});
        // Sets the odd pay date to the trade date and gives C2's purpose 00 row a company-side odd
        // amount of 1234 with no tax. This gives the final run one odd-lot payment to write.
        TestDB.exec("update txrd set s_oddpaydate = '2026-12-07'");
        TestDB.exec("update mxrd set s_oddcompamt = 1234, s_oddcomptax = 0 where s_purpose = '00' and s_account = '0100002'");
        // Files from an earlier run are deleted first, so the reads below see only what this run
        // wrote. deleteIfExists does nothing when a file is absent.
        Files.deleteIfExists(Path.of(DIR + "XR_ABC_20261202_UP_20261207.01.txt"));
        Files.deleteIfExists(Path.of(DIR + "XR_ABC_20261202_UC_20261207.01.txt"));

        // The final run, on the trade date, names sequence 1 of the txrd series.
        new SBXP200().mainpost(new String[] {"-kndate", "20261207", "-postflag", "5", "-calxrflag", "1", "-bfxdateflag", "1", "-sharecode",
                "ABC", "-xdate", "20261202", "-seqno", "1"});

        // The file has one line per subscribed account, then an EOF line. C2's 100 ABC-W are
        // listed under purpose 21 with the RX reference.
        assertEquals("SBA,RX-20261202-00001,UP,0100002,ABC-W,21,100,0.01\nEOF\n",
                Files.readString(Path.of(DIR + "XR_ABC_20261202_UP_20261207.01.txt")));
        // The CN reference number is generated during the run, so the test reads it back from mxrd
        // instead of fixing it.
        String cn = (String) TestDB.column("select s_oddcdrefno from mxrd where s_oddpostdate = '2026-12-07'").get(0);
        assertEquals("SBA,CN-2026-12-07-" + cn + ",UC,0100002,0.00,1.23,0.00,1.23,0.00\nEOF\n",
                Files.readString(Path.of(DIR + "XR_ABC_20261202_UC_20261207.01.txt")));
        // One tdcg row records the CN note type, the UC file name and a remark of share code and
        // x-date.
        assertEquals(Arrays.asList("CN|XR_ABC_20261202_UC_20261207.01.txt|ABC 2026-12-02"),
                TestDB.column("select concat_ws('|', s_cdreftype, s_filename, s_remark) from tdcg"));
        // the subscribed rights move from purpose 11 to 21 as one lot of their own
        assertEquals(Arrays.asList("11|100|RX", "21|100|"), TestDB.column("select concat_ws('|', s_inpurpose, s_inunit, coalesce(s_outtype, ''))"
                + " from mcsd where s_sharecode = 'ABC-W' order by 1"));
    }
}
