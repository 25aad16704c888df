package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC217Test {
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /** Board L shares closed on the post date, each with its close price in tens, rounded. */
    @Test
    void exportsTheCloseOfEachBoardLShareOfTheDay() throws Exception {
        TestDB.clear("tst", "tsp", "tcc2");
        TestDB.exec("insert into tst (s_sharecode, s_board) values ('XYZ', 'L'), ('ABC', 'L'), ('MAIN', 'M')");
        TestDB.exec("insert into tsp (s_sharecode, s_closedate, s_closeprice) values ('ABC', '2026-12-01', 125.5), ('XYZ', '2026-12-01', 7),"
                + " ('MAIN', '2026-12-01', 50), ('ABC', '2026-11-30', 1)");
        Files.deleteIfExists(Path.of(DIR + "osec_inf.dat"));

        new SBTC217().mainpost(new String[] {"-kndate", "20261201"});

        // the records stand one after another, with no line end (as the sibling exports SBTC005, SBTC007 write)
        assertEquals("ABC     13      ABC                 XYZ     1       XYZ                 ",
                Files.readString(Path.of(DIR + "osec_inf.dat")));
    }
}
