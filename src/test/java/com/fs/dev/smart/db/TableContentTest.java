package com.fs.dev.smart.db;

import com.fs.bean.ExecuteData;
import com.fs.bean.util.GlobalBean;
import com.fs.bean.util.GlobalConfig;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableContentTest {
    private static final Date DAY = Date.valueOf("2026-12-01");

    private static JCDDContent jcdd(String refno, String amt) {
        JCDDContent row = new JCDDContent();
        row.init(new GlobalBean());
        row.setCustcode("C1");
        row.setCustacct("1");
        row.setReftype("DN");
        row.setRefdate(DAY);
        row.setRefno(refno);
        row.setAmt(new BigDecimal(amt));
        return row;
    }

    @Test
    void insertFetchAndUpdateByKey() throws Exception {
        TestDB.clear("jcdd");
        try (Connection conn = GlobalConfig.getConnection("SBAV")) {
            jcdd("R1", "10.50").insert(conn);
            jcdd("R2", "20").insert(conn);
            assertEquals(1, jcdd("R1", "99").update(conn));

            JCDDContent read = new JCDDContent();
            try (ResultSet rs = conn.createStatement().executeQuery("select * from jcdd where s_refno = 'R2'")) {
                assertTrue(rs.next());
                read.fetchResult(rs);
            }
            assertEquals(0, new BigDecimal("20").compareTo(read.getAmt()));
            assertEquals(DAY, read.getDate("s_refdate"));
            conn.commit();
        }
        assertEquals(Arrays.asList(new BigDecimal("99"), new BigDecimal("20")),
                TestDB.column("select s_amt from jcdd order by s_refno"));
    }

    @Test
    void retainFromARowKeepsFieldsTheRowLeavesNullUnlessNullable() throws Exception {
        TestDB.clear("jcdd");
        TestDB.exec("insert into jcdd (s_custcode, s_refno, s_amt) values ('C2', 'R3', null)");
        ExecuteData row = new ExecuteData();
        try (Connection conn = GlobalConfig.getConnection("SBAV");
             ResultSet rs = conn.createStatement().executeQuery("select s_custcode, s_refno, s_amt from jcdd")) {
            rs.next();
            row.fetchResult(rs);
        }
        JCDDContent kept = jcdd("R1", "5");
        kept.retain(row, false);
        assertEquals("R3", kept.getRefno());
        assertEquals(new BigDecimal("5"), kept.getAmt());
        kept.retain(row, true);
        assertEquals(null, kept.getAmt());
    }

    @Test
    void loggingWritesTheRowToItsLogTableWithTheNextSequence() throws Exception {
        TestDB.clear("ltpa");
        GlobalBean global = new GlobalBean();
        global.setFsUser("u1");
        TPAContent tpa = new TPAContent();
        tpa.init(global);
        tpa.setAccount("A1");
        try (Connection conn = GlobalConfig.getConnection("SBAV")) {
            tpa.logging(conn, "A");
            tpa.logging(conn, "E");
            conn.commit();
        }
        assertEquals(Arrays.asList("A1|u1|A|1", "A1|u1|E|2"), TestDB.column(
                "select s_account || '|' || s_loguserid || '|' || s_logaction || '|' || s_logseqno from ltpa order by s_logseqno"));
    }
}
