package com.fs.dev.smart.lib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.sba.template.JPoster;

import java.sql.Connection;
import java.sql.Date;

/**
 * Writes an account's settings to taccconfig, one row for each account, market, category and
 * setting, holding the value and the date it took effect (vtaccconfig shows them).
 */
public class ConfigLibrary extends JPoster {

    public ConfigLibrary() {
    }

    public ConfigLibrary(GlobalBean global) {
        setGlobalBean(global);
    }

    /** Sets the account's setting to the value from the date on; gives the rows written. */
    public int updateTAccConfig(Connection conn, String account, String xchgmkt, String category,
            String configname, String value, Date effdate) throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("update taccconfig set s_colval = ?colval, s_effdate = ?effdate ");
        sql.append(" where s_account = ?account and s_xchgmkt = ?xchgmkt ");
        sql.append("   and s_category = ?category and s_configname = ?configname ");
        sql.setParameter("colval", value);
        sql.setParameter("effdate", effdate);
        sql.setParameter("account", account);
        sql.setParameter("xchgmkt", xchgmkt);
        sql.setParameter("category", category);
        sql.setParameter("configname", configname);
        int rows = sql.executeUpdate(conn);
        if (rows == 0) {
            sql.clear();
            sql.append("insert into taccconfig (s_account, s_xchgmkt, s_category, s_configname, s_colval, s_effdate) ");
            sql.append("values (?account, ?xchgmkt, ?category, ?configname, ?colval, ?effdate) ");
            sql.setParameter("colval", value);
            sql.setParameter("effdate", effdate);
            sql.setParameter("account", account);
            sql.setParameter("xchgmkt", xchgmkt);
            sql.setParameter("category", category);
            sql.setParameter("configname", configname);
            rows = sql.executeUpdate(conn);
        }
        return rows;
    }

    /**
     * Sets one of the account's trading status settings (CANBUY, CANSELL ...). The programs read
     * them through the account's settings, so they are written to the same place.
     */
    public int updateTAccStatusConfig(Connection conn, String account, String xchgmkt, String category,
            String configname, String value, Date effdate) throws Exception {
        return updateTAccConfig(conn, account, xchgmkt, category, configname, value, effdate);
    }
}
