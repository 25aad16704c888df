/*
 * Exports the close price of every board 'L' share for one post date to a fixed-width file, in
 * share-code order. post defaults the post date to PS.KNDATE when none is set. updateOut then
 * queries tsp joined with tst, scales each price and builds one record per share in the shared
 * buffer before writing it.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SBTC217 extends SBAExport {
    public SBTC217() {
        super("SBTC217");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBTC217");
        setExportfile("osec_inf.dat");
    }

    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                SBTC217 poster = new SBTC217();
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
        usage(SBTC217.class);
        usageInfo();
    }

    /**
     * Passes the fields to chkLength with widths 8, 8 and 20. The appended empty string adds
     * nothing, so records follow one another with no line separator.
     */
    private void conString(String stock, String actual_price, String fullsymbol) {
        stock = chkLength(stock, 8);
        actual_price = chkLength(actual_price, 8);
        fullsymbol = chkLength(fullsymbol, 20);
        buffer.setLength(0);
        buffer.append(stock);
        buffer.append(actual_price);
        buffer.append(fullsymbol);
        buffer.append("");
    }

    protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
        log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
        log("Current Time : [" + String.valueOf(BeanUtility.getCurrentTimestamp()) + "]");
        int rowinsert = 0;
        // A post date set before post runs is kept; only a missing one falls back to PS.KNDATE.
        if (getPostdate() == null)
            setPostdate(PS.KNDATE);
        try {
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

    /**
     * Returns the number of shares written. The inner finally releases the result set and its
     * statement even when a row fails, before the outer handler traces and rethrows.
     */
    protected int updateOut(Connection conn, Connection refconn) throws Exception {
        int i = 0;
        Writer writer = null;
        try {
            writer = createWriter();
            if (buffer == null) {
                buffer = new StringBuffer();
            }
            String msg = "Export start";
            Trace.debug(msg);
            msg = "BTC217 Export osec_inf.dat Start...";
            log(msg);
            KnSQL sql = new KnSQL(this);
            sql.append(" select a.s_sharecode,a.s_closeprice ");
            sql.append("   from tsp a,tst b ");
            sql.append("  where a.s_sharecode = b.s_sharecode ");
            sql.append("    and a.s_closedate = ?date ");
            sql.append("    and b.s_board     = 'L' ");
            sql.append("  order by 1 ");
            sql.setParameter("date", getPostdate());

            ResultSet rs = sql.executeQuery(conn);
            try {
                while (rs.next()) {
                    i++;
                    String stock = rs.getString("s_sharecode");
                    // The stored price is divided by ten, and division by ten always terminates,
                    // so divide without a rounding mode cannot throw here. For example a stored
                    // 1255 becomes 125.5, which is then formatted with a pattern that has no
                    // decimal places.
                    BigDecimal closeprice = rs.getBigDecimal("s_closeprice").divide(BigDecimal.TEN);
                    String actual_price = bformat.formatDecimal(closeprice, "#######0");
                    // The share code fills both the 8-wide stock field and the 20-wide symbol
                    // field.
                    String fullsymbol = rs.getString("s_sharecode");
                    conString(stock, actual_price, fullsymbol);
                    writer.write(buffer.toString());
                }
            } finally {
                Statement st = rs.getStatement();
                rs.close();
                if (st != null) {
                    st.close();
                }
            }
            // This close flushes the file before the count is traced; the close in finally covers
            // the error path.
            writer.close();
            msg = "Export " + i + " OK.";
            if (i > 0) {
                msg += " Please look in " + getExportpath() + getExportfile();
            }
            Trace.debug(msg);
        } catch (Exception ex) {
            Trace.error(this, ex);
            throw ex;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignore) {
                }
            }
        }
        return i;
    }

    @Override
    public String fetchVersion() {
        return super.fetchVersion() + (SBTC217.class) + "=$Revision: 1.1 $";
    }

    public String getInformation() {
        return "Export of SBTC217";
    }
}
