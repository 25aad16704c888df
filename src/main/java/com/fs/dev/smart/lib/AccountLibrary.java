package com.fs.dev.smart.lib;

import com.fs.bean.EntityData;
import com.fs.bean.ExecuteData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TableContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.db.VTACCPAYMENTContent;
import com.fs.dev.smart.db.VTBANKBRANCHContent;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Look-ups of an account: its row in vtacc and vtaccstatus, its trading branch, marketing, team
 * and settlement ids, its payment and receive settings (vtaccpayment) and its configuration
 * (taccconfig). A missing row gives an empty content, never null.
 */
public class AccountLibrary {
    private GlobalBean global;
    /** The posting (SBA) connection, where the posted account changes (jcvb) are read. */
    private Connection sbaConnection;
    /** The payment (P) and receive (R) settings of the account last loaded, by trxtype. */
    private final Map<String, VTACCPAYMENTContent> payments = new HashMap<>();
    private final Map<String, VTACCPAYMENTContent> receives = new HashMap<>();

    public AccountLibrary() {
    }

    public AccountLibrary(GlobalBean global) {
        this.global = global;
    }

    public void setSbaConnection(Connection conn) {
        this.sbaConnection = conn;
    }

    /** The account of a custacct and custcode (vtacc), open accounts first. */
    public VTACCContent getVTAccountInfo(Connection conn, String custacct, String custcode) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * from vtacc ");
        knsql.append(" where v_custacct = ?custacct and v_custcode = ?custcode ");
        knsql.append(" order by v_closedate desc nulls first, v_account ");
        knsql.setParameter("custacct", custacct);
        knsql.setParameter("custcode", custcode);
        return fetchFirst(conn, knsql, new VTACCContent());
    }

    public AccountContent getAccountData(Connection conn, String account, String xchgmkt) throws Exception {
        return getAccountData(conn, account, xchgmkt, null, false);
    }

    /**
     * The account with its status in the market (vtacc, vtaccstatus, vtcust); a null or blank
     * market takes the first market of the account. With history and a date, the branch and
     * marketing id are those in force on the date: the old values of the first change posted
     * to jcvb that took effect after it.
     */
    public AccountContent getAccountData(Connection conn, String account, String xchgmkt, Date date, boolean history)
            throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select a.v_account, a.v_custacct, a.v_custcode, a.v_closedate, c.v_custtype, c.v_sharenetflag, ");
        knsql.append("       b.v_xchgmkt, b.v_acctstatus, b.v_branch, b.v_mktid, b.v_credittype, ");
        knsql.append("       b.v_acctnetflag, b.v_sharematchflag, b.v_shortsell, ");
        knsql.append("       b.v_sameday, b.v_yesterday, b.v_twodaybef, b.v_threedaybef ");
        knsql.append("  from vtacc a join vtaccstatus b on b.v_account = a.v_account ");
        knsql.append("  left join vtcust c on c.v_custcode = a.v_custcode ");
        knsql.append(" where a.v_account = ?account ");
        if (xchgmkt != null && xchgmkt.trim().length() > 0) {
            knsql.append("   and b.v_xchgmkt = ?xchgmkt ");
            knsql.setParameter("xchgmkt", xchgmkt);
        }
        knsql.append(" order by b.v_xchgmkt ");
        knsql.setParameter("account", account);
        AccountContent acc = fetchFirst(conn, knsql, new AccountContent());
        if (history && date != null && acc.getCustcode() != null) {
            retainChange(conn, acc, acc.getCustcode(), acc.getXchgmkt(), date, "oldbranch", "branch", "oldmktid", "mktid");
        }
        return acc;
    }

    public TRXContent getTrxInfo(Connection conn, String account, String xchgmkt) throws Exception {
        return getTrxInfo(conn, account, xchgmkt, null);
    }

    /**
     * The branch, marketing id, settlement id and team id that a trade of the account is booked
     * to: the account's status in the market, its customer's settlement id (vtcustinfo) and the
     * team of its marketing user (tus). With a date, those in force on the date (see jcvb).
     */
    public TRXContent getTrxInfo(Connection conn, String account, String xchgmkt, Date date) throws Exception {
        TRXContent trx = new TRXContent();
        String p = trx.getPrefix();
        KnSQL knsql = new KnSQL(this);
        knsql.append("select a.v_custcode, b.v_branch " + p + "trxbranch, b.v_mktid " + p + "trxmktid, ");
        knsql.append("       i.v_settleid " + p + "trxsettleid, u.s_teamid " + p + "trxteamid ");
        knsql.append("  from vtacc a join vtaccstatus b on b.v_account = a.v_account ");
        knsql.append("  left join vtcustinfo i on i.v_custcode = a.v_custcode ");
        knsql.append("  left join tus u on u.s_userid = b.v_mktid ");
        knsql.append(" where a.v_account = ?account and b.v_xchgmkt = ?xchgmkt ");
        knsql.setParameter("account", account);
        knsql.setParameter("xchgmkt", xchgmkt);
        trx.init(global);
        String custcode = null;
        try (ResultSet rs = knsql.executeQuery(conn)) {
            if (rs.next()) {
                custcode = rs.getString("v_custcode");
                trx.fetchResult(rs);
            }
        }
        if (date != null && custcode != null) {
            retainChange(conn, trx, custcode, xchgmkt, date, "oldbranch", "trxbranch", "oldmktid", "trxmktid",
                    "oldsettleid", "trxsettleid", "oldteamid", "trxteamid");
        }
        return trx;
    }

    /**
     * Puts into the content's fields (each pair: the jcvb column, less its s_, and the field) the
     * non-null old values of the first change of the customer in the market posted to jcvb with an effective date after the
     * date: the values that were in force on the date.
     */
    private void retainChange(Connection conn, TableContent content, String custcode, String xchgmkt, Date date,
            String... pairs) throws Exception {
        StringBuilder columns = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            columns.append(i == 0 ? "select " : ", ").append("s_").append(pairs[i]).append(' ')
                    .append(content.getPrefix()).append(pairs[i + 1]);
        }
        KnSQL knsql = new KnSQL(this);
        knsql.append(columns.toString());
        knsql.append("  from jcvb ");
        knsql.append(" where s_custcode = ?custcode and s_effdate > ?effdate and s_postdate is not null ");
        if (xchgmkt != null) {
            knsql.append("   and s_xchgmkt = ?xchgmkt ");
            knsql.setParameter("xchgmkt", xchgmkt);
        }
        knsql.append(" order by s_effdate ");
        knsql.setParameter("custcode", custcode);
        knsql.setParameter("effdate", date);
        try (ResultSet rs = knsql.executeQuery(sbaConnection != null ? sbaConnection : conn)) {
            if (rs.next()) {
                ExecuteData change = new ExecuteData();
                change.fetchResult(rs);
                content.retain(change, false);
            }
        }
    }

    /** True when the account (vtacc) has a close date on or before the date. */
    public boolean isAccountClosed(Connection conn, String account, Date date) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select v_closedate from vtacc where v_account = ?account ");
        knsql.setParameter("account", account);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            return rs.next() && rs.getDate("v_closedate") != null && !rs.getDate("v_closedate").after(date);
        }
    }

    /**
     * Loads the payment (rptype P) and receive (rptype R) settings of the account from
     * vtaccpayment, one by trxtype (TRADE, X, INT, ...); of several rows the latest effective
     * one stands. getPaymentInfo and getReceiveInfo answer from them.
     */
    public void loadRecPayInfo(Connection conn, String account) throws Exception {
        payments.clear();
        receives.clear();
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * from vtaccpayment where v_account = ?account ");
        knsql.append(" order by v_effdate nulls first ");
        knsql.setParameter("account", account);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            while (rs.next()) {
                VTACCPAYMENTContent pay = new VTACCPAYMENTContent();
                pay.init(global);
                pay.fetchResult(rs);
                ("R".equals(rs.getString("v_rptype")) ? receives : payments).put(rs.getString("v_transtype"), pay);
            }
        }
    }

    public VTACCPAYMENTContent getPaymentInfo(String trxtype) {
        VTACCPAYMENTContent pay = payments.get(trxtype);
        return pay != null ? pay : new VTACCPAYMENTContent();
    }

    public VTACCPAYMENTContent getReceiveInfo(String trxtype) {
        VTACCPAYMENTContent rec = receives.get(trxtype);
        return rec != null ? rec : new VTACCPAYMENTContent();
    }

    /** The bank, branch and company account of a clearing bank code (vtbankbranch). */
    public VTBANKBRANCHContent getVTBankBranch(Connection conn, String clearbankcode) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * from vtbankbranch where v_clearbankcode = ?clearbankcode ");
        knsql.setParameter("clearbankcode", clearbankcode);
        return fetchFirst(conn, knsql, new VTBANKBRANCHContent());
    }

    /**
     * The value of one configuration of the account in a market (taccconfig, which vtaccconfig
     * shows and ConfigLibrary writes): null when there is none, or when it takes effect after
     * the date.
     */
    public String getAccConfigString(Connection conn, String account, String xchgmkt, String category,
            String configname, Date date) throws Exception {
        return getAccStatusConfigData(conn, account, null, xchgmkt, category, configname, date).getString(configname);
    }

    /**
     * The configurations of the account in a market and category (taccconfig), each value under
     * its name: all of them, or the one named. With a product, only where the account trades
     * that product in the market (vtaccstatus); with a date, only those in effect on it.
     */
    public EntityData getAccStatusConfigData(Connection conn, String account, String product, String xchgmkt,
            String category, String configname, Date date) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_configname, s_colval from taccconfig c ");
        knsql.append(" where s_account = ?account and s_xchgmkt = ?xchgmkt and s_category = ?category ");
        if (product != null) {
            knsql.append("   and exists (select 1 from vtaccstatus s where s.v_account = c.s_account ");
            knsql.append("               and s.v_xchgmkt = c.s_xchgmkt and s.v_product = ?product) ");
            knsql.setParameter("product", product);
        }
        if (configname != null) {
            knsql.append("   and s_configname = ?configname ");
            knsql.setParameter("configname", configname);
        }
        if (date != null) {
            knsql.append("   and (s_effdate is null or s_effdate <= ?effdate) ");
            knsql.setParameter("effdate", date);
        }
        knsql.setParameter("account", account);
        knsql.setParameter("xchgmkt", xchgmkt);
        knsql.setParameter("category", category);
        EntityData config = new EntityData();
        try (ResultSet rs = knsql.executeQuery(conn)) {
            while (rs.next()) {
                config.getValues().put(rs.getString("s_configname"), rs.getString("s_colval"));
            }
        }
        return config;
    }

    /**
     * The account type that the front office knows for a custacct: the setting
     * FRONT_ACCTYPE.&lt;custacct&gt;, or the custacct itself where none is set.
     */
    public String getFront_Acctype(String custacct) {
        if (custacct == null) {
            return null;
        }
        Object front = GlobalVariable.getVariable("FRONT_ACCTYPE." + custacct.trim());
        return front != null ? front.toString() : custacct;
    }

    /** Fills the content from the first row of the query; left empty when there is none. */
    private <T extends TableContent> T fetchFirst(Connection conn, KnSQL knsql, T content) throws Exception {
        content.init(global);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            if (rs.next()) {
                content.fetchResult(rs);
            }
        }
        return content;
    }
}
