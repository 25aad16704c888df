/*
 * Checks SBTC010's customer master export, ocus_mas.dat, which has one line per open account.
 * seed() empties the account and customer tables, sets KEEPTHDVAL to 0 and inserts three accounts
 * that differ in status, credit line, password and expiry. Each test runs mainpost and compares
 * the file line by line; the second test first switches KEEPTHDVAL to 1.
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

class SBTC010Test {
    private static final Path DIR = Paths.get((String) GlobalVariable.getVariable("EXPORT_PATH"));

    private static void seed() throws Exception {
        TestDB.clear("tacc", "taccstatus", "tcust", "tcustinfo2");
        TestDB.exec("delete from tcc2 where s_colname = 'KEEPTHDVAL'");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('REFERENCE', 'KEEPTHDVAL', '0')");
        // The columns are account, customer code, status, market id, credit line, title, first
        // name, password expiry and password. Status C marks the third account as closed, and it
        // is left out of the file.
        String[][] accounts = {
            {"0000000001", "C001", "N", "M01", "12345678000", "MR", "JOHN", "9999-12-31", "secret"},
            {"0000000002", "C002", "N", "M02", "-5000000", "MS", "ANN", "2027-01-01", null},
            {"0000000003", "C003", "C", "M01", "0", "MR", "X", "9999-12-31", "x"}};
        for (String[] a : accounts) {
            TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values (?, '1', ?)", a[0], a[1]);
            TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus, s_mktid,"
                    + " s_appcreditline) values (?, '1', ?, '1', ?, ?, ?)", a[0], a[1], a[2], a[3], new java.math.BigDecimal(a[4]));
            TestDB.exec("insert into tcust (s_custcode, s_etitle, s_ename, s_esurname) values (?, ?, ?, 'SMITH')", a[1], a[5], a[6]);
            TestDB.exec("insert into tcustinfo2 (s_custcode, s_passwordexpire, s_custpassword) values (?, ?, ?)", a[1],
                    java.sql.Date.valueOf(a[7]), a[8]);
        }
    }

    @Test
    void writesACustomerMasterLineForEachOpenAccount() throws Exception {
        seed();

        new SBTC010().mainpost(new String[] {"-kndate", "20261201"});

        // account 3 is closed; credit lines are kept in thousandths (KEEPTHDVAL 0); a negative line
        // is written as it stands, above the floor
        String pad = " ".repeat(30);
        // With KEEPTHDVAL 0, 12345678000 thousandths is written as 0012345678.00 and -5000000 as
        // -000005000.00. Account 2's null password leaves its 16-character field blank. The market
        // id is shown in parentheses.
        assertEquals(Arrays.asList(
                "0000000001MR JOHN SMITH" + pad + "(M01)  secret          0012345678.009999/12/31",
                "0000000002MS ANN SMITH " + pad + "(M02)                  -000005000.002000/01/01"),
                Files.readAllLines(DIR.resolve("ocus_mas.dat")));
    }

    @Test
    void keepthdval1WritesTheCreditLinesAsStoredAndCapsThem() throws Exception {
        seed();
        // With KEEPTHDVAL 1, 12345678000 is taken as stored, is too wide for the field, and
        // becomes 9999999999.99; -5000000 still fits as -005000000.00.
        TestDB.exec("update tcc2 set s_colval = '1' where s_colname = 'KEEPTHDVAL'");

        new SBTC010().mainpost(new String[] {"-kndate", "20261201"});

        String pad = " ".repeat(30);
        assertEquals(Arrays.asList(
                "0000000001MR JOHN SMITH" + pad + "(M01)  secret          9999999999.999999/12/31",
                "0000000002MS ANN SMITH " + pad + "(M02)                  -005000000.002000/01/01"),
                Files.readAllLines(DIR.resolve("ocus_mas.dat")));
    }
}
