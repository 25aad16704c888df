/*
 * Exports commission package data from the database into two fixed-width text files. post loads
 * the KEEPTHDVAL setting into g_keepthdval and then runs mainExport. mainExport builds a chain of
 * temporary tables that picks, for each package type active on the post date, the commission rows
 * with the highest lowest-tier rate. It writes one record per chosen row to the first file, writes
 * every volume tier of the chosen commission codes to the second file, and then drops the
 * temporary tables. Both writer methods share the inherited buffer and read g_keepthdval, so the
 * setting must be loaded before mainExport runs.
 */
package com.fs.sba.post;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBTC121 extends SBAExport {
    /**
     * Largest amount the minimum-per-order and minimum-per-day fields hold: ten integer digits and
     * two decimals, matching the #########0.00 pattern used in update_out1.
     */
    public static final BigDecimal BIG_10 = new BigDecimal("9999999999.99");
    /**
     * Cap written in update_out2 for volumes that are too large: fourteen integer digits and two
     * decimals, matching the #############0.00 pattern.
     */
    public static final BigDecimal BIG_14 = new BigDecimal("99999999999999.99");
    public static final BigDecimal BIG_16 = new BigDecimal("9999999999999999.99");
    /**
     * Limit checked in update_out2 before the divide by one thousand when KEEPTHDVAL is "0".
     */
    public static final BigDecimal BIG_17 = new BigDecimal("99999999999999999.99");
    /**
     * Holds "0" or "1" once sbtp121s_prepareTCC2 has run. Both writer methods call equals on it,
     * so that method must run before mainExport.
     */
    private String g_keepthdval;

    /**
     * Fixes the two output file names; the second one is stored under the "file2" property through
     * setExportfile2.
     */
    public SBTC121() {
        super("SBTC121");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBTC121");
        setExportfile("ocom_volpkg.dat");
        setExportfile2("ocom_vol.dat");
    }

    public static void main(String args[]) {
        int status = 0;
        try {
            // Any command-line argument starts a posting run with connection pooling off; with no
            // arguments only the usage text is printed.
            if (args.length > 0) {
                SBTC121 poster = new SBTC121();
                poster.setConnectionPool(false);
                poster.mainpost(args);
            } else {
                usage();
            }
        } catch (SQLException sex) {
            status = 1;
            sex.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + sex.getErrorCode());
        } catch (Throwable e) {
            status = 1;
            e.printStackTrace(System.err);
        }
        // Exits with status 1 after an error, else 0.
        System.exit(status);
    }

    public static void usage() {
        usage(SBTC121.class);
        usageInfo();
    }

    /**
     * Builds one package record in the shared buffer: type (3), method (1), the literals F and A,
     * then two 13-character amounts and a newline. Each field is passed through chkLength with its
     * width. The caller must write the buffer before the next call, because setLength(0) discards
     * the previous record.
     */
    private void conString1(String packagetype, String calvolmethod, String s_minperord, String s_minperday) {
        // fixing length
        packagetype = chkLength(packagetype, 3);
        calvolmethod = chkLength(calvolmethod, 1);
        s_minperord = chkLength(s_minperord, 13);
        s_minperday = chkLength(s_minperday, 13);

        buffer.setLength(0);
        buffer.append(packagetype);
        buffer.append(calvolmethod);
        buffer.append("F");
        buffer.append("A");
        buffer.append(s_minperord);
        buffer.append(s_minperday);
        buffer.append("\n");
    }

    /**
     * Builds one volume-tier record in the shared buffer: type (3), from-volume (17), to-volume
     * (17) and rate (10), followed by a newline. It overwrites the previous content in the same
     * way as conString1.
     */
    private void conString2(String packagetype, String s_fromvolume, String s_tovolume, String s_commrate) {
        // fixing length
        packagetype = chkLength(packagetype, 3);
        s_fromvolume = chkLength(s_fromvolume, 17);
        s_tovolume = chkLength(s_tovolume, 17);
        s_commrate = chkLength(s_commrate, 10);

        buffer.setLength(0);
        buffer.append(packagetype);
        buffer.append(s_fromvolume);
        buffer.append(s_tovolume);
        buffer.append(s_commrate);
        buffer.append("\n");
    }

    /**
     * All five drops share one try block, so the first failure is only logged and the remaining
     * tables are not dropped. Nothing is rethrown to mainExport.
     */
    private void drop_tempTable(Connection con) {
        try {
            TemporaryTable table = createTemporaryTable("tmp_tcpm1");
            table.drop(con);

            table = createTemporaryTable("tmp_tcpm2");
            table.drop(con);

            table = createTemporaryTable("tmp_tcpm3");
            table.drop(con);

            table = createTemporaryTable("tmp_tcrm1");
            table.drop(con);

            table = createTemporaryTable("tmp_tcrm2");
            table.drop(con);
        } catch (Exception ex) {
            Trace.error(this, ex);
        }
    }

    private void prepare_data(Connection con) {
        KnSQL sqlStmt = new KnSQL(this);

        try {
            // Informix takes "into temp ... with no log" after the query, while other databases
            // take "into table" before FROM. Every statement below therefore adds its target in
            // one of the two places.
            boolean informix = KN0001.isINFORMIX(con);

            String tmp_tcrm1 = getTableName(con, "tmp_tcrm1");
            String tmp_tcrm2 = getTableName(con, "tmp_tcrm2");
            String tmp_tcpm1 = getTableName(con, "tmp_tcpm1");
            String tmp_tcpm2 = getTableName(con, "tmp_tcpm2");
            String tmp_tcpm3 = getTableName(con, "tmp_tcpm3");

            // tmp_tcrm1 holds, for each commission code active on the post date, its smallest
            // from-volume, which is its lowest tier.
            sqlStmt.append(" select s_commissioncode,min(s_fromvolume) minvol ");
            if (!informix) {
            sqlStmt.append("into " + tmp_tcrm1 + " ");
            }
            sqlStmt.append("   from tcommcode ");
            sqlStmt.append("  where s_effdate <= '" + getPostdate() + "' ");
            sqlStmt.append("    and s_enddate >= '" + getPostdate() + "' ");
            sqlStmt.append("  group by s_commissioncode ");
            if (informix) {
            sqlStmt.append(" into temp " + tmp_tcrm1 + " with no log");
            }
            sqlStmt.executeUpdate(con);

            sqlStmt.clear();
            // tmp_tcrm2 holds the full tcommcode row of each code's lowest tier, which supplies
            // the rate and minimum per order used below.
            sqlStmt.append(" select b.* ");
            if (!informix) {
            sqlStmt.append("into " + tmp_tcrm2 + " ");
            }
            sqlStmt.append("   from " + tmp_tcrm1 + " a, tcommcode b ");
            sqlStmt.append("  where a.s_commissioncode = b.s_commissioncode ");
            sqlStmt.append("    and b.s_effdate <= '" + getPostdate() + "' ");
            sqlStmt.append("    and b.s_enddate >= '" + getPostdate() + "' ");
            sqlStmt.append("    and a.minvol = b.s_fromvolume ");
            if (informix) {
            sqlStmt.append(" into temp " + tmp_tcrm2 + " with no log");
            }
            sqlStmt.executeUpdate(con);

            sqlStmt.clear();
            // tmp_tcpm1 joins the packages active on the post date to the lowest tier of their
            // commission code.
            sqlStmt.append(" select a.*, b.s_commrate, b.s_minperord ");
            if (!informix) {
            sqlStmt.append("into " + tmp_tcpm1 + " ");
            }
            sqlStmt.append("   from tcommpackage a, " + tmp_tcrm2 + " b ");
            sqlStmt.append("  where a.s_commissioncode = b.s_commissioncode ");
            sqlStmt.append("    and a.s_effdate <= '" + getPostdate() + "' ");
            sqlStmt.append("    and a.s_enddate >= '" + getPostdate() + "' ");
            if (informix) {
            sqlStmt.append(" into temp " + tmp_tcpm1 + " with no log");
            }
            sqlStmt.executeUpdate(con);

            sqlStmt.clear();
            // tmp_tcpm2 holds the highest lowest-tier rate for each package type.
            sqlStmt.append(" select s_packagetype,max(s_commrate) maxcommrate ");
            if (!informix) {
            sqlStmt.append("into " + tmp_tcpm2 + " ");
            }
            sqlStmt.append("   from " + tmp_tcpm1 + " ");
            sqlStmt.append("  group by s_packagetype ");
            if (informix) {
            sqlStmt.append(" into temp " + tmp_tcpm2 + " with no log");
            }
            sqlStmt.executeUpdate(con);


            // tmp_tcpm3 keeps only the rows at that highest rate. Grouping with
            // min(s_commissioncode) collapses rows that differ only in code. For example, codes C1
            // and C2 at rate 0.25 with equal minimums give one row with C1, while unequal minimums
            // leave two rows.
            sqlStmt.clear();
            sqlStmt.append(" select a.s_packagetype,a.s_minperday,a.s_calvolmethod, ");
            sqlStmt.append("        a.s_minperord,a.s_commrate,");
            sqlStmt.append("        min(a.s_commissioncode) s_commissioncode ");
            if (!informix) {
            sqlStmt.append("into " + tmp_tcpm3 + " ");
            }
            sqlStmt.append("   from " + tmp_tcpm1 + " a, " + tmp_tcpm2 + " b ");
            sqlStmt.append("  where a.s_packagetype = b.s_packagetype ");
            sqlStmt.append("    and a.s_commrate = b.maxcommrate ");
            sqlStmt.append("   group by a.s_packagetype,a.s_minperday,a.s_calvolmethod, ");
            sqlStmt.append("            a.s_minperord,a.s_commrate ");
            if (informix) {
            sqlStmt.append(" into temp " + tmp_tcpm3 + " with no log");
            }
            sqlStmt.executeUpdate(con);

        } catch (Exception ex) {
            Trace.error(this, ex);
            throw new RuntimeException(ex);
        } finally {
            try {
                sqlStmt.close();
            } catch (Exception cex) {
            }
        }
    }

    /**
     * Writes tmp_tcpm3 to the default export file in package-type order, one conString1 record per
     * row.
     */
    private void update_out1(Connection con) {
        int cnt = 0;
        KnSQL sqlStmt = new KnSQL(this);
        Writer writer = null;
        try {
            writer = createWriter();
            if (buffer == null) {
                buffer = new StringBuffer();
            }

            String tmp_tcpm3 = getTableName(con, "tmp_tcpm3");
            sqlStmt.append(" select * ");
            sqlStmt.append("   from " + tmp_tcpm3 + " ");
            sqlStmt.append("  order by s_packagetype ");

            ResultSet rs = sqlStmt.executeQuery(con);
            while (rs.next()) {
                cnt++;
                String packagetype = rs.getString("s_packagetype");
                String calvolmethod = rs.getString("s_calvolmethod");
                BigDecimal minperord = rs.getBigDecimal("s_minperord");
                BigDecimal minperday = rs.getBigDecimal("s_minperday");


                // With KEEPTHDVAL "0" the value is scaled down by ONE_THOUSAND unless it exceeds
                // BIG_10 times ONE_THOUSAND, in which case it becomes BIG_10 undivided. With "1" it is kept as is,
                // and anything above BIG_10 is replaced by BIG_10.
                if ((g_keepthdval.equals("0") && fsutil.gt(minperord, BIG_10.multiply(ONE_THOUSAND))) ||
                    (g_keepthdval.equals("1") && fsutil.gt(minperord, BIG_10))) {
                    minperord = BIG_10;
                } else {
                    if (g_keepthdval.equals("0")) {
                        minperord = minperord.divide(ONE_THOUSAND);
                    }
                }

                if ((g_keepthdval.equals("0") && fsutil.gt(minperday, BIG_10.multiply(ONE_THOUSAND))) ||
                    (g_keepthdval.equals("1") && fsutil.gt(minperday, BIG_10))) {
                    minperday = BIG_10;
                } else {
                    if (g_keepthdval.equals("0")) {
                        minperday = minperday.divide(ONE_THOUSAND);
                    }
                }

                // Example with KEEPTHDVAL "0": 1500000 becomes 1500, formatted as 1500.00, while
                // 20000000000000 exceeds 9999999999990 and is written as 9999999999.99.
                String s_minperord = bformat.formatDecimal(minperord, "#########0.00");
                String s_minperday = bformat.formatDecimal(minperday, "#########0.00");

                conString1(packagetype, calvolmethod, s_minperord, s_minperday);
                writer.write(buffer.toString());
            }
            // Closes the writer before the count is logged; the finally block also closes it when
            // an exception stops the loop early.
            writer.close();
            String msg = "Export " + cnt + " OK.";
            if (cnt > 0) {
                msg += "\nPlease look in " + getExportpath() + getExportfile();
            }
            Trace.debug(this, msg);
        } catch (Exception ex) {
            Trace.error(this, ex);
            throw new RuntimeException(ex);
        } finally {
            try {
                sqlStmt.close();
            } catch (Exception cex) {
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception pex) {
                }
            }
        }
    }

    /**
     * Writes every tcommcode tier of each chosen commission code to the second file, ordered by
     * package type and from-volume. Unlike prepare_data, this join applies no effective-date
     * filter to tcommcode.
     */
    private void update_out2(Connection con) {
        int cnt = 0;
        KnSQL sqlStmt = new KnSQL(this);
        Writer writer = null;
        try {
            writer = createWriter(getExportpath() + getExportfile2());
            if (buffer == null) {
                buffer = new StringBuffer();
            }

            String tmp_tcpm3 = getTableName(con, "tmp_tcpm3");

            sqlStmt.append(" select a.s_packagetype,b.* ");
            sqlStmt.append("   from " + tmp_tcpm3 + " a, tcommcode b ");
            sqlStmt.append("  where a.s_commissioncode = b.s_commissioncode ");
            sqlStmt.append("  order by a.s_packagetype,b.s_fromvolume ");

            ResultSet rs = sqlStmt.executeQuery(con);
            while (rs.next()) {
                cnt++;
                String packagetype = rs.getString("s_packagetype");
                BigDecimal fromvolume = rs.getBigDecimal("s_fromvolume");
                BigDecimal tovolume = rs.getBigDecimal("s_tovolume");

                // With "0", a volume above BIG_17 is replaced by BIG_14, and otherwise it is
                // divided by one thousand. With "1", a volume above BIG_14 is replaced by BIG_14,
                // and otherwise it is kept. For example, 5000000 with "0" is written as 5000.00.
                if ((g_keepthdval.equals("0") && fsutil.gt(fromvolume, BIG_17)) ||
                    (g_keepthdval.equals("1") && fsutil.gt(fromvolume, BIG_14))) {
                    fromvolume = BIG_14;
                } else {
                    if (g_keepthdval.equals("0")) {
                        fromvolume = fromvolume.divide(ONE_THOUSAND);
                    }
                }

                if ((g_keepthdval.equals("0") && fsutil.gt(tovolume, BIG_17)) ||
                    (g_keepthdval.equals("1") && fsutil.gt(tovolume, BIG_14))) {
                    tovolume = BIG_14;
                } else {
                    if (g_keepthdval.equals("0")) {
                        tovolume = tovolume.divide(ONE_THOUSAND);
                    }
                }

                String s_fromvolume = bformat.formatDecimal(fromvolume, "#############0.00");
                String s_tovolume = bformat.formatDecimal(tovolume, "#############0.00");
                //---- comm rate ----//
                BigDecimal commrate = rs.getBigDecimal("s_commrate");
                // The pattern gives six decimal places, so a rate of 0.25 is formatted as 0.250000
                // before chkLength fits it to 10 characters.
                String s_commrate = bformat.formatDecimal(commrate, "##0.000000");
                conString2(packagetype, s_fromvolume, s_tovolume, s_commrate);
                writer.write(buffer.toString());
            }
            writer.close();
            String msg = "Export " + cnt + " OK.";
            if (cnt > 0) {
                msg += "\nPlease look in " + getExportpath() + getExportfile2();
            }
            Trace.debug(this, msg);
        } catch (Exception ex) {
            Trace.error(this, ex);
            throw new RuntimeException(ex);
        } finally {
            try {
                sqlStmt.close();
            } catch (Exception cex) {
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception pex) {
                }
            }
        }
    }

    /**
     * prepare_data must come first because both writers read tmp_tcpm3. If either writer throws,
     * drop_tempTable is not reached and the temporary tables remain.
     */
    @Override
    protected void mainExport(Connection con, Connection conref) throws Exception {
        prepare_data(con);

        String msg = "Export Trading File (ocom_volpkg.dat) Start..";
        Trace.debug(msg);
        update_out1(con);

        msg = "Export Trading File (ocom_vol.dat) Start..";
        Trace.debug(msg);
        update_out2(con);

        drop_tempTable(con);
    }

    @Override
    public String fetchVersion() {
        StringBuffer version = new StringBuffer(super.fetchVersion());
        // Appends this class's revision line to the version text built by the parent class.
        version.append(SBTC121.class).append("=$Revision: 1.1 $\n");
        return version.toString();
    }

    /**
     * Reads the "file2" property that the constructor sets through setExportfile2.
     */
    public String getExportfile2() {
        return getProperty("file2");
    }

    public String getInformation() {
        return "Export of SBTC121";
    }

    /**
     * Sets the post date to PS.KNDATE when none is given, loads KEEPTHDVAL and then runs the
     * export. Any failure is logged and passed on to the caller.
     */
    public int post(Connection con, Connection conref, String userid,
                    String userbranch) throws Exception {
        log("Post with user id [" + userid + "]  branch [" + userbranch +
            "]");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

        int rowinsert = 0;
        if (getPostdate() == null) {
            setPostdate(PS.KNDATE);
        }

        try {
            sbtp121s_prepareTCC2(con);
            this.mainExport(con, conref);
        } catch (Exception e) {
            Trace.error(this, e);
            throw e;
        }

        log("End for Process.");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

        // Returns 1 when the export completes.
        rowinsert++;
        return rowinsert;
    }

    /**
     * Reads KEEPTHDVAL from the REFERENCE section for PS.KNDATE. Any value outside the set "0,1"
     * falls back to "0", which turns on the divide-by-one-thousand scaling in both writers.
     */
    public void sbtp121s_prepareTCC2(Connection con) throws Exception {
        g_keepthdval = dblib.getTCC2String(con, "KEEPTHDVAL", "REFERENCE", PS.KNDATE);
        if (!butil.isInset(g_keepthdval, "0,1", ",")) {
            g_keepthdval = "0";
        }
    }

    public void setExportfile2(String file2) {
        setProperty("file2", file2);
    }
}
