/*
 * Checks SBTC184, which reads chg_pin.txt from IMPORT_PATH and applies pin changes to tpa, logging
 * each applied change in ltpa. Each file line holds a 10-character account, a 16-character pin and
 * a date and time. The first test shows a change applied to an account with no stored change time
 * and skipped for one whose stored time is later. The second shows that an empty last line is
 * passed over.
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

class SBTC184Test {
    /** The pin of 31 was never changed; that of 32 was changed after the time the file gives. */
    @Test
    void changesThePinsChangedLaterThanTheLastChange() throws Exception {
        TestDB.clear("tpa", "ltpa");
        // Account 31 has a null change time, while account 32's stored time is later than the one
        // its file line carries.
        TestDB.exec("insert into tpa (s_account, s_custacct, s_custcode, s_pinpassword, s_expiredate, s_updpasswd)"
                + " values ('0000000031', '1', 'C31', 'OLDPIN0000000031', '2026-06-30', null),"
                + " ('0000000032', '1', 'C32', 'OLDPIN0000000032', '2026-06-30', '20261201-235959')");
        Path dir = Paths.get(GlobalVariable.getVariable("IMPORT_PATH").toString());
        // The import directory may not exist yet, and the file is written straight into it.
        Files.createDirectories(dir);
        Files.write(dir.resolve("chg_pin.txt"), Arrays.asList("0000000031NEWPIN00000000312026/12/0210:20:30",
                "0000000032NEWPIN00000000322026/12/0108:00:00"));

        new SBTC184().mainpost(new String[] {"-kndate", "20261202"});

        // Account 31 gets the new pin, the far-future expiry and the file's time in
        // yyyyMMdd-HHmmss form; account 32 keeps every stored value.
        assertEquals(Arrays.asList("0000000031:C31:NEWPIN0000000031:9999-12-31:20261202-102030",
                "0000000032:C32:OLDPIN0000000032:2026-06-30:20261201-235959"), TestDB.column("select concat_ws(':',"
                + " s_account, s_custcode, s_pinpassword, s_expiredate, s_updpasswd) from tpa order by s_account"));
        // Only account 31 is logged: flag 1 holds the old pin and expiry, and flag 0 the new ones.
        assertEquals(Arrays.asList("0000000031:C31:1:OLDPIN0000000031:2026-06-30",
                "0000000031:C31:0:NEWPIN0000000031:9999-12-31"), TestDB.column("select concat_ws(':', s_account,"
                + " s_custcode, s_logoldflag, s_pinpassword, s_expiredate) from ltpa order by s_logoldflag desc"));
    }

    /** A blank line at the end of the file is passed over. */
    @Test
    void aTrailingBlankLineIsSkipped() throws Exception {
        TestDB.clear("tpa", "ltpa");
        TestDB.exec("insert into tpa (s_account, s_custacct, s_custcode, s_pinpassword, s_expiredate, s_updpasswd)"
                + " values ('0000000031', '1', 'C31', 'OLDPIN0000000031', '2026-06-30', null)");
        Path dir = Paths.get(GlobalVariable.getVariable("IMPORT_PATH").toString());
        Files.createDirectories(dir);
        // Files.write ends every element with a line separator, so the empty element adds a blank
        // last line.
        Files.write(dir.resolve("chg_pin.txt"), Arrays.asList("0000000031NEWPIN00000000312026/12/0210:20:30", ""));

        new SBTC184().mainpost(new String[] {"-kndate", "20261202"});

        assertEquals(Arrays.asList("NEWPIN0000000031"), TestDB.column("select s_pinpassword from tpa"));
    }
}
