package com.fs.dev.smart.lib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerAddrContent;
import com.fs.dev.smart.db.CustomerFullContent;
import com.fs.dev.smart.db.CustomerNameContent;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Look-ups of a customer: its names and type (tcust), its details (tcustinfo), its contact
 * (tcustaddr) and its flags (tcustconfig). A missing row gives an empty content, never null.
 */
public class CustomerLibrary {
    /** The customer whose flags getCustomerFlagString reads. */
    private String custcode;

    public CustomerLibrary() {
    }

    public CustomerLibrary(GlobalBean global) {
    }

    public CustomerLibrary(GlobalBean global, String custcode) {
        this.custcode = custcode;
    }

    /** The customer's type, front-office type and English title and names (tcust). */
    public CustomerNameContent getCustomerNameInfo(Connection conn, String custcode) throws Exception {
        CustomerNameContent name = new CustomerNameContent();
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_custtype, s_frontcusttype, s_etitle, s_ename, s_esurname ");
        knsql.append("  from tcust where s_custcode = ?custcode ");
        knsql.setParameter("custcode", custcode);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            if (rs.next()) {
                name.setCusttype(rs.getString("s_custtype"));
                name.setFrontcusttype(rs.getString("s_frontcusttype"));
                name.setEtitle(rs.getString("s_etitle"));
                name.setEname(rs.getString("s_ename"));
                name.setEsurname(rs.getString("s_esurname"));
            }
        }
        return name;
    }

    /** The customer's person code and custodian (tcustinfo). */
    public CustomerFullContent getCustomerFullInfo(Connection conn, String custcode) throws Exception {
        CustomerFullContent full = new CustomerFullContent();
        KnSQL knsql = new KnSQL(this);
        knsql.append("select i.s_personcode, i.s_custodianflag, i.s_custodianid ");
        knsql.append("  from tcust c left join tcustinfo i on i.s_custcode = c.s_custcode ");
        knsql.append(" where c.s_custcode = ?custcode ");
        knsql.setParameter("custcode", custcode);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            if (rs.next()) {
                full.setPersoncode(rs.getString("s_personcode"));
                full.setCustodianflag(rs.getString("s_custodianflag"));
                full.setCustodianid(rs.getString("s_custodianid"));
            }
        }
        return full;
    }

    /** How the account in the market is contacted, and its fax numbers (tcustaddr). */
    public CustomerAddrContent getCustomerAddressInfo(Connection conn, String account, String xchgmkt)
            throws Exception {
        CustomerAddrContent addr = new CustomerAddrContent();
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_contractmethod, s_faxno1, s_faxno2 ");
        knsql.append("  from tcustaddr where s_account = ?account and s_xchgmkt = ?xchgmkt ");
        knsql.setParameter("account", account);
        knsql.setParameter("xchgmkt", xchgmkt);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            if (rs.next()) {
                addr.setContractmethod(rs.getString("s_contractmethod"));
                addr.setFaxno1(rs.getString("s_faxno1"));
                addr.setFaxno2(rs.getString("s_faxno2"));
            }
        }
        return addr;
    }

    /**
     * The value of one flag of this library's customer (tcustconfig): the one in force on the
     * date, the latest one when the date is null; null when there is none.
     */
    public String getCustomerFlagString(Connection conn, String category, String configname, Date date)
            throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_colval from tcustconfig ");
        knsql.append(" where s_custcode = ?custcode and s_category = ?category and s_configname = ?configname ");
        if (date != null) {
            knsql.append("   and (s_effdate is null or s_effdate <= ?effdate) ");
            knsql.setParameter("effdate", date);
        }
        knsql.append(" order by s_effdate desc nulls last ");
        knsql.setParameter("custcode", custcode);
        knsql.setParameter("category", category);
        knsql.setParameter("configname", configname);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            return rs.next() ? rs.getString("s_colval") : null;
        }
    }
}
