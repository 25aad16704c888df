/*
 * Checks SBTC014's credit-limit export, ocus_credit2.dat. Three cash accounts are seeded, and the
 * job writes one line per customer, or per credit-line group when tjcrl puts the customer in one,
 * keyed by the customer code or the group's control account.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC014Test {
    /**
     * This is a plain string, and file names are appended to it directly, so EXPORT_PATH must end
     * with a separator.
     */
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /**
     * C1 and C2 have their own limits (C2's too large for the field); C3's limit comes from its
     * credit-line group K3 in tjcrl. Limits are written in thousands (KEEPTHDVAL 0).
     */
    @Test
    void exportsOneLimitPerCustomerOrGroupInThousands() throws Exception {
        // tcc2 is emptied, and the inserts below give no column list, so their values must follow
        // each table's column order.
        TestDB.clear("tcc2", "tcustcredit", "tjcrl", "tacc", "taccstatus");
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '0')");
        TestDB.exec("insert into tcustcredit values ('C1', 2500000, '1'), ('C2', 99999999999999, '1'), ('C3', 7000, '1')");
        TestDB.exec("insert into tjcrl (s_custcode, s_ctrlaccount, s_ctrlappcredit, s_xchgmkt) values ('C3', 'K3', 300000, '1')");
        for (String c : new String[] {"C1", "C2", "C3"}) {
            TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values (?, '01', ?)", c + "00", c);
            TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_effdate, s_cashcreditflag)"
                    + " values (?, '01', ?, '1', '2026-01-01', 'C')", c + "00", c);
        }

        new SBTC014().mainpost(new String[] {"-kndate", "20261201"});

        // C1's 2500000 becomes 0000002500.00. C2's value overflows to 9999999999.99. C3 is written
        // as K3 with the group's 300000, shown as 0000000300.00, and its own 7000 is not used.
        assertEquals(Arrays.asList("C1         0000002500.000000000000.00", "C2         9999999999.990000000000.00",
                "K3         0000000300.000000000000.00"), Files.readAllLines(Path.of(DIR + "ocus_credit2.dat")));
    }
}
