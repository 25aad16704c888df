package com.fs.dev.smart.lib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TNVTFContent;
import com.fs.sba.template.JPoster;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Share look-ups for the posts: the share master (tst, tmst, tmst2), close prices (tsp),
 * multipliers (tnst), NVDR data (tnvtf) and margin rates. A unit that hands the library its own
 * context calls obtain(unit), which JPoster gives.
 * <p>
 * Margin rates: tsm holds the ordinary rate of a share (type MR); tcmst holds the credit-balance
 * rate of a share, type MC for the long side (rate kinds 1 to 3: initial, call, force sell) and
 * MS for the short side (kinds 4 to 6); tcmr holds the customer's adjustment
 * (s_adjustinitialrate), which is added to the rate when the rate flag is "1".
 * <p>
 * Reference types: trefer gives, for a side (C: shares, A: cash), a reference type, a purpose (or
 * subtype) and a market, whether the reference brings in (inflag "1") and the order in which it
 * cuts open lots; trefermatch lists, by the customer's net flag and the in flag, the type and
 * purpose of the open lots the reference may match.
 */
public class StockLibrary extends JPoster {

    public StockLibrary() {
    }

    public StockLibrary(GlobalBean global) {
        setGlobalBean(global);
    }

    public StockLibrary(GlobalBean global, PostSystemValue ps) {
        this(global);
        PS = ps;
    }

    /** The share's master data; every field stays null when the share is not in tst. */
    public SharecodeContent getSharecodeInfo(Connection conn, String sharecode) throws Exception {
        SharecodeContent share = new SharecodeContent();
        KnSQL sql = new KnSQL(this);
        sql.append("select tst.s_sharecode, tst.s_sharetype, tst.s_board, tst.s_dwcantrade, tmst.s_par, ");
        sql.append("       tmst.s_xchgmkt, tmst.s_sdcflag, tmst.s_dutyflag, tmst.s_fundtaxexempt, tmst2.s_boardlot ");
        sql.append("  from tst join tmst on tmst.s_shareid = tst.s_shareid ");
        sql.append("  left join tmst2 on tmst2.s_shareid = tst.s_shareid ");
        sql.append(" where tst.s_sharecode = ?sharecode ");
        sql.setParameter("sharecode", sharecode);
        try (ResultSet rs = sql.executeQuery(conn)) {
            if (rs.next()) {
                share.setSharecode(rs.getString("s_sharecode"));
                share.setSharetype(rs.getString("s_sharetype"));
                share.setBoard(rs.getString("s_board"));
                share.setDwcantrade(rs.getString("s_dwcantrade"));
                share.setPar(rs.getString("s_par"));
                share.setXchgmkt(rs.getString("s_xchgmkt"));
                share.setSdcflag(rs.getString("s_sdcflag"));
                share.setDutyflag(rs.getString("s_dutyflag"));
                share.setFundtaxexempt(rs.getString("s_fundtaxexempt"));
                share.setBoardlot(rs.getInt("s_boardlot"));
            }
        }
        return share;
    }

    /** The share's tnvtf row; an empty bean when it has none. */
    public TNVTFContent getTnvtfInfo(Connection conn, String sharecode) throws Exception {
        TNVTFContent tnvtf = new TNVTFContent();
        tnvtf.init(getGlobal());
        KnSQL sql = new KnSQL(this);
        sql.append("select * from tnvtf where s_sharecode = ?sharecode ");
        sql.setParameter("sharecode", sharecode);
        try (ResultSet rs = sql.executeQuery(conn)) {
            if (rs.next()) {
                tnvtf.fetchResult(rs);
            }
        }
        return tnvtf;
    }

    /** The share's ordinary margin rate (tsm, type MR) in force on the date, or null. */
    public BigDecimal getSharemarginRate(Connection conn, String sharecode, Date date) throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("select s_margrate from tsm ");
        sql.append(" where s_type = 'MR' and s_sharecode = ?sharecode ");
        sql.append("   and s_effdate <= ?pdate and s_enddate >= ?pdate ");
        sql.append(" order by s_effdate desc ");
        sql.setParameter("sharecode", sharecode);
        sql.setParameter("pdate", date);
        return firstDecimal(sql, conn, "s_margrate");
    }

    /** The close price of the last tsp row on or before the date; zero when there is none. */
    public BigDecimal getClosePrice(Connection conn, String sharecode, Date date) throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("select s_closeprice from tsp ");
        sql.append(" where s_sharecode = ?sharecode and s_closedate <= ?pdate ");
        sql.append(" order by s_closedate desc ");
        sql.setParameter("sharecode", sharecode);
        sql.setParameter("pdate", date);
        BigDecimal price = firstDecimal(sql, conn, "s_closeprice");
        return price == null ? BigDecimal.ZERO : price;
    }

    /** The share's multiplier from tnst, or null when tnst has no row for it. */
    public BigDecimal getMultiplier(Connection conn, String sharecode) throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("select s_multiplier from tnst where s_sharecode = ?sharecode ");
        sql.setParameter("sharecode", sharecode);
        return firstDecimal(sql, conn, "s_multiplier");
    }

    /**
     * The share's credit-balance rate (tcmst) in force on the date: type MC for rate kinds 1 to 3,
     * MS for kinds 4 to 6. Null when the share has none.
     */
    public BigDecimal getShareCBMarginRate(Connection conn, String sharecode, Date date, String kind) throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("select s_margrate from tcmst ");
        sql.append(" where s_type = ?type and s_sharecode = ?sharecode ");
        sql.append("   and s_effdate <= ?pdate and s_enddate >= ?pdate ");
        sql.append(" order by s_effdate desc ");
        sql.setParameter("type", isShortKind(kind) ? "MS" : "MC");
        sql.setParameter("sharecode", sharecode);
        sql.setParameter("pdate", date);
        return firstDecimal(sql, conn, "s_margrate");
    }

    /** Whether the share has a credit-balance rate of that kind in force on the date. */
    public boolean findShareCB_Marginable(Connection conn, String sharecode, Date date, String kind) throws Exception {
        return getShareCBMarginRate(conn, sharecode, date, kind) != null;
    }

    /**
     * The credit-balance rate of a kind for a customer. With a share code, the share's tcmst
     * rate, or the given rate when the share has none; with an empty share code, the given rate
     * (the company's level). With flag "1" the customer's tcmr adjustment is added. Null when
     * there is no rate.
     */
    public BigDecimal findCBMarginRate(Connection conn, String custacct, String custcode, String sharecode,
            BigDecimal rate, Date date, String kind, String flag) throws Exception {
        BigDecimal result = rate;
        if (sharecode != null && !sharecode.trim().isEmpty()) {
            BigDecimal shareRate = getShareCBMarginRate(conn, sharecode, date, kind);
            if (shareRate != null) {
                result = shareRate;
            }
        }
        return adjust(conn, custacct, custcode, result, date, flag);
    }

    /**
     * The ordinary margin rate for a customer: the share's tsm rate, or the given base rate when
     * the share has none; with flag "1" the customer's tcmr adjustment is added. Null when there is
     * no rate.
     */
    public BigDecimal findMarginRate(Connection conn, String custacct, String custcode, String sharecode,
            BigDecimal baserate, Date date, String flag) throws Exception {
        BigDecimal result = getSharemarginRate(conn, sharecode, date);
        return adjust(conn, custacct, custcode, result == null ? baserate : result, date, flag);
    }

    /** The reference's in flag ("1": it brings in, "0": it takes out), or null when trefer lacks it. */
    public String getInFlag(Connection conn, String side, String reftype, String purpose, String xchgmkt)
            throws Exception {
        KnSQL sql = referSQL("s_inflag", side, reftype, purpose);
        sql.append("   and s_xchgmkt = ?xchgmkt ");
        sql.setParameter("xchgmkt", xchgmkt);
        try (ResultSet rs = sql.executeQuery(conn)) {
            return rs.next() ? rs.getString("s_inflag") : null;
        }
    }

    /** The order in which the reference cuts open lots; 0 when trefer lacks it. */
    public int getCutOrder(Connection conn, String side, String reftype, String purpose) throws Exception {
        KnSQL sql = referSQL("s_cutorder", side, reftype, purpose);
        sql.append(" order by s_xchgmkt ");
        try (ResultSet rs = sql.executeQuery(conn)) {
            return rs.next() ? rs.getInt("s_cutorder") : 0;
        }
    }

    /**
     * The type and purpose codes (type followed by purpose, comma separated) of the open lots that
     * the reference may match; empty when there are none.
     */
    public String getMatchSet(Connection conn, String side, String reftype, String purpose, String xchgmkt,
            String netflag, String inflag) throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("select s_matchreftype, s_matchpurpose from trefermatch ");
        sql.append(" where s_side = ?side and s_reftype = ?reftype and s_purpose = ?purpose ");
        sql.append("   and s_xchgmkt = ?xchgmkt and s_netflag = ?netflag and s_inflag = ?inflag ");
        sql.append(" order by s_matchreftype, s_matchpurpose ");
        sql.setParameter("side", side);
        sql.setParameter("reftype", reftype);
        sql.setParameter("purpose", purpose);
        sql.setParameter("xchgmkt", xchgmkt);
        sql.setParameter("netflag", netflag);
        sql.setParameter("inflag", inflag);
        StringBuilder set = new StringBuilder();
        try (ResultSet rs = sql.executeQuery(conn)) {
            while (rs.next()) {
                set.append(set.length() == 0 ? "" : ",").append(rs.getString("s_matchreftype").trim())
                        .append(rs.getString("s_matchpurpose"));
            }
        }
        return set.toString();
    }

    private KnSQL referSQL(String column, String side, String reftype, String purpose) {
        KnSQL sql = new KnSQL(this);
        sql.append("select " + column + " from trefer ");
        sql.append(" where s_side = ?side and s_reftype = ?reftype and s_purpose = ?purpose ");
        sql.setParameter("side", side);
        sql.setParameter("reftype", reftype);
        sql.setParameter("purpose", purpose);
        return sql;
    }

    private BigDecimal adjust(Connection conn, String custacct, String custcode, BigDecimal rate, Date date,
            String flag) throws Exception {
        if (rate == null || !"1".equals(flag)) {
            return rate;
        }
        KnSQL sql = new KnSQL(this);
        sql.append("select s_adjustinitialrate from tcmr ");
        sql.append(" where s_custacct = ?custacct and s_custcode = ?custcode ");
        sql.append("   and s_effdate <= ?pdate and s_enddate >= ?pdate ");
        sql.append(" order by s_effdate desc ");
        sql.setParameter("custacct", custacct);
        sql.setParameter("custcode", custcode);
        sql.setParameter("pdate", date);
        BigDecimal adjustment = firstDecimal(sql, conn, "s_adjustinitialrate");
        return adjustment == null ? rate : rate.add(adjustment);
    }

    private static boolean isShortKind(String kind) {
        return "4".equals(kind) || "5".equals(kind) || "6".equals(kind);
    }

    private static BigDecimal firstDecimal(KnSQL sql, Connection conn, String column) throws Exception {
        try (ResultSet rs = sql.executeQuery(conn)) {
            return rs.next() ? rs.getBigDecimal(column) : null;
        }
    }
}
