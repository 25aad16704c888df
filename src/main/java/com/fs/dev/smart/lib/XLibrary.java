package com.fs.dev.smart.lib;

import com.fs.bean.EntityData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.TCAXContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Look-ups of the X (benefit) posts: XD, XM, XO, XR, XS, XE and XZ.
 * <ul>
 * <li>tcax: a customer's X settings for a market, board and X type (xname "0": the units go to
 * the company side, else to the customer's; taxexempt, fundtaxexempt).</li>
 * <li>txx2: for an X type, the holdings of a customer account type and purpose (of one share,
 * or of every share when s_sharecode is null) that are posted under a son account type and
 * purpose.</li>
 * <li>A share with events of more than one X type on the same X date has the type XA.</li>
 * </ul>
 * It extends the unit template so that the work table tempmcsm has the name the units read.
 */
public class XLibrary extends SBAPostUnit {
    private static final String[] XTABLES = {"txd", "txm", "txo", "txr", "txs", "txe", "txz"};

    public XLibrary() {
    }

    public XLibrary(GlobalBean global) {
        setGlobalBean(global);
    }

    /** The customer's tcax row; an empty bean when there is none. */
    public TCAXContent getXAccountData(Connection conn, String custacct, String custcode, String xchgmkt,
            String board, String xtype) throws Exception {
        TCAXContent tcax = new TCAXContent();
        tcax.init(getGlobal());
        KnSQL sql = new KnSQL(this);
        sql.append("select * from tcax ");
        sql.append(" where s_custacct = ?custacct and s_custcode = ?custcode and s_xchgmkt = ?xchgmkt ");
        sql.append("   and s_board = ?board and s_xtype = ?xtype ");
        sql.setParameter("custacct", custacct);
        sql.setParameter("custcode", custcode);
        sql.setParameter("xchgmkt", xchgmkt);
        sql.setParameter("board", board);
        sql.setParameter("xtype", xtype);
        try (ResultSet rs = sql.executeQuery(conn)) {
            if (rs.next()) {
                tcax.fetchResult(rs);
            }
        }
        return tcax;
    }

    /**
     * The customer's xname for the X type, read from tcax on the center connection; null when
     * the customer has no setting.
     */
    public String find_Xname(Connection conn, Connection refconn, String custacct, String custcode, String xchgmkt,
            String board, String xtype, String purpose, Date pdate) throws Exception {
        return getXAccountData(refconn, custacct, custcode, xchgmkt, board, xtype).getXname();
    }

    /** XA when the share has events of more than one X type on the X date, else the type given. */
    public String findX_defaultxtype(Connection conn, String sharecode, Date xdate, String xtype, Date pdate)
            throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("select count(*) s_count from (");
        for (int i = 0; i < XTABLES.length; i++) {
            sql.append(i == 0 ? "" : " union ");
            sql.append("select '" + XTABLES[i] + "' from " + XTABLES[i]);
            sql.append(" where s_sharecode = ?sharecode and s_xdate = ?xdate");
        }
        sql.append(") x ");
        sql.setParameter("sharecode", sharecode);
        sql.setParameter("xdate", xdate);
        try (ResultSet rs = sql.executeQuery(conn)) {
            return rs.next() && rs.getInt("s_count") > 1 ? "XA" : xtype;
        }
    }

    /** Whether txx2 moves the holding to a son account type and purpose. */
    public boolean is_chgXacct(Connection conn, String xtype, String custacct, String sharecode, String purpose)
            throws Exception {
        return get_Sonpurpose(conn, xtype, custacct, sharecode, purpose).getSoncustacct() != null;
    }

    /** The txx2 row of the holding, the share's own before the one for every share; empty when none. */
    public TXX2Content get_Sonpurpose(Connection conn, String xtype, String custacct, String sharecode,
            String purpose) throws Exception {
        TXX2Content txx = new TXX2Content();
        txx.init(getGlobal());
        KnSQL sql = new KnSQL(this);
        sql.append("select * from txx2 ");
        sql.append(" where s_xtype = ?xtype and s_custacct = ?custacct and s_purpose = ?purpose ");
        sql.append("   and (s_sharecode = ?sharecode or s_sharecode is null) ");
        sql.append(" order by s_sharecode nulls last ");
        sql.setParameter("xtype", xtype);
        sql.setParameter("custacct", custacct);
        sql.setParameter("purpose", purpose);
        sql.setParameter("sharecode", sharecode);
        try (ResultSet rs = sql.executeQuery(conn)) {
            if (rs.next()) {
                txx.fetchResult(rs);
            }
        }
        return txx;
    }

    /**
     * Whether holdings of the purpose take part in the X event: purposes 0x always, purposes 1x
     * only when the event falls on the XR (the share's xonxr flag "1").
     */
    public boolean is_Okpurpose(Connection conn, String xtype, String purpose, String xonxr) throws Exception {
        if (purpose == null || purpose.isEmpty()) {
            return false;
        }
        return purpose.charAt(0) == '0' || (purpose.charAt(0) == '1' && "1".equals(xonxr));
    }

    /**
     * Builds the work table tempmcsm: the share's mcsm rows whose purpose takes part in the event
     * (is_Okpurpose). With fn_flag "0" the units are those of now; with another flag they are
     * those at the end of pdate, taken from the last htu row posted by then for each holding that
     * moved after pdate (zero when it had none).
     */
    public void create_TempMCSM(Connection conn, String sharecode, Date pdate, String xtype, String fn_flag,
            String xonxr) throws Exception {
        String tempmcsm = getTableName(conn, "tempmcsm");
        KnSQL sql = new KnSQL(this);
        sql.append("drop table if exists " + tempmcsm);
        sql.executeUpdate(conn);
        sql.clear();
        sql.append("create temporary table " + tempmcsm + " as select * from mcsm ");
        sql.append(" where s_sharecode = ?sharecode ");
        sql.append("   and (s_purpose like '0%' or (s_purpose like '1%' and ?xonxr = '1')) ");
        sql.setParameter("sharecode", sharecode);
        sql.setParameter("xonxr", xonxr);
        sql.executeUpdate(conn);
        if ("0".equals(fn_flag)) {
            return;
        }
        String match = " h.s_custacct = m.s_custacct and h.s_custcode = m.s_custcode and h.s_account = m.s_account"
                + " and h.s_sharecode = m.s_sharecode and h.s_purpose = m.s_purpose and h.s_canceldate is null";
        sql.clear();
        sql.append("update " + tempmcsm + " m set ");
        sql.append("  s_positiveunit = coalesce((select h.s_cfpositiveunit from htu h where" + match);
        sql.append("     and h.s_postdate <= ?pdate order by h.s_seqno desc limit 1), 0), ");
        sql.append("  s_negativeunit = coalesce((select h.s_cfnegativeunit from htu h where" + match);
        sql.append("     and h.s_postdate <= ?pdate order by h.s_seqno desc limit 1), 0) ");
        sql.append(" where exists (select 1 from htu h where" + match + " and h.s_postdate > ?pdate) ");
        sql.setParameter("pdate", pdate);
        sql.executeUpdate(conn);
    }

    /**
     * Adds the units and amounts to the holding's mcsm row (made when it has none) and gives
     * its balances after: posunit, negunit, mavgamt and fifoamt.
     */
    public EntityData updateMcsm(Connection conn, String custacct, String custcode, String account, String sharecode,
            String purpose, BigDecimal posunit, BigDecimal negunit, BigDecimal mavgamt, BigDecimal fifoamt)
            throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("update mcsm set s_positiveunit = coalesce(s_positiveunit, 0) + ?posunit, ");
        sql.append("       s_negativeunit = coalesce(s_negativeunit, 0) + ?negunit, ");
        sql.append("       s_mavgamt = coalesce(s_mavgamt, 0) + ?mavgamt, s_fifoamt = coalesce(s_fifoamt, 0) + ?fifoamt ");
        sql.append(" where s_custacct = ?custacct and s_custcode = ?custcode and s_account = ?account ");
        sql.append("   and s_sharecode = ?sharecode and s_purpose = ?purpose ");
        setHolding(sql, custacct, custcode, account, sharecode, purpose, posunit, negunit, mavgamt, fifoamt);
        if (sql.executeUpdate(conn) == 0) {
            sql.clear();
            sql.append("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, ");
            sql.append("       s_positiveunit, s_negativeunit, s_mavgamt, s_fifoamt) ");
            sql.append("values (?custacct, ?custcode, ?account, ?sharecode, ?purpose, ?posunit, ?negunit, ?mavgamt, ?fifoamt) ");
            setHolding(sql, custacct, custcode, account, sharecode, purpose, posunit, negunit, mavgamt, fifoamt);
            sql.executeUpdate(conn);
        }
        sql.clear();
        sql.append("select s_positiveunit posunit, s_negativeunit negunit, s_mavgamt mavgamt, s_fifoamt fifoamt ");
        sql.append("  from mcsm where s_custacct = ?custacct and s_custcode = ?custcode and s_account = ?account ");
        sql.append("   and s_sharecode = ?sharecode and s_purpose = ?purpose ");
        setHolding(sql, custacct, custcode, account, sharecode, purpose, posunit, negunit, mavgamt, fifoamt);
        EntityData balance = new EntityData();
        try (ResultSet rs = sql.executeQuery(conn)) {
            if (rs.next()) {
                for (String column : new String[] {"posunit", "negunit", "mavgamt", "fifoamt"}) {
                    balance.getValues().put(column, rs.getBigDecimal(column));
                }
            }
        }
        return balance;
    }

    private static void setHolding(KnSQL sql, String custacct, String custcode, String account, String sharecode,
            String purpose, BigDecimal posunit, BigDecimal negunit, BigDecimal mavgamt, BigDecimal fifoamt) {
        sql.setParameter("custacct", custacct);
        sql.setParameter("custcode", custcode);
        sql.setParameter("account", account);
        sql.setParameter("sharecode", sharecode);
        sql.setParameter("purpose", purpose);
        sql.setParameter("posunit", zero(posunit));
        sql.setParameter("negunit", zero(negunit));
        sql.setParameter("mavgamt", zero(mavgamt));
        sql.setParameter("fifoamt", zero(fifoamt));
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
