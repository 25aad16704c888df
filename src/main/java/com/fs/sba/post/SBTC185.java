/*
 * Exports PIN data for customers with an active portal registration to a fixed-width file. post
 * reads a reference setting, and create_temp copies the matching tpa rows into a temporary table
 * using the SQL form the connection's database needs. updateOut then joins that table with open
 * accounts and writes one line per row. create_temp must run before updateOut, because both
 * resolve the same temp table name and the export reads what create_temp wrote.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SBTC185 extends SBAExport {

    /**
     * post replaces this with an instance bound to the global settings, and updateOut uses that
     * replacement for each account lookup.
     */
    private AccountLibrary alib = new AccountLibrary();
    private String g_keepthdval;

    public SBTC185() {
        super("SBTC185");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBTC185");
        setExportfile("ocus_pin.dat");
    }

    /**
     * Exits with 1 after any exception and with 0 otherwise, including when only usage is printed.
     */
    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                SBTC185 poster = new SBTC185();
                poster.setConnectionPool(false);
                poster.mainpost(args);
            } else {
                usage();
            }
        } catch (SQLException ex) {
            ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + ex.getErrorCode());
            System.exit(1);
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
        System.exit(0);
    }

    public static void usage() {
        usage(SBTC185.class);
        usageInfo();
    }

    /**
     * Reads KEEPTHDVAL for the post date; the values 0 and 1 both end as "0", and any other value
     * is kept as read.
     */
    public void sbtp185s_prepareTCC2(Connection conn)
            throws Exception {
        g_keepthdval = dblib.getTCC2String(conn, "KEEPTHDVAL", "REFERENCE", PS.KNDATE);
        if (butil.isInset(g_keepthdval, "0,1", ",")) {
            g_keepthdval = "0";
        }
    }

    @Override
    public String fetchVersion() {
        return super.fetchVersion() + (SBTC185.class) + "=$Revision: 1.1 $" + "\n";
    }

    public String getInformation() {
        return "Export of SBTC185";
    }

    protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
        log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
        log("Current Time : [" + String.valueOf(BeanUtility.getCurrentTimestamp()) + "]");
        int rowinsert = 0;
        alib = new AccountLibrary(getGlobal());
        try {
            sbtp185s_prepareTCC2(conn);
            String msg = "Export pin password Start..";
            Trace.debug(msg);
            log(msg);
            create_temp(conn);
            updateOut(conn, refconn);
        } catch (Exception ex) {
            Trace.error(this, ex);
            throw ex;
        }

        log("End for Process.");
        log("Current Time : [" + String.valueOf(BeanUtility.getCurrentTimestamp()) + "]");
        rowinsert++;
        return (rowinsert);
    }

    private void create_temp(Connection conn) throws Exception {
        try {

            // Informix takes "into temp ... with no log" after the order by, while other databases
            // take "into table" between the column list and from; this flag picks where the clause
            // goes.
            boolean informix = KN0001.isINFORMIX(conn);
            String temp_table = getTableName(conn, "temp_table");
            KnSQL sql = new KnSQL(this);
            sql.append(" select a.s_account,a.s_custcode,a.s_pinpassword, ");
            sql.append("        a.s_expiredate,a.s_custacct ");
            if (!informix) sql.append("into " + temp_table);
            sql.append("   from  tpa a, portal_tpa b ");
            sql.append("  where b.s_itradeflag in ('I', '1') ");
            sql.append("    and ?date between b.s_effdate and b.s_enddate ");
            sql.append("    and a.s_custacct = b.s_custacct ");
            sql.append("    and a.s_custcode  = b.s_custcode ");
            sql.append("  order by a.s_account,a.s_custcode ");
            if (informix) sql.append(" into temp " + temp_table + " with no log");
            sql.setParameter("date", PS.KNDATE);
            sql.executeUpdate(conn);
        } catch (Exception ex) {
            Trace.error(this, ex);
            throw ex;
        }
    }

    /**
     * Returns the number of lines written. distinct collapses repeated rows, and only accounts in
     * vtacc with no close date or a close date after the post date are kept.
     */
    protected int updateOut(Connection conn, Connection refconn) throws Exception {
        int i = 0;
        KnSQL sql = new KnSQL(this);
        Writer writer = null;
        ResultSet rs = null;
        try {
            writer = createWriter();
            if (buffer == null) {
                buffer = new StringBuffer();
            }
            String msg = "Export start...";
            Trace.debug(msg);

            String temp_table = getTableName(conn, "temp_table");

            sql.append(" select distinct b.s_account,b.s_custcode,b.s_pinpassword,b.s_expiredate,b.s_custacct ");
            sql.append("   from vtacc a, " + temp_table + " b ");
            sql.append("  where (a.v_closedate is null or a.v_closedate > ?date ) ");
            sql.append("    and a.v_account = b.s_account ");
            sql.setParameter("date", PS.KNDATE);

            rs = sql.executeQuery(conn);
            while (rs.next()) {
                i++;
                String custcode = rs.getString("s_custcode");
                // The exported account comes from the account library lookup on customer account
                // and code, not from the temp table's s_account.
                String account = alib.getVTAccountInfo(conn, rs.getString("s_custacct"), custcode).getAccount();
                String pinpasswd = rs.getString("s_pinpassword");
                String expiredate = null;
                // Only two fixed strings are ever written: an expiry equal to the far-future value
                // set by SBTC184 gives the far-future string, and any other expiry gives the early
                // one.
                if (fsutil.ne(rs.getDate("s_expiredate"), FsUtility.strToDate("99991231", "yyyymmdd")))
                    expiredate = "2000/01/01";
                else
                    expiredate = "9999/12/31";

                conString(account, custcode, pinpasswd, expiredate);
                // buffer is a shared field that conString clears and refills, so conString must
                // run right before each write.
                writer.write(buffer.toString());
            }
            // Closing here flushes the file before the success message; the close in finally
            // covers the error path.
            writer.close();
            msg = "Export " + i + " OK.";
            if (i > 0) {
                msg += "\nPlease look in " + getExportpath() + getExportfile();
            }
            Trace.debug(msg);
        } catch (Exception ex) {
            Trace.error(this, ex);
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    // The statement is taken from the result set before the set is closed, so both
                    // get released even when the loop fails.
                    Statement stmt = rs.getStatement();
                    rs.close();
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ignore) {
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignore) {
                }
            }
        }
        return i;
    }

    /**
     * Passes the fields to chkLength with widths 10, 10, 16 and 10, in the order account, customer
     * code, PIN and expiry, then ends the record with a newline.
     */
    private void conString(String account, String custcode, String pinpasswd, String expiredate) {
        account = chkLength(account, 10);
        custcode = chkLength(custcode, 10);
        pinpasswd = chkLength(pinpasswd, 16);
        expiredate = chkLength(expiredate, 10);
        buffer.setLength(0);
        buffer.append(account);
        buffer.append(custcode);
        buffer.append(pinpasswd);
        buffer.append(expiredate);
        buffer.append("\n");
    }
}
