/*
 * Loads a daily fixed-width close-price file into the tsp price table and the related tst, tnt and
 * tsts tables, for one close date and one exchange market. post first has prepareSql build a jxn
 * temp table of share codes that change tomorrow and a one-column temp table, then copies every
 * file line into that table. It carries on only if an 8-character line holds a date equal to both
 * the close date and the system date. It then clears that date's rows and parses each share line
 * into the shared Vtsp map and Gr_tsp record, from which it writes price, notice and share rows.
 * When at least one line imports, it adds sector volumes, a 000SET market-total row, prices for
 * 'U'-board shares and carried-forward prices for shares left without one.
 */
package com.fs.sba.post;

import com.fs.bean.ExecuteData;
import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JXSDContent;
import com.fs.dev.smart.db.TSPContent;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAImport;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

/**
 * The run order is fixed by post. prepareSql must come first, because every helper below runs a
 * statement it prepares against the temp tables it creates. The per-line helpers share the Vtsp
 * map and the Gr_tsp record, which dataToVtsp and dataToTsp fill for the current line only.
 */
public class SBTC002 extends
        SBAImport
{
    // ========================================================================
    // private variable
    // ========================================================================
    private TSPContent Gr_tsp;

    /**
     * Holds the raw fields of the current file line keyed by name and is rebuilt by dataToVtsp for
     * each line. When PS.KEEPTHDVAL is "0", dataToTsp and update_tst overwrite some price entries
     * in place with scaled Double values, so each line must be parsed afresh before it is
     * converted.
     */
    HashMap Vtsp;
    /**
     * These statements are prepared once by prepareSql on the first connection and reused with new
     * parameters for every row. pInsTCLOSE and pSelTCLOSE address the tcloseprice temp table and
     * pSelJXN the jxn temp table, so they work only on the connection that created those tables.
     */
    private PreparedStatement pSelJXN, pSelTSP1, pSelTSP2, pSelTST2, pSelTST3,
            pSelTST4, pSelTST5, pUpdTST, pUpdTST1, pSelTNT, pUpdTNT,
            pUpdTSTS, pSelJXSD, pSelJXSD1, pSelTMST2, pInsTCLOSE, pSelTCLOSE,
            pInsTNT;

    public SBTC002()
    {
        // getDataFile joins the import file name ba_sec.txt to getImportpath() to form the path of
        // the file it reads.
        super("SBTC002");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBTC002");
        setImportfile("ba_sec.txt");
    }

    public static void main(String[] args)
    {
        try
        {
            // Any argument starts a run. With none, only the usage text is printed and the process
            // still ends with status 0.
            if (args.length > 0)
            {
                SBTC002 poster = new SBTC002();
                // mainpost parses the arguments on this instance, which runs without a pooled
                // connection source.
                poster.setConnectionPool(false);
                poster.mainpost(args);
            }
            else
            {
                usage();
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace(System.err);
            // The database's own error code is printed next to the stack trace. Both failure
            // branches end the process with status 1.
            System.err.println("ERROR CODE : " + ex.getErrorCode());
            System.exit(1);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
        // Status 0 follows every return from mainpost that does not throw.
        System.exit(0);
    }

    public static void usage()
    {
        // Prints the class-specific usage line first, then the shared usage information.
        usage(SBTC002.class);
        usageInfo();
    }

    /**
     * Looks for a jxsd row whose s_newsharecode is the given code and whose XS window spans the
     * close date: s_xdate strictly before it, and s_xtradedate after it or unset. For example, a
     * window from day 10 to day 20 matches a close date of day 15, but not day 10 or day 20. The
     * caller treats a non-null result as the mother share code. When nothing matches, the record
     * is returned as constructed.
     */
    private String check_between_xs(String sharecode) throws Exception
    {
        JXSDContent jxsd_rec = new JXSDContent();

        pSelJXSD1.setString(1, sharecode);
        // The same close date fills both bounds, as the lower edge for s_xdate and the upper edge
        // for s_xtradedate.
        pSelJXSD1.setTimestamp(2, new Timestamp(getClosedate().getTime()));
        pSelJXSD1.setTimestamp(3, new Timestamp(getClosedate().getTime()));
        ResultSet rs = pSelJXSD1.executeQuery();
        if (rs.next())
        {
            ExecuteData edata = new ExecuteData();
            edata.fetchResult(rs);
            jxsd_rec.retain(edata, false);
        }

        return jxsd_rec.getSharecode();
    }

    /**
     * Matches only when the close date equals a jxsd row's s_xdate for this new share code. That
     * is the first XS day, which check_between_xs leaves out through its strict lower bound, so
     * the two checks together cover every date from s_xdate on.
     */
    private String check_isxdate_xs(String _sharecode) throws Exception
    {
        JXSDContent jxsd_rec = new JXSDContent();

        pSelJXSD.setString(1, _sharecode);
        pSelJXSD.setTimestamp(2, new Timestamp(getClosedate().getTime()));
        ResultSet rs = pSelJXSD.executeQuery();
        if (rs.next())
        {
            ExecuteData edata = new ExecuteData();
            edata.fetchResult(rs);
            jxsd_rec.retain(edata, false);

        }
        return jxsd_rec.getSharecode();
    }

    /**
     * The 8-character line of the imported file holds the file date
     * (ddmmyyyy); it must match the close date and the system date.
     */
    private boolean chk_closedate() throws Exception
    {
        boolean ret_stat = false;

        ResultSet rs = pSelTCLOSE.executeQuery();
        // ret_stat only moves from false to true. One 8-character row matching both dates is
        // enough, even if another 8-character row fails. Rows of any other length are ignored.
        while (rs.next())
        {
            String t_data = rs.getString("ch255");
            if (t_data.length() == 8)
            {
                Date tmp_date = FsUtility.strToDate(t_data.substring(0, 8),
                        "ddmmyyyy");

                if (fsutil.eq(tmp_date, this.getClosedate()))
                {
                    // PS.KNDATE acts as the system date. A file dated for the run's close date is
                    // still rejected when that close date was set to a different day.
                    if (fsutil.eq(tmp_date, PS.KNDATE))
                    {
                        ret_stat = true;
                    }
                    else
                    {
                        Trace.info("ClosePrice File Date is not System Date");
                    }
                }
                else
                {
                    Trace.info("Invalid ClosePrice File");
                }
            }
        }

        return ret_stat;
    }

    /**
     * Turns the Vtsp fields of one line into a fresh Gr_tsp record, which insert_tsp, update_tnt
     * and update_tst then write. The argument i serves only as the row number in trace messages.
     */
    private boolean dataToTsp(int i) throws Exception
    {
        int err_stat = 0;
        String l_stc = null;
        Gr_tsp = new TSPContent();

        Gr_tsp.setSharecode(Vtsp.get("sec_symbol").toString());
        // A blank or all-zero date field falls back to the run's close date.
        if (Vtsp.get("closedate").toString().trim().length() != 0
                && !Vtsp.get("closedate").toString().equals("00000000"))
        {
            Gr_tsp.setClosedate(fsutil.getTimestamp(FsUtility.strToDate(Vtsp
                    .get("closedate").toString(), "ddmmyyyy")));
        }
        else
        {
            Gr_tsp.setClosedate(fsutil.getTimestamp(this.getClosedate()));
        }

        // In both branches lastclosedate ends up as the date read from the line and closedate as
        // the run's close date. A share whose last trade was on an earlier day is therefore stored
        // under the run's date, with its trade date kept separately.
        if (!fsutil.eq(Gr_tsp.getClosedate(), this.getClosedate()))
        {
            Gr_tsp.setLastclosedate(Gr_tsp.getClosedate());
            Gr_tsp.setClosedate(fsutil.getTimestamp(this.getClosedate()));
        }
        else
        {
            Gr_tsp.setLastclosedate(Gr_tsp.getClosedate());
        }

        // With PS.KEEPTHDVAL "0", both price fields are multiplied by 1000 as doubles; a field
        // read as 12.5 becomes 12500.0. The map entries are replaced, so the fallback to
        // closeprice further down reads the scaled value.
        if (PS.KEEPTHDVAL.equals("0"))
        {
            Vtsp.put("last_se_price", Double.parseDouble(Vtsp.get(
                    "last_se_price").toString()) * 1000.0);
            Vtsp.put("closeprice", Double.parseDouble(Vtsp.get("closeprice")
                    .toString()) * 1000.0);
        }

        // Price flag "0" always takes last_se_price. Any other flag takes closeprice and reads
        // s_stc from tmst2. Flag "2" switches back to last_se_price when s_stc is "2", and flag
        // "3" does so when s_stc is "1". Every other flag, or a share with no tmst2 row (l_stc
        // stays null), keeps closeprice.
        if (this.getPriceflag().equals("0"))
        {
            Gr_tsp
                    .setCloseprice(new BigDecimal(Vtsp.get("last_se_price")
                            .toString()));
        }
        else
        {
            Gr_tsp.setCloseprice(new BigDecimal(Vtsp.get("closeprice")
                    .toString()));

            pSelTMST2.setString(1, Gr_tsp.getSharecode());
            ResultSet rs = pSelTMST2.executeQuery();
            if (rs.next())
            {
                l_stc = rs.getString("s_stc");
            }

            if (this.getPriceflag().equals("2"))
            {
                if ("2".equals(l_stc))
                {
                    Gr_tsp.setCloseprice(new BigDecimal(Vtsp
                            .get("last_se_price").toString()));
                }
            }
            else if (this.getPriceflag().equals("3"))
            {
                if ("1".equals(l_stc))
                {
                    Gr_tsp.setCloseprice(new BigDecimal(Vtsp
                            .get("last_se_price").toString()));
                }
            }
        }

        // A zero price from whichever field was chosen is replaced by closeprice, so a share with
        // no last sale still gets its close price. If closeprice is also zero, the price stays
        // zero.
        if (fsutil.eq(Gr_tsp.getCloseprice(), 0))
        {
            Gr_tsp
                    .setCloseprice(new BigDecimal(Vtsp.get("closeprice")
                            .toString()));
        }

        // The prior close, total value, best bid and best offer follow the same KEEPTHDVAL rule as
        // the prices above, but are scaled by BigDecimal multiplication with ONE_THOUSAND.
        if (PS.KEEPTHDVAL.equals("0"))
        {
            Gr_tsp.setLastcloseprice(new BigDecimal(Vtsp.get("prior_closeprice")
                    .toString()).multiply(ONE_THOUSAND));
        }
        else
        {
            Gr_tsp.setLastcloseprice(new BigDecimal(Vtsp.get("prior_closeprice")
                    .toString()));
        }
        Gr_tsp.setTodayunit(new BigDecimal(Vtsp.get("totalshare").toString()));
        // getSector either pads the two-character file sector or, when the field is blank, looks
        // the sector up from tmst.
        Gr_tsp.setSectorialnumber(getSector(Vtsp.get("sector_num").toString(),
                Gr_tsp.getSharecode()));

        // Each single-character flag becomes "1" or "0". update_tnt later opens or closes a DS, SP
        // or NP notice from these values. The notice field counts as set for either "P" or "1".
        if (Vtsp.get("designated").equals("D"))
        {
            Gr_tsp.setDesigned("1");
        }
        else
        {
            Gr_tsp.setDesigned("0");
        }

        if (Vtsp.get("suspend").equals("S"))
        {
            Gr_tsp.setSuspension("1");
        }
        else
        {
            Gr_tsp.setSuspension("0");
        }

        if (Vtsp.get("notice").equals("P") || Vtsp.get("notice").equals("1"))
        {
            Gr_tsp.setNotice("1");
        }
        else
        {
            Gr_tsp.setNotice("0");
        }

        if (PS.KEEPTHDVAL.equals("0"))
        {
            Gr_tsp.setTodayamt(new BigDecimal(Vtsp.get("totalval").toString())
                    .multiply(ONE_THOUSAND));
        }
        else
        {
            Gr_tsp.setTodayamt(new BigDecimal(Vtsp.get("totalval").toString()));
        }

        // The average price is today's amount divided by today's units, to two decimals with
        // rounding mode 4 (half-up); 1000000 over 3 units gives 333333.33. Zero units give an
        // average of zero instead of dividing by zero.
        if (!fsutil.eq(Gr_tsp.getTodayunit(), 0))
        {
            Gr_tsp.setAvgprice(Gr_tsp.getTodayamt().divide(
                    Gr_tsp.getTodayunit(), 2, 4));
        }
        else
        {
            Gr_tsp.setAvgprice(BigDecimal.ZERO);
        }

        if (PS.KEEPTHDVAL.equals("0"))
        {
            Gr_tsp.setBidprice(new BigDecimal(Vtsp.get("bestbid").toString())
                    .multiply(ONE_THOUSAND));
            Gr_tsp.setOfferprice(new BigDecimal(Vtsp.get("bestoffer")
                    .toString()).multiply(ONE_THOUSAND));
        }
        else
        {
            Gr_tsp.setBidprice(new BigDecimal(Vtsp.get("bestbid").toString()));
            Gr_tsp
                    .setOfferprice(new BigDecimal(Vtsp.get("bestoffer")
                            .toString()));
        }
        // The compliance character is stored as read, without translation.
        Gr_tsp.setComplienceflag(Vtsp.get("compliance").toString());
        if (err_stat > 0)
        {
            Trace.info("Row " + i + " Error ! Not imported into TSP");
            return false;
        }
        else
        {
            Trace.info("Row " + i + " Complete imported into TSP");
        }
        return true;
    }

    /**
     * Splits a fixed-width close-price record into its fields.
     */
    private boolean dataToVtsp(String data)
    {
        // A new map is built for every line, so no field from the previous share survives into
        // this one.
        Vtsp = new HashMap();
        // Fixed-width record with zero-based offsets. For example, closedate is characters 75–82
        // as ddmmyyyy and closeprice is 91–98. Characters 16–23 are not read. sec_symbol takes
        // everything from offset 230 to the end of the line, trimmed, so a record shorter
        // than 230 characters makes substring throw StringIndexOutOfBoundsException.
        Vtsp.put("sec_no", data.substring(0, 8));
        Vtsp.put("sec_no_new", data.substring(8, 16));
        Vtsp.put("sec_symbol", data.substring(230).trim());
        Vtsp.put("sec_name", data.substring(24, 49));
        Vtsp.put("sec_flag", data.substring(49, 50));
        Vtsp.put("sec_type", data.substring(50, 51));
        Vtsp.put("sector_num", data.substring(51, 53));
        Vtsp.put("last_se_price", data.substring(53, 61));
        Vtsp.put("delist", data.substring(61, 62));
        Vtsp.put("halt", data.substring(62, 63));
        Vtsp.put("split", data.substring(63, 64));
        Vtsp.put("meeting", data.substring(64, 65));
        Vtsp.put("notice", data.substring(65, 66));
        Vtsp.put("clientid", data.substring(66, 67));
        Vtsp.put("par_val", data.substring(67, 75));
        Vtsp.put("closedate", data.substring(75, 83));
        Vtsp.put("close1st", data.substring(83, 91));
        Vtsp.put("closeprice", data.substring(91, 99));
        Vtsp.put("ceiling", data.substring(99, 107));
        Vtsp.put("floor", data.substring(107, 115));
        Vtsp.put("high", data.substring(115, 123));
        Vtsp.put("low", data.substring(123, 131));
        Vtsp.put("open1st", data.substring(131, 139));
        Vtsp.put("open2nd", data.substring(139, 147));
        // totalshare and totalval are 15 characters wide, whereas the price fields are 8.
        Vtsp.put("totalshare", data.substring(147, 162));
        Vtsp.put("totalval", data.substring(162, 177));
        Vtsp.put("benefit", data.substring(177, 178));
        Vtsp.put("benefitdate", data.substring(178, 186));
        Vtsp.put("suspend", data.substring(186, 187));
        Vtsp.put("suspenddate", data.substring(187, 195));
        Vtsp.put("designated", data.substring(195, 196));
        Vtsp.put("designateddate", data.substring(196, 204));
        Vtsp.put("sdc", data.substring(204, 205));
        Vtsp.put("prior_closeprice", data.substring(205, 213));
        Vtsp.put("bestbid", data.substring(213, 221));
        Vtsp.put("bestoffer", data.substring(221, 229));
        Vtsp.put("compliance", data.substring(229, 230));
        return true;
    }

    /**
     * Deletes the close-date tsp rows for shares of this exchange market, together with the 000SET
     * total row. The delete runs only when the count finds at least one market share row, so a
     * 000SET row standing alone for the date is left in place.
     */
    private void deleteOlddata(Connection conn) throws Exception
    {
        int tsp_cnt = 0;
        String total_share = "000SET";

        KnSQL sql = new KnSQL(this);
        sql.append(" select count(*) cnt from tsp ");
        // getClosedate() is a java.sql.Date, whose toString gives yyyy-mm-dd. The date is
        // therefore embedded in the SQL as a literal in that form.
        sql.append("  where s_closedate = '" + getClosedate() + "' ");
        sql.append("    and s_sharecode in (select s_sharecode from tst ");
        sql.append("                       where s_shareid in ");
        sql.append("                      (select s_shareid from tmst ");
        sql.append("                        where s_xchgmkt = '" + getXchgmkt()
                + "' ))");

        ResultSet rs = sql.executeQuery(conn);
        if (rs.next())
        {
            tsp_cnt = rs.getInt("cnt");
        }
        if (tsp_cnt > 0)
        {
            sql.clear();
            sql.append("delete from tsp where s_closedate = '"
                    + this.getClosedate() + "' ");
            sql
                    .append("   and (s_sharecode in (select s_sharecode from tst where s_shareid in ");
            sql.append("                     (select s_shareid from tmst where s_xchgmkt = '"
                    + getXchgmkt() + "' ))");
            sql.append("                          or s_sharecode = '"
                    + total_share + "' )");

            sql.executeUpdate(conn);
        }
    }

    /**
     * Returns the newest tsp row for the share dated on or before closedate with a positive close
     * price. The statement sorts by date descending and only the first row is read. With no match
     * the record is returned without retain, and callers test getSharecode() for null.
     */
    private TSPContent find_close_yesterday(String sharecode, Date closedate)
            throws Exception
    {
        TSPContent tsp_rec = new TSPContent();

        pSelTSP1.setString(1, sharecode);
        pSelTSP1.setTimestamp(2, new Timestamp(closedate.getTime()));
        ResultSet rs = pSelTSP1.executeQuery();
        if (rs.next())
        {
            ExecuteData edata = new ExecuteData();
            edata.fetchResult(rs);
            tsp_rec.retain(edata, false);
        }
        return tsp_rec;
    }

    /**
     * Maps a shareid to its 'L'-board share code in tst and returns that code's tsp row at its
     * latest date on or before closedate. The subquery takes the latest date whatever its price,
     * so a zero price on that day yields no row rather than an older positive price. Only the
     * first tst match is used.
     */
    private TSPContent find_local_price(String shareid, Date closedate)
            throws Exception
    {
        TSPContent tsp_rec = new TSPContent();
        String sharecode = "";

        pSelTST5.setString(1, shareid);
        ResultSet rs = pSelTST5.executeQuery();
        if (rs.next())
        {
            sharecode = rs.getString("s_sharecode");
            pSelTSP2.setString(1, sharecode);
            pSelTSP2.setTimestamp(2, new Timestamp(closedate.getTime()));
            pSelTSP2.setString(3, sharecode);
            ResultSet rs2 = pSelTSP2.executeQuery();
            if (rs2.next())
            {
                ExecuteData edata = new ExecuteData();
                edata.fetchResult(rs2);
                tsp_rec.retain(edata, false);
            }
        }
        return tsp_rec;
    }

    /**
     * Uses the same statement as find_close_yesterday, but the bound is the run's close date, so a
     * price the mother share received in this run counts.
     */
    private TSPContent find_mother_price(String _sharecode) throws Exception
    {
        TSPContent tsp_rec = new TSPContent();

        pSelTSP1.setString(1, _sharecode);
        pSelTSP1.setTimestamp(2, new Timestamp(getClosedate().getTime()));
        ResultSet rs = pSelTSP1.executeQuery();
        if (rs.next())
        {
            ExecuteData edata = new ExecuteData();
            edata.fetchResult(rs);
            tsp_rec.retain(edata, false);
        }
        return tsp_rec;
    }

    /**
     * True when the share has an open notice of this type, meaning one whose s_enddate is null.
     */
    private boolean found_tnt(String type, String sharecode) throws Exception
    {
        pSelTNT.setString(1, type);
        pSelTNT.setString(2, sharecode);

        ResultSet rs = pSelTNT.executeQuery();
        if (rs.next())
        {
            return true;
        }
        return false;
    }

    /**
     * Copies every line of the import file, unchanged and including the first, into the
     * tcloseprice temp table with one insert each; later steps read only that table. Returns false
     * if the file cannot be opened or read, if an insert fails, or if no line was inserted. The
     * error is traced, not thrown.
     */
    private boolean getDataFile()
    {
        boolean ret_stat = true;
        String line = null;

        FileInputStream FILE_IN1 = null;
        BufferedReader BR = null;
        try
        {
            int rowin = 0;
            FILE_IN1 = new FileInputStream(getImportpath() + getImportfile());
            // InputStreamReader without a charset decodes the file in the platform's default
            // encoding.
            BR = new BufferedReader(new InputStreamReader(FILE_IN1));

            line = BR.readLine();
            while (line != null)
            {
                pInsTCLOSE.setString(1, line);
                rowin = rowin + pInsTCLOSE.executeUpdate();

                line = BR.readLine();
            }
            // rowin adds up the executeUpdate counts, so an empty file leaves it at 0.
            if (rowin == 0)
            {
                ret_stat = false;
                Trace.info("No data to import");

            }

        }
        catch (Exception ex)
        {
            ret_stat = false;
            Trace.error(this, ex);
        }
        finally
        {
            // Closing the BufferedReader also closes the wrapped stream, so the second close does
            // no harm. Failures on close are ignored.
            if (BR != null)
            {
                try
                {
                    BR.close();
                }
                catch (Exception ex)
                {
                }
            }
            if (FILE_IN1 != null)
            {
                try
                {
                    FILE_IN1.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
        return ret_stat;
    }

    /**
     * A blank field means the file carries no sector, so the code is read from tmst for this share
     * and exchange market; null comes back if nothing is found. Otherwise a leading "0" is added,
     * turning "05" into "005". That is the same three-character form as the "000" used for the
     * market-total row.
     */
    private String getSector(String _sector, String sharecode) throws Exception
    {
        String tmp_sec = null;

        if (_sector.trim().length() == 0)
        {
            pSelTST2.setString(1, sharecode);
            pSelTST2.setString(2, this.getXchgmkt());
            ResultSet rs = pSelTST2.executeQuery();
            if (rs.next())
            {
                tmp_sec = rs.getString("s_sectorcode");
            }
        }
        else
        {
            tmp_sec = "0" + _sector;
        }
        return tmp_sec;
    }

    /**
     * Imports the share lines and returns how many were counted. A negative value means a step
     * failed and the loop stopped there. For example, if update_tst fails on the fifth data line,
     * the count has already reached 5 and -5 comes back. post runs its follow-up steps only for a
     * positive count.
     */
    private int import_closeprice(Connection conn, Connection conn2)
            throws Exception
    {
        int i = 0;
        int tsp_cnt = 0;
        int err_stat = 0;
        Date end_date = null;

        deleteOlddata(conn);

        // end_date is one step back from the close date through dblib.getDimTime on the second
        // connection. update_tnt records it as the end date of notices that the file no longer
        // flags.
        end_date = dblib.getDimTime(conn2, this.getClosedate(), -1);
        ResultSet rs = pSelTCLOSE.executeQuery();

        while (rs.next())
        {
            String data = rs.getString("ch255");
            i++;
            // The first fetched row is not parsed as a share line. dataToVtsp needs at least 230
            // characters, which the 8-character date line does not have.
            if (i != 1)
            {
                dataToVtsp(data);
                if (!dataToTsp(i))
                {
                    err_stat = 1;
                    break;
                }
                // A line is counted as soon as dataToTsp succeeds, including when insert_tsp later
                // skips the insert for a renamed share.
                tsp_cnt++;
                if (!insert_tsp(conn))
                {
                    err_stat = 1;
                    break;
                }

                // Each line is written in a fixed order from the same Gr_tsp: the tsp row first,
                // then the designated, suspended and notice flags to tnt, then the tst row.
                if (!update_tnt("DS", Gr_tsp.getDesigned(), Gr_tsp
                        .getClosedate(), end_date))
                {
                    err_stat = 1;
                    break;
                }
                if (!update_tnt("SP", Gr_tsp.getSuspension(), Gr_tsp
                        .getClosedate(), end_date))
                {
                    err_stat = 1;
                    break;
                }
                if (!update_tnt("NP", Gr_tsp.getNotice(), Gr_tsp.getClosedate(),
                        end_date))
                {
                    err_stat = 1;
                    break;
                }
                if (!update_tst())
                {
                    err_stat = 1;
                    break;
                }

            }
        }
        if (err_stat == 1)
        {
            tsp_cnt = 0 - tsp_cnt;
        }
        else
        {
            Trace.info("Import closeprice " + tsp_cnt + " records ok");
            if ((i - 1) != tsp_cnt)
            {
                Trace.info("There are remaining shares which has no close-price.");
            }
        }
        return tsp_cnt;
    }

    /**
     * Inserts the market-total row under share code 000SET. Its units and amount are the sums over
     * this market's shares for the close date, its prices are zero and its sector is "000". An
     * aggregate with no GROUP BY always returns one row; when nothing matches, both sums are SQL
     * null and getBigDecimal returns null.
     */
    private void import_mktvolume(Connection conn) throws Exception
    {
        TSPContent tspcon = new TSPContent();
        KnSQL sql = new KnSQL(this);

        sql
                .append("select sum(s_today_unit) sum_unit, sum(s_todayamt) sum_amt from tsp ");
        sql.append(" where s_closedate = '" + getClosedate() + "' ");
        sql.append("   and s_sharecode in (select s_sharecode from tst,tmst ");
        sql.append(" where tst.s_shareid = tmst.s_shareid and tmst.s_xchgmkt = '"
                + getXchgmkt() + "' )");

        ResultSet rs = sql.executeQuery(conn);

        if (rs.next())
        {
            tspcon.setTodayunit(rs.getBigDecimal("sum_unit"));
            tspcon.setTodayamt(rs.getBigDecimal("sum_amt"));

        }

        tspcon.setClosedate(new Timestamp(getClosedate().getTime()));
        tspcon.setAvgprice(BigDecimal.ZERO);
        tspcon.setCloseprice(BigDecimal.ZERO);
        tspcon.setSectorialnumber("000");
        tspcon.setDesigned("0");
        tspcon.setSuspension("0");
        tspcon.setNotice("0");
        tspcon.setSharecode("000SET");

        tspcon.insert(conn);

    }

    /**
     * For each 'U'-board share in tst, with no market filter, copies the price of the 'L'-board
     * share with the same shareid onto the 'U' code. Only a positive price dated exactly the close
     * date is inserted, after which the 'U' share's tst row gets that date and price. Returns the
     * number of rows inserted.
     */
    private int import_thaitrustfund(Connection conn) throws Exception
    {
        int tsp_cnt = 0;
        TSPContent tsp_rec = new TSPContent();
        String tst_shareid = "";
        String keep_sharecode = "";

        ResultSet rs2 = pSelTST4.executeQuery();
        while (rs2.next())
        {
            tsp_rec.setSharecode(rs2.getString("s_sharecode"));
            tst_shareid = rs2.getString("s_shareid");
            // The 'U' code is saved before find_local_price replaces tsp_rec, because the row it
            // returns carries the 'L' share code.
            keep_sharecode = tsp_rec.getSharecode();
            tsp_rec = find_local_price(tst_shareid, getClosedate());
            if (tsp_rec.getSharecode() != null)
            {
                tsp_rec.setSharecode(keep_sharecode);
                // only take a local price that belongs to the close date itself
                if (fsutil.gt(tsp_rec.getCloseprice(), BigDecimal.ZERO)
                        && fsutil.eq(tsp_rec.getClosedate(), this
                                .getClosedate()))
                {
                    tsp_rec.insert(conn);
                    pUpdTST1
                            .setTimestamp(1, tsp_rec.getClosedate());
                    pUpdTST1.setBigDecimal(2, tsp_rec
                            .getCloseprice());
                    pUpdTST1.setString(3, tsp_rec.getSharecode());
                    pUpdTST1.executeUpdate();
                    tsp_cnt++;
                }
            }
            else
            {
                Trace.info("!!! No Sharecode  For Thaitrustfund !!!  "
                        + keep_sharecode.trim() + " shareid [" + tst_shareid
                        + "]");
            }
        }
        Trace.info(tsp_cnt + " Shared imported");
        return tsp_cnt;
    }

    /**
     * Fills in prices for this market's shares still lacking a tsp row for the close date by
     * carrying a price forward. Returns {success flag, rows inserted}. The flag is 0 only when an
     * XS share's mother has no positive price, and the loop stops at that share.
     */
    private int[] import_xs_and_yesterday(Connection conn, Connection conn2)
            throws Exception
    {
        int[] re = new int[2];
        TSPContent tsp_rec = new TSPContent();
        int tsp_cnt = 0;
        String mom_sharecode = null;
        int success_flag = 1;
        String keep_sharecode;

        // The carried price is the newest positive one on or before y_closedate, which is one step
        // back from the close date through getDimTime.
        Date y_closedate = dblib.getDimTime(conn2, this.getClosedate(), -1);

        // pSelTST3 picks market shares with no tsp row on the close date. Because this step runs
        // after the file import, the 'U'-board copy and the market total, only shares still
        // unpriced are selected.
        pSelTST3.setDate(1, this.getClosedate());

        pSelTST3.setString(2, this.getXchgmkt());

        ResultSet rs = pSelTST3.executeQuery();
        while (rs.next())
        {
            tsp_rec.setSharecode(rs.getString("s_sharecode"));

            keep_sharecode = tsp_rec.getSharecode();
            tsp_rec = find_close_yesterday(tsp_rec.getSharecode(), y_closedate);

            // A share that had an earlier price but sits inside an XS window takes its mother's
            // latest price up to the close date instead. A share with no earlier price takes the
            // mother's price only when the close date is its XS date. A missing mother price in
            // either branch sets the flag to 0 and ends the loop, so later shares stay unpriced.
            if (tsp_rec.getSharecode() != null)
            {
                //check between xs-date
                mom_sharecode = check_between_xs(tsp_rec.getSharecode());
                if (mom_sharecode != null)
                {
                    tsp_rec = find_mother_price(mom_sharecode);
                    if (tsp_rec.getSharecode() != null)
                    {
                        tsp_rec.setSharecode(keep_sharecode);
                    }
                    else
                    {
                        success_flag = 0;
                        Trace.info("Close Price Error "
                                + keep_sharecode.trim() + " Between XS Time");
                        break;
                    }
                }
            }
            else
            {
                //check whether the close date is the xs-date
                mom_sharecode = check_isxdate_xs(keep_sharecode);
                if (mom_sharecode != null)
                {
                    tsp_rec = find_mother_price(mom_sharecode);
                    if (tsp_rec.getSharecode() != null)
                    {
                        tsp_rec.setSharecode(keep_sharecode);
                    }
                    else
                    {
                        success_flag = 0;
                        Trace.info("No Mom-Closeprice for XS "
                                + keep_sharecode.trim() + " On XS Date");
                        break;
                    }
                }
            }

            // The carried row keeps the source's prices but is redated to the close date, with
            // zero units, amount and average and every flag "0"; its other fields stay as fetched.
            // The row is inserted and copied to tst only when its close price is positive.
            if (tsp_rec.getSharecode() != null)
            {

                tsp_rec.setClosedate(new Timestamp(getClosedate().getTime()));
                tsp_rec.setTodayunit(BigDecimal.ZERO);
                tsp_rec.setDesigned("0");
                tsp_rec.setSuspension("0");
                tsp_rec.setNotice("0");
                tsp_rec.setTodayamt(BigDecimal.ZERO);
                tsp_rec.setAvgprice(BigDecimal.ZERO);
                if (fsutil.gt(tsp_rec.getCloseprice(), BigDecimal.ZERO))
                {
                    tsp_rec.insert(conn);
                    pUpdTST1.setDate(1, new Date(tsp_rec.getClosedate()
                            .getTime()));
                    pUpdTST1.setBigDecimal(2, tsp_rec
                            .getCloseprice());
                    pUpdTST1.setString(3, tsp_rec.getSharecode());
                    pUpdTST1.executeUpdate();
                    tsp_cnt++;
                }

            }

        }
        re[0] = success_flag;
        re[1] = tsp_cnt;
        Trace.info(tsp_cnt + " shares imported");
        return re;
    }

    /**
     * Shares listed in the jxn temp table as a new code effective tomorrow are not inserted, yet
     * they count as success. Otherwise Gr_tsp is inserted, and the method fails only when no row
     * is written.
     */
    private boolean insert_tsp(Connection conn) throws Exception
    {
        boolean ret_stat = true;

        pSelJXN.setString(1, Gr_tsp.getSharecode());
        ResultSet rs = pSelJXN.executeQuery();

        if (!rs.next())
        {
            int row = Gr_tsp.insert(conn);
            if (row == 0)
            {
                Trace.info("Error insert TSP");
                ret_stat = false;
            }
        }
        return ret_stat;
    }

    /**
     * Keeps open notices of one type in step with a "0" or "1" flag. With "0", an open notice gets
     * end_date as its end date; if it exists but none is updated, the line fails, and with no open
     * notice nothing happens. With "1", a notice dated closedate is opened unless one is already
     * open or the share is a jxn new code. Any other flag value fails the line.
     */
    private boolean update_tnt(String type, String _flag,
            java.sql.Timestamp closedate, Date end_date) throws Exception
    {
        boolean ret_stat = true;
        int row = 0;

        if (_flag.equals("0"))
        {
            if (found_tnt(type, Gr_tsp.getSharecode()))
            {
                pUpdTNT.setDate(1, end_date);
                pUpdTNT.setString(2, Gr_tsp.getSharecode());
                pUpdTNT.setString(3, type);

                row = pUpdTNT.executeUpdate();
                if (row < 1)
                {
                    Trace.info("Can not update TNT Share ["
                            + Gr_tsp.getSharecode().trim() + "]" + type + " "
                            + end_date);
                    ret_stat = false;
                }
            }
        }
        else if (_flag.equals("1"))
        {
            if (!found_tnt(type, Gr_tsp.getSharecode()))
            {
                pSelJXN.setString(1, Gr_tsp.getSharecode());
                ResultSet rs = pSelJXN.executeQuery();
                if (!rs.next())
                {
                    pInsTNT.setString(1, type);
                    pInsTNT.setString(2, Gr_tsp.getSharecode());
                    pInsTNT.setDate(3, new java.sql.Date(closedate.getTime()));

                    row = pInsTNT.executeUpdate();
                    if (row < 1)
                    {
                        Trace.info("Can not insert TNT Share ["
                                + Gr_tsp.getSharecode().trim() + "]" + type);
                        ret_stat = false;
                    }
                }
            }
        }
        else
        {
            ret_stat = false;
        }
        return ret_stat;
    }

    /**
     * Writes the day's trading values to the share's tst row. The close date, close price,
     * average, units and amount come from Gr_tsp, while open, high and low come from Vtsp. The
     * line fails when no tst row has the share code.
     */
    private boolean update_tst() throws Exception
    {
        boolean ret_stat = true;

        // The scaling overwrites the map entries, so this method must run only once per line,
        // after dataToVtsp.
        if (PS.KEEPTHDVAL.equals("0"))
        {
            Vtsp.put("open1st", Double.parseDouble(Vtsp.get("open1st")
                    .toString()) * 1000.0);
            Vtsp
                    .put("high", Double.parseDouble(Vtsp.get("high").toString()) * 1000.0);
            Vtsp.put("low", Double.parseDouble(Vtsp.get("low").toString()) * 1000.0);
        }

        pUpdTST.setDate(1, new Date(Gr_tsp.getClosedate().getTime()));
        pUpdTST.setBigDecimal(2, Gr_tsp.getCloseprice());
        pUpdTST.setBigDecimal(3, new BigDecimal(Vtsp.get("open1st").toString()));
        pUpdTST.setBigDecimal(4, new BigDecimal(Vtsp.get("high").toString()));
        pUpdTST.setBigDecimal(5, new BigDecimal(Vtsp.get("low").toString()));
        pUpdTST.setBigDecimal(6, Gr_tsp.getAvgprice());
        pUpdTST.setBigDecimal(7, Gr_tsp.getTodayunit());
        pUpdTST.setBigDecimal(8, Gr_tsp.getTodayamt());
        pUpdTST.setString(9, Gr_tsp.getSharecode());

        int row = pUpdTST.executeUpdate();
        if (row == 0)
        {
            Trace.info("Can not update TST  Share [" + Gr_tsp.getSharecode()
                    + "]");
            ret_stat = false;
        }
        return ret_stat;
    }

    /**
     * Sums today's units per sector over every tsp row of the close date, without a market filter,
     * and stores each sum and the date in the matching tsts sector. Returns 0 if any sector had no
     * tsts row, but still updates the remaining sectors.
     */
    private int update_tsts(Connection conn) throws Exception
    {
        int ret_stat = 1;
        int i = 0, row = 0;

        KnSQL sql = new KnSQL(this);
        sql
                .append(" select sum(s_today_unit) sum_unit,s_closedate,s_sectorial_number ");
        sql.append("   from tsp ");
        sql.append("  where s_closedate = '" + getClosedate() + "' ");
        sql.append("    and s_sectorial_number is not null ");
        sql
                .append("  group by s_closedate,s_sectorial_number ");
        ResultSet rs = sql.executeQuery(conn);

        while (rs.next())
        {
            BigDecimal sum_unit = rs.getBigDecimal("sum_unit");
            Date closedate = rs.getDate("s_closedate");
            String sec_num = rs.getString("s_sectorial_number");
            i++;

            pUpdTSTS.setBigDecimal(1, sum_unit);
            pUpdTSTS.setTimestamp(2, new Timestamp(closedate.getTime()));
            pUpdTSTS.setString(3, sec_num);
            row = pUpdTSTS.executeUpdate();
            if (row <= 0)
            {
                Trace.info("Can not update TSTS sector [" + sec_num + "]");
                ret_stat = 0;
            }
        }
        return ret_stat;
    }

    // ========================================================================
    // abstract methods
    // overide methods
    // ========================================================================
    public int post(java.sql.Connection conn, java.sql.Connection conn2,
            String userid, String userbranch) throws Exception
    {
        log("Post with user id [" + userid + "]  branch [" + userbranch + "]");

        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

        // With no close date given, the system date is used, so the file-date check then compares
        // against the same day twice.
        if (this.getClosedate() == null)
        {
            this.setClosedate(PS.KNDATE);
        }

        int success_flag = 0;
        int imp_count = 0;
        int count_rec = 0;
        int ttf_rec = 0;
        int[] re = new int[2];

        KnSQL sql = new KnSQL(this);
        String msg = "";

        // Must run first, because it creates the temp tables and statements that getDataFile and
        // every later step use.
        prepareSql(conn, conn2);
        if (getDataFile())
        {
            if (chk_closedate())
            {
                // Before import, every tst close price in all markets is reset to 0, and every tsp
                // row dated and every tnt row effective on the close date is removed. A rerun for
                // the same date therefore does not meet rows left by an earlier run.
                sql.clear();
                sql.append(" update tst set s_closeprice = 0 ");
                sql.executeUpdate(conn);

                sql.clear();
                sql.append(" delete from tsp where s_closedate = '"
                        + this.getClosedate() + "' ");
                sql.executeUpdate(conn);

                sql.clear();
                sql.append("delete from tnt where s_effdate   = '"
                        + this.getClosedate() + "' ");
                sql.executeUpdate(conn);

                imp_count = import_closeprice(conn, conn2);
                // A zero or negative count skips the follow-up steps and leaves success_flag at 0.
                if (imp_count > 0)
                {
                    success_flag = update_tsts(conn);
                    import_mktvolume(conn);
                    ttf_rec = import_thaitrustfund(conn);
                    // post's result comes from this call, which gives 1 unless an XS share's
                    // mother price was missing.
                    re = import_xs_and_yesterday(conn, conn2);
                    success_flag = re[0];
                    count_rec = re[1];
                }
                imp_count = imp_count + count_rec + ttf_rec;
            }
        }
        // msg starts empty, so only the fixed text is traced.
        if (success_flag == 1)
        {
            msg = "Importing complete.." + msg.trim();
        }
        else
        {
            msg = "Importing not complete.." + msg.trim();
        }
        Trace.info(msg);

        log("End for Process.");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

        return success_flag;
    }

    // ========================================================================
    // utility methods
    // ========================================================================
    /**
     * @return Returns the version.
     */
    public String fetchVersion()
    {
        // Appends this class's name and revision line to the version text of the parent.
        return super.fetchVersion()
                + (SBTC002.class).toString()
                + "=$Revision: 1.1 $\n";
    }

    public String getInformation()
    {
        return "Post of SBTC002";
    }

    // ========================================================================
    // getter / setter
    // ========================================================================
    public Date getClosedate()
    {
        // Reads the "closedate" property that both setters write. It is null until set, in which
        // case post falls back to PS.KNDATE.
        return getDateProperty("closedate");
    }

    public String getPriceflag()
    {
        // Defaults to "0", which makes dataToTsp take last_se_price.
        String result = getProperty("priceflag");
        if (result == null)
        {
            result = "0";
        }
        return result;
    }

    public String getXchgmkt()
    {
        // Defaults to "1" when the parent has no value. This value filters shares in every
        // market-scoped query.
        String xchgmkt = super.getXchgmkt();

        if (xchgmkt == null)
        {
            xchgmkt = "1";
        }
        return xchgmkt;
    }

    /**
     * Creates both temp tables and prepares every statement on conn. conn2 serves only for the
     * date step through getDimTime.
     */
    public void prepareSql(Connection conn, Connection conn2) throws Exception
    {
        String jxn_table = getTableName(conn, "jxn_table");

        boolean informix = KN0001.isINFORMIX(conn);
        StringBuffer sql2;

        KnSQL sql = new KnSQL(this);
        // tomorrow is one step forward from the system date PS.KNDATE, not from the close date.
        Date tomorrow = dblib.getDimTime(conn2, PS.KNDATE, 1);

        Trace.info("=================== tomorrow : " + tomorrow
                + " ===================");
        sql.clear();
        sql.append("select s_newsharecode ");
        // The two branches place the target clause differently. Non-Informix databases use SELECT
        // ... INTO table before FROM, while Informix appends INTO TEMP ... WITH NO LOG at the end.
        // Both produce a table of new share codes from jxn that take effect tomorrow and actually
        // differ from the old code.
        if (!informix)
        {
            sql.append("into " + jxn_table + " ");
        }
        sql.append("  from jxn ");
        sql.append(" where s_effdate = '" + tomorrow + "' ");
        sql.append("   and s_sharecode != s_newsharecode ");
        if (informix)
        {
            sql.append(" into temp " + jxn_table + " with no log");
        }
        sql.executeUpdate(conn);

        // PREPARE TEMPORARY TABLE
        TemporaryTable tc = createTemporaryTable("tcloseprice");
        // A single VARCHAR column of 250 characters holds each raw line. create returns the table
        // name that the statements below use.
        tc.addSchema("ch255", Types.VARCHAR, 250);
        String tcloseprice = tc.create(conn);

        sql2 = new StringBuffer();
        sql2.append(" insert into " + tcloseprice + " values(?) ");
        pInsTCLOSE = conn.prepareStatement(sql2.toString());
        // END TEMPORARY TABLE

        // IMPORT TEMPORARY TABLE
        sql2 = new StringBuffer();
        sql2.append("select * from " + tcloseprice + " ");
        pSelTCLOSE = conn.prepareStatement(sql2.toString());
        // END IMPORT TEMPORARY TABLE

        sql2 = new StringBuffer();
        sql2.append(" select * ");
        sql2.append("  from " + jxn_table + " ");
        sql2.append(" where s_newsharecode = ? ");
        pSelJXN = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("select * from tsp");
        sql2.append(" where s_sharecode = ? ");
        sql2.append("   and s_closedate <= ? ");
        sql2.append("   and s_closeprice > 0");
        sql2.append(" order by s_closedate desc");
        // Sorting newest first lets callers read only the first row, which is the latest positive
        // price on or before the bound.
        pSelTSP1 = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("select * ");
        sql2.append("  from tsp ");
        sql2
                .append(" where s_closedate = (select max(s_closedate) from tsp ");
        // Takes three parameters in order: share code, date bound, share code. The inner select
        // finds the latest date and the outer one returns that day's row only if its price is
        // positive.
        sql2.append("                     where s_sharecode = ? and s_closedate <= ? )");
        sql2.append("   and s_sharecode = ? ");
        sql2.append("   and s_closeprice > 0");
        pSelTSP2 = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2
                .append("select s_sectorcode from tmst where s_shareid in");
        sql2.append(" (select s_shareid from tst where s_sharecode =?)");
        sql2.append(" and s_xchgmkt=?");
        pSelTST2 = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("select s.s_sharecode");
        sql2.append(" from tst s,tmst m");
        // Picks shares of the given market that have no tsp row on the given date.
        sql2.append(" where s.s_sharecode not in");
        sql2.append(" (select s_sharecode from tsp where s_closedate=?)");
        sql2.append(" and s.s_shareid = m.s_shareid");
        sql2.append(" and m.s_xchgmkt=?");

        pSelTST3 = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("select s_sharecode, s_shareid ");
        sql2.append("  from tst ");
        // 'U'-board shares are selected from every market.
        sql2.append(" where s_board = 'U'");
        pSelTST4 = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("select s_sharecode ");
        sql2.append("  from tst ");
        sql2.append(" where s_shareid = ? ");
        sql2.append("   and s_board = 'L'");
        pSelTST5 = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("update tst set s_closedate = ?");
        sql2.append("              ,s_closeprice = ?");
        sql2.append("              ,s_openprice = ?");
        sql2.append("              ,s_highprice = ?");
        sql2.append("              ,s_lowprice = ?");
        sql2.append("              ,s_avgprice = ?");
        sql2.append("              ,s_totalunit = ?");
        sql2.append("              ,s_totalvolume =?");
        sql2.append(" where s_sharecode = ?");
        pUpdTST = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("update tst set s_closedate = ?");
        sql2.append("              ,s_closeprice = ?");
        sql2.append(" where s_sharecode = ?");
        pUpdTST1 = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("select * from tnt");
        sql2.append(" where s_noticetype = ?");
        sql2.append(" and s_sharecode = ?");
        // Only open notices, those with no end date, are found or ended.
        sql2.append(" and s_enddate is null");
        pSelTNT = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("insert into tnt (noticetype,sharecode,effdate)");
        sql2.append(" values(?,?,?)");
        pInsTNT = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("update tnt set s_enddate = ?");
        sql2.append(" where s_sharecode = ?");
        sql2.append(" and s_noticetype = ?");
        sql2.append(" and s_enddate is null");
        pUpdTNT = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("update tsts set s_sectorvol = ?, s_closedate = ?");
        sql2.append(" where s_sectorcode = ?");
        pUpdTSTS = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("select * from  jxsd ");
        sql2.append("where s_newsharecode = ? ");
        sql2.append("and   s_xdate = ?");
        pSelJXSD = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        sql2.append("select * from  jxsd ");
        sql2.append("where s_newsharecode = ? ");
        // Both date bounds are strict; pSelJXSD covers the s_xdate day itself.
        sql2.append("and s_xdate < ? ");
        sql2.append("and (s_xtradedate > ? or s_xtradedate is null)");
        pSelJXSD1 = conn.prepareStatement(sql2.toString());

        sql2 = new StringBuffer();
        // Supplies the s_stc value that decides the price choice for price flags "2" and "3".
        sql2.append("select b.s_stc ");
        sql2.append("  from tst a, tmst2 b ");
        sql2.append(" where a.s_sharecode = ? ");
        sql2.append("   and a.s_shareid = b.s_shareid");
        pSelTMST2 = conn.prepareStatement(sql2.toString());

    }

    public void setClosedate(Date date)
    {
        // Stored directly in the property set that getClosedate reads.
        getProperties().put("closedate", date);
    }

    public void setClosedate(String _closedate)
    {
        // The text is converted through butil.parseSQLDate before it is stored.
        setClosedate(butil.parseSQLDate(_closedate));
    }

    public void setPriceflag(String priceflag)
    {
        setProperty("priceflag", priceflag);
    }

} // end
