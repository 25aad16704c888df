/*
 * Copies each live suborder's s_life into s_refgrpflag on the current day's trade rows.
 * retrieveJBO selects jbo rows whose s_life is M or P and whose s_confirmunit is positive. For
 * each such row, post calls updateRefgrpflag on htr, htrl, jtr and jtrl, matching s_orderno to the
 * row's s_suborderno and s_refdate to PS.KNDATE. The per-table counts are summed, logged and
 * returned.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SBTP042 extends SBAPost {

    public SBTP042() {
        super("SBTP042");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBTP042");
    }

    /**
     * The main program for SBTP042 to be run in the command line
     * 
     * @param args
     *            the array of command-line arguments
     */
    public static void main(String[] args) {
        // Exits with 1 on any exception, printing the error code for SQLException, and with 0
        // otherwise.
        try {
            if (args.length > 0) {
                SBTP042 poster = new SBTP042();
                poster.setConnectionPool(false);
                poster.mainpost(args);
            } else {
                SBTP042.usage();
            }
        } catch (SQLException e) {
            e.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + e.getErrorCode());
            System.exit(1);
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Display command-line usage of SBTP042
     */
    public static void usage() {
        SBAPost.usage(SBTP042.class);
        SBTP042.usageInfo();
    }

    /**
     * Obtain SBTP042 class version
     * 
     * @return the string represents SBTP042 version number like returned from
     *         the static text in any form or the result reference by $Format-Date$
     */
    @Override
    public String fetchVersion() {
        return super.fetchVersion() + SBTP042.class + "=$Revision: 1.1 $\n";
    }

    public String getInformation() {
        return "Post of SBTP042";
    }

    /**
     * Returns the total rows updated across the four tables. For example, a suborder matching 1
     * htr row and 2 jtr rows adds 3.
     */
    public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
        int rowinsert = 0;
        int rowinsertHTR = 0;
        int rowinsertHTRL = 0;
        int rowinsertJTR = 0;
        int rowinsertJTRL = 0;
        ResultSet tjbo = retrieveJBO(conn);
        // A null cursor counts as nothing to do: post returns 0 without writing the count logs.
        if (tjbo == null) {
            return rowinsert;
        }
        try {
            // The four updates run while the jbo cursor is still open on the same connection.
            while (tjbo.next()) {
                rowinsertHTR += updateRefgrpflag(conn, "htr", tjbo); //HTR
                rowinsertHTRL += updateRefgrpflag(conn, "htrl", tjbo); // HTRL
                rowinsertJTR += updateRefgrpflag(conn, "jtr", tjbo); // JTR
                rowinsertJTRL += updateRefgrpflag(conn, "jtrl", tjbo); // JTRL
            }
        } finally {
            // The statement is fetched before the result set is closed, because JDBC's
            // getStatement throws on a closed result set. The finally block closes both even when
            // an update fails.
            Statement stmt = tjbo.getStatement();
            tjbo.close();
            if (stmt != null) {
                stmt.close();
            }
        }
        rowinsert = rowinsertHTR + rowinsertHTRL + rowinsertJTR + rowinsertJTRL;
        this.log("Update HTR = " + (rowinsertHTR) + " rows, Update HTRL = " + (rowinsertHTRL) + " rows");
        this.log("Update JTR = " + (rowinsertJTR) + " rows, Update JTRL = " + (rowinsertJTRL) + " rows");
        this.log("All Update = " + (rowinsert));
        return rowinsert;
    }

    public ResultSet retrieveJBO(Connection conn) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_life, s_suborderno ");
        knsql.append("  from jbo ");
        knsql.append(" where s_life in ('M','P') ");
        knsql.append("   and s_confirmunit > 0 ");
        return knsql.executeQuery(conn);
    }
     
    /**
     * The table name is joined into the SQL text rather than bound. Only the four literal names
     * from post reach it; the values are bound as parameters.
     */
    public int updateRefgrpflag(Connection conn, String _table, ResultSet rs) throws Exception {
        KnSQL knsql = new KnSQL(this);        
        knsql.append("update ");
        knsql.append(_table);
        knsql.append("   set s_refgrpflag = ?s_refgrpflag ");
        knsql.append(" where s_refdate = ?s_refdate ");
        knsql.append("   and s_orderno = ?s_orderno ");
        knsql.setParameter("s_refgrpflag", rs.getString("s_life"));
        knsql.setParameter("s_refdate", PS.KNDATE);
        // s_suborderno is read as an int and compared against s_orderno.
        knsql.setParameter("s_orderno", rs.getInt("s_suborderno"));
        return knsql.executeUpdate(conn);
    }
}
