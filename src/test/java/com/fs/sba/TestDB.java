package com.fs.sba;

import com.fs.bean.util.GlobalConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** The tests' one helper: runs SQL with parameters on the posting database (section SBAV). */
public final class TestDB {
    private TestDB() {
    }

    /** Runs each statement, with ? markers bound to the values, and commits. */
    public static void exec(String sql, Object... values) throws Exception {
        try (Connection conn = GlobalConfig.getConnection("SBAV"); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            conn.commit();
        }
    }

    /** Empties the tables. */
    public static void clear(String... tables) throws Exception {
        for (String table : tables) {
            exec("delete from " + table);
        }
    }

    /** The first column of each row of the query. */
    public static List<Object> column(String sql, Object... values) throws Exception {
        List<Object> rows = new ArrayList<>();
        try (Connection conn = GlobalConfig.getConnection("SBAV"); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getObject(1));
                }
            }
        }
        return rows;
    }
    /**
     * One customer (custcode) with one account in market 1, as the GL units read it (vtacc,
     * vtaccstatus, vtcust, vtcustinfo, vtaccpayment) and the team of its marketing id in tus.
     */
    public static void customer(String custacct, String custcode, String account, String branch, String mktid,
            String custtype, String subledger, String settleid, String teamid) throws Exception {
        clear("tacc", "taccstatus", "tcust", "tcustinfo", "tcustinfo2", "tus", "vtaccpayment");
        exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values (?, ?, ?, ?)", account, custacct, custcode, custtype);
        exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_branch, s_mktid, s_xchgmkt) values (?, ?, ?, ?, ?, '1')",
                account, custacct, custcode, branch, mktid);
        exec("insert into tcust (s_custcode, s_custtype) values (?, ?)", custcode, custtype);
        exec("insert into tcustinfo (s_custcode, s_settleid, s_subledger) values (?, ?, ?)", custcode, settleid, subledger);
        exec("insert into tcustinfo2 (s_custcode) values (?)", custcode);
        exec("insert into tus (s_userid, s_teamid) values (?, ?)", mktid, teamid);
        exec("insert into vtaccpayment (v_account, v_custcode) values (?, ?)", account, custcode);
    }
    /**
     * One GL command row of tglc for a master table: every filter column 'X' (any value), the
     * GL branch 01, sub-accounts blank and sub-type 0.
     */
    public static void tglc(String mastertbl, String command, String debitcredit, String journaltype, String glaccount)
            throws Exception {
        exec("insert into tglc (s_mastertbl, s_command, s_debitcredit, s_journaltype, s_glbranch, s_glaccount, s_glsubacct1,"
                + " s_glsubacct2, s_glsubacct3, s_glsubacct4, s_glsubacct5, s_glsubtype, s_custbranch, s_custtype, s_custacct,"
                + " s_custcode, s_mktid, s_settleid, s_teamid, s_subledger, s_sharetype, s_xchgmkt, s_transtype1, s_transtype2,"
                + " s_paytype) values (?, ?, ?, ?, '01', ?, '', '', '', '', '', 0, 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X',"
                + " 'X', 'X', 'X', 'X')", mastertbl, command, debitcredit, journaltype, glaccount);
    }
    /** A fixed-width record: each pair of a zero-based position and the text put there; blanks between. */
    public static String fixed(Object... fields) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            int pos = (Integer) fields[i];
            String text = (String) fields[i + 1];
            while (line.length() < pos + text.length()) {
                line.append(' ');
            }
            line.replace(pos, pos + text.length(), text);
        }
        return line.toString();
    }
}
