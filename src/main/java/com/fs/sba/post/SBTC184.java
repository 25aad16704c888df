/*
 * Loads a fixed-width text file of PIN changes into a temporary table, then applies each line to
 * the tpa customer rows. post sets the order: init_btc184 creates the one-column temp table and
 * prepares the statements, getDataFile copies each file line into it, and import_data reads the
 * lines back and hands each one to dataToRec. dataToRec resolves the account to a customer. Only
 * when the line's timestamp is newer than the stored one does it log the old values to ltpa,
 * update tpa, and log the new values under the same sequence number.
 */
package com.fs.sba.post;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.LTPAContent;
import com.fs.dev.smart.db.TPAContent;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.template.SBAImport;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SBTC184 extends SBAImport {
    /**
     * Sets PIN, expiry and change stamp on every tpa row of one customer code; dataToRec binds the
     * parameters in the order pin, expiry, stamp, code.
     */
    private PreparedStatement pUpdTPA;
    /**
     * Reads the stored change stamp that decides whether a file line is newer.
     */
    private PreparedStatement pSelTPA;
    /**
     * Fetches the current values by customer account and code so they can be logged before they
     * are overwritten.
     */
    private PreparedStatement pSelTPA2;
    /**
     * Maps the account in a file line to its customer account and code.
     */
    private PreparedStatement pSelTPA3;
    /**
     * This statement and the next use the temp table name resolved in prepareSQL, so the table
     * must already exist when prepareSQL runs.
     */
    private PreparedStatement pInsTemp;
    private PreparedStatement pSelTemp;

    public SBTC184() {
        super("SBTC184");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBTC184");
        setImportfile("chg_pin.txt");
    }

    /**
     * Exits with 1 after any exception, and SQL errors also print the vendor error code; with no
     * arguments it only prints usage and exits with 0.
     */
    public static void main(String[] args) {
        int status = 0;
        try {
            if (args.length > 0) {
                SBTC184 poster = new SBTC184();
                poster.setConnectionPool(false);
                poster.mainpost(args);
            } else {
                usage();
            }
        } catch (SQLException ex) {
            ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + ex.getErrorCode());
            status = 1;
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
            status = 1;
        }
        System.exit(status);
    }

    public static void usage() {
        usage(SBTC184.class);
        usageInfo();
    }

    @Override
    public String fetchVersion() {
        return super.fetchVersion() + (SBTC184.class) + "=$Revision: 1.1 $" + "\n";
    }

    public String getInformation() {
        return "Post of SBTC184";
    }

    /**
     * Any failure is logged and rethrown unchecked, so post stops before reading the file instead
     * of running with null statements.
     */
    private void prepareSQL(Connection conn) {
        try {
            String temptab = getTableName(conn, "temptab");
            StringBuffer sql = new StringBuffer();
            sql.append(" update tpa set s_pinpassword = ? ,");
            sql.append("  s_expiredate = ?,s_updpasswd = ? ");
            sql.append("  where s_custcode = ? ");
            pUpdTPA = conn.prepareStatement(sql.toString());
            sql = new StringBuffer();
            sql.append("select s_updpasswd ");
            sql.append("  from tpa ");
            sql.append(" where s_custcode = ?");
            pSelTPA = conn.prepareStatement(sql.toString());
            sql = new StringBuffer();
            sql.append("select s_pinpassword, s_expiredate, s_updpasswd ");
            sql.append("  from tpa ");
            sql.append(" where s_custacct = ? ");
            sql.append("   and s_custcode = ? ");
            pSelTPA2 = conn.prepareStatement(sql.toString());
            sql = new StringBuffer();
            sql.append("select s_custacct, s_custcode ");
            sql.append("  from tpa ");
            sql.append(" where s_account = ? ");
            pSelTPA3 = conn.prepareStatement(sql.toString());
            sql = new StringBuffer();
            sql.append(" insert into " + temptab + " values(?)");
            pInsTemp = conn.prepareStatement(sql.toString());
            sql = new StringBuffer();
            sql.append(" select * from " + temptab + " ");
            pSelTemp = conn.prepareStatement(sql.toString());
        } catch (Exception ex) {
            Trace.error(this, ex);
            throw new RuntimeException(ex);
        }
    }


    /**
     * Returns 1 whenever it completes, however many lines were applied. An empty or unreadable
     * file makes getDataFile return 0, which skips the import but still ends normally.
     */
    protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
        log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
        log("Current Time : [" + String.valueOf(BeanUtility.getCurrentTimestamp()) + "]");
        int rowinsert = 0;
        int success_flag = 1;
        init_btc184(conn);
        success_flag = getDataFile();
        if (success_flag == 1) {
            success_flag = import_data(conn);
            if (success_flag != 1) abort();
        }
        log("End for Process.");
        log("Current Time : [" + String.valueOf(BeanUtility.getCurrentTimestamp()) + "]");
        rowinsert++;
        return (rowinsert);
    }

    /**
     * The single VARCHAR(50) column is named data, and import_data reads it by that name; the
     * table is created before prepareSQL because the insert and select are prepared against it.
     */
    private void init_btc184(Connection conn) throws Exception {
        TemporaryTable t = createTemporaryTable("temptab");
        t.addSchema("data", Types.VARCHAR, 50);
        t.create(conn);
        prepareSQL(conn);
    }

    /**
     * Returns 1 once at least one line is inserted. It returns 0 when the file has no lines or
     * opening, reading or inserting fails, and post then skips the import.
     */
    private int getDataFile() {
        int ret_stat = 1;
        FileInputStream FILE_IN = null;
        BufferedReader BR = null;
        try {
            int rowin = 0;
            String line = null;
            int loop = 0;
            // The directory and file name are joined by plain concatenation, with no separator
            // added.
            FILE_IN = new FileInputStream(getImportpath() + getImportfile());
            BR = new BufferedReader(new InputStreamReader(FILE_IN));
            line = BR.readLine();
            while (line != null) {
                loop++;
                pInsTemp.setString(1, line);
                rowin = rowin + pInsTemp.executeUpdate();
                line = BR.readLine();
            }
            BR.close();
            FILE_IN.close();
            if (rowin == 0) {
                Trace.info("No data to import");
                ret_stat = 0;
            }

        } catch (Exception ex) {
            ret_stat = 0;
            Trace.error(this, ex);
        } finally {
            // These closes cover the exception path; after a normal run the streams are already
            // closed and closing them again does nothing.
            try {
                if (BR != null) BR.close();
            } catch (Exception ignore) {
            }
            try {
                if (FILE_IN != null) FILE_IN.close();
            } catch (Exception ignore) {
            }
        }
        return ret_stat;
    }

    private int import_data(Connection conn)
            throws Exception {
        // The result stays 1, and G_ROW_NO, the sum of tpa rows updated for each line, is only
        // traced.
        int ret_stat = 1;
        int G_ROW_NO = 0;
        ResultSet d = pSelTemp.executeQuery();
        while (d.next()) {
            G_ROW_NO += dataToRec(conn, d.getString("data"));
        }
        Trace.debug("Update TPA : " + G_ROW_NO);
        return ret_stat;
    }

    /**
     * Line layout: characters 0-9 hold the account, 10-25 the new PIN and 26-43 the change
     * timestamp, so null or lines under 44 characters return 0. Otherwise it returns the tpa rows
     * updated, 0 when the line is not newer or no current row is found.
     */
    public int dataToRec(Connection conn, String _data) throws Exception {
        int row = 0;
        TPAContent tpa = new TPAContent();
        LTPAContent ltpa = new LTPAContent();
        String temp_dt = null;
        String temp_odt = null;
        String _custcode = "";
        String _custacct = "";
        String _account = "";
        // only the leading customer part is printed, the pin password is kept out of the output
        System.out.println("data : " + (_data == null ? null : _data.substring(0, Math.min(10, _data.length()))));
        if (_data == null || _data.length() < 44) {
            return row;
        }
        // If the account has no tpa row, customer account and code stay empty strings and the
        // later lookups run with them.
        _account = _data.substring(0, 10).trim();
        pSelTPA3.setString(1, _account);
        ResultSet r3 = pSelTPA3.executeQuery();
        if (r3.next()) {
            _custacct = r3.getString("s_custacct");
            _custcode = r3.getString("s_custcode");
        }

        // One sequence number serves both log rows of this line, pairing the old image (flag 1)
        // with the new one (flag 0).
        int seqno = dblib.getMaxLogseqno(conn, "ltpa");

        temp_dt = getDT(_data.substring(26, 44));
        System.out.println("Temp_dt : " + temp_dt);
        pSelTPA.setString(1, _custcode);
        ResultSet r = pSelTPA.executeQuery();
        if (r.next()) {
            temp_odt = r.getString("s_updpasswd");
        }
        // A customer with no stored stamp always takes the file value; otherwise fsutil.gt
        // compares the two stamp strings.
        if (temp_odt == null || fsutil.gt(temp_dt, temp_odt)) {
            tpa.setAccount(_account);
            tpa.setCustacct(_custacct);
            tpa.setCustcode(_custcode);
            pSelTPA2.setString(1, _custacct);
            pSelTPA2.setString(2, _custcode);
            ResultSet r2 = pSelTPA2.executeQuery();
            if (r2.next()) {
                tpa.setPinpassword(r2.getString("s_pinpassword"));
                tpa.setExpiredate(r2.getDate("s_expiredate"));
                tpa.setUpdpasswd(r2.getString("s_updpasswd"));
                // ltpa copies the tpa values read just above before the new PIN is set, so this
                // first insert records what is being replaced.
                ltpa.retain(tpa, false);
                ltpa.setLogaction("U");
                ltpa.setLogeditdate(PS.KNDATE);
                ltpa.setLogoldflag("1");
                ltpa.setLogprogname(getGlobal().getFsProg());
                ltpa.setLoguserbranch(getGlobal().getFsBranch());
                ltpa.setLoguserid(getGlobal().getFsUser());
                ltpa.setLogsysdate(BeanUtility.getCurrentTimestamp());
                ltpa.setLogseqno(seqno);
                ltpa.insert(conn);
                tpa.setPinpassword(_data.substring(10, 26));
                // Every applied change resets the expiry to the same fixed far-future value, which
                // SBTC185 compares against when exporting.
                tpa.setExpiredate(FsUtility.strToDate("99991231", "yyyymmdd"));
                tpa.setUpdpasswd(temp_dt);
                pUpdTPA.setString(1, tpa.getPinpassword());
                pUpdTPA.setDate(2, tpa.getExpiredate());
                pUpdTPA.setString(3, tpa.getUpdpasswd());
                pUpdTPA.setString(4, tpa.getCustcode());
                row = pUpdTPA.executeUpdate();
                // ltpa keeps the other fields and sequence number from the first insert; only the
                // changed values, flag and system time are replaced before the second insert.
                ltpa.setPinpassword(tpa.getPinpassword());
                ltpa.setExpiredate(tpa.getExpiredate());
                ltpa.setUpdpasswd(tpa.getUpdpasswd());
                ltpa.setLogoldflag("0");
                ltpa.setLogsysdate(BeanUtility.getCurrentTimestamp());
                ltpa.insert(conn);
            }
        }
        return row;
    }

    /**
     * Drops the separators from an 18-character stamp: characters 0-3, 5-6 and 8-9, a hyphen, then
     * 10-11, 13-14 and 16-17. For example "AAAA/BB/CCDD:EE:FF" becomes "AAAABBCC-DDEEFF"; shorter
     * input throws StringIndexOutOfBoundsException.
     */
    public String getDT(String _data) {
        return _data.substring(0, 4) + _data.substring(5, 7) + _data.substring(8, 10) +
                "-" + _data.substring(10, 12) + _data.substring(13, 15) + _data.substring(16, 18);
    }
}
