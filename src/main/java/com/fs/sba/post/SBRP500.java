/*
 * Runs a command-line posting step that cleans up general-ledger rows in mgl and mgld for a single
 * date, kndate. main builds a poster with connection pooling turned off and hands the arguments to
 * the inherited mainpost. post fills in defaults for the postflag and kndate properties. With
 * postflag "0" it deletes that day's rows whose s_difflag is '0'; with any other flag it rewrites
 * negative amounts in mgl as positive amounts on the opposite side. Each helper method runs one
 * parameterised statement and returns its affected row count.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

public class SBRP500
    extends SBAPost
{
    public SBRP500()
    {
        super("SBRP500");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBRP500");
    }

    /**
     * The exit status is 1 when posting throws, else 0. Failures show as a stack trace on
     * stderr, plus the SQL error code for SQLException.
     */
    public static void main(String[] args)
    {
        try
        {
            if (args.length > 0)
            {
                SBRP500 poster = new SBRP500();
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
            System.err.println("ERROR CODE : " + ex.getErrorCode());
            System.exit(1);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
        // Also reached after usage was printed for an empty argument list, so that case exits with
        // status 0.
        System.exit(0);
    }

    public static void usage()
    {
        usage(SBRP500.class);
        usageInfo();
    }

    public static void usageInfo()
    {
        // Adds this poster's two options after the shared list printed by JPoster.usageInfo.
        JPoster.usageInfo();
        System.out.println("\t-kndate         yyyymmdd");
        System.out.println("\t-postflag   0=normal, 1=Repost");
    }

    /**
     * Removes mgl rows for one posting/data date pair whose s_difflag is '0'. Rows with any other
     * s_difflag, or with other dates, stay. Returns the number of rows deleted.
     */
    private int Ex_DelMGL1(Connection conn
                         , Date _postdate
                         , Date _datadate) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.append(" delete from mgl ");
        knsql.append("  where s_postdate = ?s_postdate ");
        knsql.append(" and s_datadate = ?s_datadate ");
        knsql.append(" and s_difflag = \'0\' ");
        knsql.setParameter("s_postdate", _postdate);
        knsql.setParameter("s_datadate", _datadate);
        return knsql.executeUpdate(conn);
    }

    /**
     * Same filter as Ex_DelMGL1, applied to mgld, so both tables are cleared by identical rules.
     */
    private int Ex_DelMGLD1(Connection conn
                          , Date _postdate
                          , Date _datadate) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.append(" delete from mgld ");
        knsql.append("  where s_postdate = ?s_postdate ");
        knsql.append(" and s_datadate = ?s_datadate ");
        knsql.append(" and s_difflag = \'0\' ");
        knsql.setParameter("s_postdate", _postdate);
        knsql.setParameter("s_datadate", _datadate);
        return knsql.executeUpdate(conn);
    }

    /**
     * Turns negative credit rows for the date pair into positive debit rows: a row 'C' with s_amt
     * -250 becomes 'D' with 250. Rows with s_amt of 0 or above are left alone.
     */
    private int Ex_UpdMGL1(Connection conn
                         , Date _postdate
                         , Date _datadate) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.append(" update mgl ");
        knsql.append(" set s_debit_credit = \'D\',s_amt = s_amt*-1 ");
        knsql.append("where s_postdate = ?s_postdate and s_datadate = ?s_datadate ");
        knsql.append("and s_amt < 0 ");
        knsql.append("and s_debit_credit = \'C\'");
        knsql.setParameter("s_postdate", _postdate);
        knsql.setParameter("s_datadate", _datadate);
        return knsql.executeUpdate(conn);
    }

    /**
     * Mirror of Ex_UpdMGL1 for debit rows, and running it second does not undo that step: a row
     * moved from 'C' -250 to 'D' 250 no longer has a negative amount, so this statement skips it.
     */
    private int Ex_UpdMGL2(Connection conn
                         , Date _postdate
                         , Date _datadate) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.append(" update mgl ");
        knsql.append(" set s_debit_credit = \'C\',s_amt = s_amt*-1 ");
        knsql.append("where s_postdate = ?s_postdate and s_datadate = ?s_datadate ");
        knsql.append("and s_amt < 0 ");
        knsql.append("and s_debit_credit = \'D\'");
        knsql.setParameter("s_postdate", _postdate);
        knsql.setParameter("s_datadate", _datadate);
        return knsql.executeUpdate(conn);
    }

    @Override
    public String fetchVersion()
    {
        // Class.toString() yields "class " plus the full class name, so the added line reads
        // "class com.fs.sba.post.SBRP500=$Revision$".
        return super.fetchVersion() + SBRP500.class + "=$Revision$\n";
    }

    public String getInformation()
    {
        return "Post of SBRP500";
    }

    public java.sql.Date getKndate()
    {
        return getDateProperty("kndate");
    }

    public int post(Connection conn
                  , Connection refconn
                  , String userid
                  , String userbranch) throws Exception
    {

        log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        // A missing flag means a normal run, so without -postflag the delete path below is taken.
        // Any value other than "0", not only "1", takes the update path.
        if (getPostflag() == null)
        {
            setPostflag("0");
        }
        if (getKndate() == null)
        {
            // Without -kndate the date comes from PS.KNDATE.
            setKndate(PS.KNDATE);
        }
        Trace.debug(this, "post : SBRP500");
        int res;
        if (getPostflag() != null && getPostflag().equals("0"))
        {
            log("Program running in Step Delete GL Data.");
            // The same kndate is passed as both the posting date and the data date, so only rows
            // whose s_postdate and s_datadate both equal it are touched.
            res = Ex_DelMGL1(conn, getKndate(), getKndate());
            log("MGL  " + res + " rows deleted.");
            res = Ex_DelMGLD1(conn, getKndate(), getKndate());
            log("MGLD " + res + " rows deleted.");
            log("Program finished in Step Delete GL");
        }
        else
        {
            log("Program running in Step Delete GL Data.");
            res = Ex_UpdMGL1(conn, getKndate(), getKndate());
            log("MGL  " + res + " rows updated.");
            res = Ex_UpdMGL2(conn, getKndate(), getKndate());
            log("MGLD " + res + " rows updated.");
            log("Program finished in Step Delete GL");
        }
        log("End for Process.");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        // Always 0; failures surface only as exceptions thrown by the statements.
        return 0;
    }

    public void setKndate(java.sql.Date postdate)
    {
        getProperties().put("kndate", postdate);
    }

    /**
     * Parses the yyyymmdd text given on the command line with butil.parseSQLDate and stores the
     * result under the kndate property that getKndate reads.
     */
    public void setKndate(String kndate)
    {
        setKndate(butil.parseSQLDate(kndate));
    }
}
