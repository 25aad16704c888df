/*
 * Checks SBTC077's per-account report, ocus_info.dat. For each open account the job writes fifteen
 * lines, each made of the account, three spaces, a 15-character label and a value padded to 20. It
 * takes balances from tmg, names from the branch and user tables, contacts and remarks from
 * address and payment rows, and status from overdue notes or an account setting. With KEEPTHDVAL
 * 1, amounts appear as stored.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC077Test {
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /**
     * Customer C1 has a credit account (type 1, with a debit note overdue on 2026-12-01) and a
     * cash account (type 6, whose A/R shown is its debt, with a BUYCRINCAP setting); their
     * balances are those of tmg on the next bank day.
     */
    @Test
    void exportsFifteenLabelledLinesPerOpenAccount() throws Exception {
        TestDB.clear("tcc2", "tacc", "taccstatus", "tmg", "tcustaddr", "tbranch", "tus", "vtaccpayment", "jcdm", "taccconfig");
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '1')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('0000011', '1', 'C1'), ('0000016', '6', 'C1')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus, s_branch, s_mktid,"
                + " s_appcreditline, s_cashcreditflag) values ('0000011', '1', 'C1', '1', 'N', '01', 'M1', 500000, 'C'),"
                + " ('0000016', '6', 'C1', '1', 'N', '01', 'M1', 0, '0')");
        // Both tmg rows are dated after the run date. For 0000011, NET is 1500 - 400 = 1100 and
        // available cash is 1000 - 400 = 600. For 0000016, the A/R line shows the debt 250, yet
        // NET is 0 - 200 = -200 and available cash is 900 - 200 = 700, so both use s_ar_trade.
        TestDB.exec("insert into tmg (s_postdate, s_xchgmkt, s_custacct, s_custcode, s_account, s_ar_trade, s_ap_trade, s_debt,"
                + " s_cashbalance) values ('2026-12-02', '1', '1', 'C1', '0000011', 400, 1500, 0, 1000),"
                + " ('2026-12-02', '1', '6', 'C1', '0000016', 200, 0, 250, 900)");
        // Only 0000011 has an address row, so its fax is the two numbers joined by a comma and its
        // attention is EMAIL. 0000016 gets null,null and a blank attention.
        TestDB.exec("insert into tcustaddr values ('0000011', '1', 'EMAIL', '021', '022')");
        TestDB.exec("insert into tbranch values ('01', 'HEAD OFFICE', '1')");
        TestDB.exec("insert into tus (s_userid, s_userename, s_useresurname) values ('M1', 'John', 'Smith')");
        // This gives 0000011 its remark; 0000016 has no payment row and its remark is blank.
        TestDB.exec("insert into vtaccpayment (v_account, v_rptype, v_transtype, v_bankaccname) values ('0000011', 'P', 'X', 'C1 ACCOUNT')");
        TestDB.exec("insert into jcdm (s_custacct, s_custcode, s_cdreftype, s_transtype2, s_locationflag, s_duedate, s_remainamt)"
                + " values ('1', 'C1', 'DN', '1', '0', '2026-11-30', 100)");
        // 0000016 has no overdue note, and its status line shows this setting's value, Cap.
        TestDB.exec("insert into taccconfig values ('0000016', '1', 'EQUITYTRADE', 'BUYCRINCAP', 'Cap', '2026-01-01')");

        new SBTC077().mainpost(new String[] {"-kndate", "20261201"});

        List<String> expected = new ArrayList<>();
        String[] labels = {"Branch         ", "Account Type   ", "Advisor ID     ", "Advisor Name   ", "Approved Credit",
            "Cashbalance    ", "A/R            ", "A/P            ", "NET(AP-AR)     ", "Available Cash ", "SETTLEMENT DATE",
            "FAX            ", "ATTENTION      ", "Remark         ", "Account Status "};
        // Column 0 is the account, and column i + 1 holds the value for label i.
        String[][] values = {
            {"0000011", "HEAD OFFICE", "CREDIT BALANCE", "M1", "JohnSmith", "500000.00", "1000.00", "400.00", "1500.00", "1100.00",
                "600.00", "04/12/2026", "021,022", "C1 ACCOUNT", "EMAIL", "Overdue"},
            {"0000016", "HEAD OFFICE", "CASH", "M1", "JohnSmith", "0.00", "900.00", "250.00", "0.00", "-200.00", "700.00",
                "04/12/2026", "null,null", "", "", "Cap"}};
        for (String[] account : values) {
            for (int i = 0; i < labels.length; i++) {
                String value = account[i + 1];
                // the settlement date alone is not padded to 20
                expected.add(account[0] + "   " + labels[i] + (i == 10 ? value : String.format("%-20s", value)));
            }
        }
        assertEquals(expected, Files.readAllLines(Path.of(DIR + "ocus_info.dat")));
    }
}
