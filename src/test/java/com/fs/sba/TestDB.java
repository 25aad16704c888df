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

    /**
     * Open credit-balance accounts (s_custacct '6', market 1) as SBTP017 and SBTT017 read them: tacc,
     * taccstatus (status N, credit line 100000 times n), the cash of hmcbl on the date (1000 times
     * n) for the n-th account, and the margin rates of tml; tcc2, tmg, ttmg, mcsm, jcdm and tsbo
     * start empty.
     */
    public static void creditBalanceAccounts(String postdate, String... accounts) throws Exception {
        clear("tcc2", "tacc", "taccstatus", "hmcbl", "tml", "tmg", "ttmg", "mcsm", "jcdm", "tsbo");
        exec("insert into tml (s_custacct, s_xchgmkt, s_effdate, s_comp_initialrate, s_comp_callrate, s_comp_forcesellrate,"
                + " s_comp_sinitialrate, s_comp_scallrate, s_comp_sforcerate, s_std_initialrate, s_std_callrate, s_std_forcesellrate,"
                + " s_std_sinitialrate, s_std_scallrate, s_std_sforcerate) values ('6', '1', '2026-01-01', 60, 40, 30, 150, 130, 120,"
                + " 60, 40, 30, 150, 130, 120)");
        for (int n = 1; n <= accounts.length; n++) {
            String account = accounts[n - 1];
            exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values (?, '6', ?, '1')", account, "C" + account);
            exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_appcreditline, s_acctstatus)"
                    + " values (?, '6', ?, '1', ?, 'N')", account, "C" + account, 100000 * n);
            exec("insert into hmcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_advbalance, s_cashbalance, s_availbalance,"
                    + " s_margbalance, s_availmargbalance, s_imgbalance, s_postdate) values (?, '6', ?, '1', 0, ?, ?, 0, 0, 0, ?)",
                    account, "C" + account, 1000 * n, 1000 * n, java.sql.Date.valueOf(postdate));
        }
    }

    /**
     * A margin-loan rate of 7.3 for every customer (inttype 5, default customer 00000000) and the
     * debts of an account of creditBalanceAccounts: its hmcbl margbalance on each date, given as
     * date and amount pairs.
     */
    public static void marginDebts(String account, Object... datesAndAmounts) throws Exception {
        clear("tir", "tirpackagetype");
        exec("insert into tirpackagetype (s_inttype, s_packagetype, s_intrate1, s_effdate, s_enddate)"
                + " values ('5', 'P1', 7.3, '2026-01-01', '2099-12-31')");
        exec("insert into tir (s_custcode, s_packagetype, s_effdate, s_enddate) values ('00000000', 'P1', '2026-01-01', '2099-12-31')");
        for (int i = 0; i < datesAndAmounts.length; i += 2) {
            exec("insert into hmcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_advbalance, s_cashbalance, s_availbalance,"
                    + " s_margbalance, s_availmargbalance, s_imgbalance, s_postdate) values (?, '6', ?, '1', 0, 0, 0, ?, 0, 0, ?)",
                    account, "C" + account, datesAndAmounts[i + 1], java.sql.Date.valueOf((String) datesAndAmounts[i]));
        }
    }

    /**
     * 100 units of PTT (market 1, close 40 on 2026-12-08) that an account of creditBalanceAccounts
     * holds under purpose 21 (pledged out) in mcsm, with a tpsv pledge factor of 75 for it.
     */
    public static void pledgedOutHolding(String account) throws Exception {
        clear("tst", "tmst", "tpsv");
        exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board, s_closeprice, s_closedate)"
                + " values ('PTT', 1, 'S', 'M', 40, '2026-12-08')");
        exec("insert into tmst (s_shareid, s_par, s_xchgmkt) values (1, 1, '1')");
        exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit, s_fifoamt)"
                + " values ('6', ?, ?, 'PTT', '21', 100, 0, 0)", "C" + account, account);
        exec("insert into tpsv (s_sharecode, s_custacct, s_custcode, s_effdate, s_enddate, s_valuefactor)"
                + " values ('PTT', '6', ?, '2026-01-01', '2099-12-31', 75)", "C" + account);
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
