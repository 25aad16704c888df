package com.fs.dev.smart.lib;

import com.fs.bean.misc.KnSQL;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Company look-ups: the branches (tbranch, whose head office row has s_headoffice '1') and the
 * company's settings in tcc2 (category COMPANY).
 */
public class CompanyLibrary {

    /** The branch's English name, or null when the branch is not in tbranch. */
    public static String getBranchInfo(Connection conn, String branch) throws Exception {
        KnSQL sql = new KnSQL();
        sql.append("select s_ename from tbranch where s_branch = ?branch ");
        sql.setParameter("branch", branch);
        return first(sql, conn, "s_ename");
    }

    /** The head office's branch code, or null when no branch is marked as head office. */
    public static String getHeadOffice(Connection conn) throws Exception {
        KnSQL sql = new KnSQL();
        sql.append("select s_branch from tbranch where s_headoffice = '1' order by s_branch ");
        return first(sql, conn, "s_branch");
    }

    /** The company's BROKERFLAG setting in force today ("1": the company is a broker), or null. */
    public static String getBrokerFlag(Connection conn) throws Exception {
        return new DBLibrary().getTCC2String(conn, "BROKERFLAG", "COMPANY", new Date(System.currentTimeMillis()));
    }

    private static String first(KnSQL sql, Connection conn, String column) throws Exception {
        try (ResultSet rs = sql.executeQuery(conn)) {
            return rs.next() ? rs.getString(column) : null;
        }
    }
}
