package com.fs.dev.smart.lib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.TCBRContent;
import com.fs.dev.smart.db.TCBSContent;
import com.fs.sba.template.JPoster;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

/**
 * Credit-balance (JCBL) look-ups: the balance rule of a transaction (tcbr), the next state of a
 * balance row (tcbs) and the sequence numbers of an account's JCBL rows.
 */
public class JCBLCreditBalanceLibrary extends JPoster {
    /** A sequence number is the post date (yyyyMMdd) followed by 16 digits. */
    private static final BigDecimal DAY_WIDTH = new BigDecimal("10000000000000000");

    public JCBLCreditBalanceLibrary() {
    }

    public JCBLCreditBalanceLibrary(GlobalBean global) {
        setGlobalBean(global);
    }

    /** The tcbr rule of the transaction; an empty bean (null cbreftype) when none matches. */
    public TCBRContent find_CBrule(Connection conn, String cbreftype, String transtype1, String transtype2,
            String subtype, String reverseflag) throws Exception {
        TCBRContent rule = new TCBRContent();
        rule.init(getGlobal());
        KnSQL sql = new KnSQL(this);
        sql.append("select * from tcbr ");
        sql.append(" where s_cbreftype = ?cbreftype and s_transtype1 = ?transtype1 ");
        sql.append("   and s_transtype2 = ?transtype2 and s_subtype = ?subtype ");
        sql.append("   and s_reverseflag = ?reverseflag ");
        sql.setParameter("cbreftype", cbreftype);
        sql.setParameter("transtype1", transtype1);
        sql.setParameter("transtype2", transtype2);
        sql.setParameter("subtype", subtype);
        sql.setParameter("reverseflag", reverseflag);
        try (ResultSet rs = sql.executeQuery(conn)) {
            if (rs.next()) {
                rule.fetchResult(rs);
            }
        }
        return rule;
    }

    /** The tcbs state that follows the transaction; an empty bean when none matches. */
    public TCBSContent find_CBstate(Connection conn, String cbreftype, String transtype1, String transtype2,
            String subtype) throws Exception {
        TCBSContent state = new TCBSContent();
        state.init(getGlobal());
        KnSQL sql = new KnSQL(this);
        sql.append("select * from tcbs ");
        sql.append(" where s_cbreftype = ?cbreftype and s_transtype1 = ?transtype1 ");
        sql.append("   and s_transtype2 = ?transtype2 and s_subtype = ?subtype ");
        sql.setParameter("cbreftype", cbreftype);
        sql.setParameter("transtype1", transtype1);
        sql.setParameter("transtype2", transtype2);
        sql.setParameter("subtype", subtype);
        try (ResultSet rs = sql.executeQuery(conn)) {
            if (rs.next()) {
                state.fetchResult(rs);
            }
        }
        return state;
    }

    /**
     * The next JCBL sequence number of the account on the date: one above the account's highest
     * number of that day, the day's first being yyyyMMdd followed by ...0001.
     */
    public BigDecimal genjcblseqno(Connection conn, Date pdate, String account) throws Exception {
        BigDecimal first = new BigDecimal(new SimpleDateFormat("yyyyMMdd").format(pdate)).multiply(DAY_WIDTH);
        KnSQL sql = new KnSQL(this);
        sql.append("select max(s_seqno) s_seqno from jcbl ");
        sql.append(" where s_account = ?account and s_seqno >= ?first and s_seqno < ?next ");
        sql.setParameter("account", account);
        sql.setParameter("first", first);
        sql.setParameter("next", first.add(DAY_WIDTH));
        try (ResultSet rs = sql.executeQuery(conn)) {
            BigDecimal last = rs.next() ? rs.getBigDecimal("s_seqno") : null;
            return (last == null ? first : last).add(BigDecimal.ONE);
        }
    }
}
