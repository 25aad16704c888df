/*
 * Tests SBTC364's export to ocus_arap.dat of cash balances and due debit and credit notes for
 * accounts of type 6. The @BeforeEach seed empties and refills the five tables the export reads
 * and deletes the old file. Each test may change a setting, then runs mainpost for 2026-12-01 and
 * reads the lines back. Each line is a 7-character account followed by six amounts, each
 * right-aligned in 16 characters.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC364Test {
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /**
     * Accounts of type 6 (C1, C2) and a credit-type H account (C3); amounts in thousands
     * (KEEPTHDVAL 0), cut, not rounded, to two decimals. Post date Tuesday 2026-12-01: T1 is
     * 12-02, T2 everything due from 12-03.
     */
    @BeforeEach
    void seed() throws Exception {
        TestDB.clear("tcc2", "tacc", "taccstatus", "mcbl", "jcdm");
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '0')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('6000001', '6', 'C1'), ('6000002', '6', 'C2'),"
                + " ('1000003', '1', 'C3')");
        TestDB.exec("insert into taccstatus (s_account, s_xchgmkt, s_credittype) values ('6000001', '1', 'C'), ('6000002', '1', 'C'),"
                + " ('1000003', '1', 'H')");
        // For 6000001, 1234567.89 less the margin balance of 1000 is 1233567.89; a thousandth of
        // that is 1233.56789, cut to 1233.56. The null margin balance of 6000002 counts as zero,
        // giving 50.00.
        TestDB.exec("insert into mcbl (s_account, s_cashbalance, s_margbalance) values ('6000001', 1234567.89, 1000), ('6000002', 50000, null),"
                + " ('1000003', 900, 0)");
        // The expected values are a T1 DN of 3.00 and CN of 1.50, and T2 DNs of 7000 and 1000
        // making 8.00. The DN of 5000 with transtype1 1 is left out of the total.
        TestDB.exec("insert into jcdm (s_account, s_cdreftype, s_duedate, s_remainamt, s_transtype1, s_transtype2) values"
                + " ('6000001', 'DN', '2026-12-02', 3000, '9', ''), ('6000001', 'CN', '2026-12-02', 1500, '5', ''),"
                + " ('6000001', 'DN', '2026-12-04', 7000, '6', 'A'), ('6000001', 'DN', '2026-12-07', 1000, '9', ''),"
                + " ('6000001', 'DN', '2026-12-07', 5000, '1', ''), ('1000003', 'CN', '2026-12-02', 2500, '1', ''),"
                + " ('1000003', 'DN', '2026-12-02', 2500, '9', '')");
        // Deleting the file means each test reads only what its own run wrote.
        Files.deleteIfExists(Path.of(DIR + "ocus_arap.dat"));
    }

    @Test
    void exportsCashAndDueNotesOfMarginAccountsInThousands() throws Exception {
        new SBTC364().mainpost(new String[] {"-kndate", "20261201"});

        // 1000003 does not appear, because without CALTOTAPPR only the custacct 6 accounts get
        // lines.
        assertEquals(Arrays.asList("6000001         1233.56         3.00         1.50         8.00         0.00         0.00",
                "6000002           50.00         0.00         0.00         0.00         0.00         0.00"),
                Files.readAllLines(Path.of(DIR + "ocus_arap.dat")));
    }

    @Test
    void asStoredAmountsOverTwentyOneMillionAreWrittenWhole() throws Exception {
        TestDB.exec("update tcc2 set s_colval = '1' where s_colname = 'KEEPTHDVAL'");
        // With KEEPTHDVAL 1 the stored 30000000 is written as is, taking 11 characters of its
        // 16-character field.
        TestDB.exec("update mcbl set s_cashbalance = 30000000 where s_account = '6000002'");

        new SBTC364().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals("6000002     30000000.00         0.00         0.00         0.00         0.00         0.00",
                Files.readAllLines(Path.of(DIR + "ocus_arap.dat")).get(1));
    }

    @Test
    void withTotalApprovalCreditTypeHAccountsShowOnlyTheirCreditNotes() throws Exception {
        TestDB.exec("insert into tcc2 values ('TRADE', 'CALTOTAPPR', '1')");

        new SBTC364().mainpost(new String[] {"-kndate", "20261201"});

        // Only the CN of 2500 shows, as 2.50; the account's cash of 900 and its same-day DN of
        // 2500 give zeros.
        assertEquals("1000003            0.00         0.00         2.50         0.00         0.00         0.00",
                Files.readAllLines(Path.of(DIR + "ocus_arap.dat")).get(2));
    }
}
