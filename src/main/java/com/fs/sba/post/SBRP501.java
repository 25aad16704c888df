/*
 * Posts one day's htr rows into the general ledger through an SBRP511S1 helper. post fills in
 * defaults for the glday and postdate properties, then configures two helper objects with them.
 * Next, mainPrepare builds a set of work tables, and post_htr walks them. mainPrepare copies the
 * day's htr rows into gl_htr, builds customer and share lookup tables, and sums unit times price
 * per customer, account, branch and share type into two gain/loss tables. post_htr sends each
 * gl_htr row, then each gain/loss rule from tglc, to the helper, reusing a subledger lookup
 * statement that mainPrepare prepares and post closes.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.HTRContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP511S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBRP501
    extends SBAPost
{
    private AccountLibrary alib = new AccountLibrary();
    /**
     * These instances are replaced in setSubPost before any posting, so only the replacements
     * carry this run's settings.
     */
    private SBRP511S1 sbrp511 = new SBRP511S1();
    private SBRP599S1 sbrp599 = new SBRP599S1();
    private String prg_msg1 = null;

    public SBRP501()
    {
        super("SBRP501");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBRP501");
    }

    /**
     * Exits with status 1 if posting throws, printing the stack trace and, for SQLException, its
     * error code. Otherwise it exits 0, including after printing usage for an empty argument list.
     */
    public static void main(String[] args)
    {
        try
        {
            if (args.length > 0)
            {
                SBRP501 poster = new SBRP501();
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
        System.exit(0);
    }

    public static void usage()
    {
        usage(SBRP501.class);
        usageInfo();
    }

    public static void usageInfo()
    {
        SBAPost.usageInfo();
        // A value of "1" changes which htr rows count for the day and which helper method post_htr
        // calls.
        System.out.println("\t-glday      GL day before");
    }

    /**
     * Reads every row of the gl_htr work table that mainPrepare filled, so mainPrepare must run on
     * the same connection first. Both use getTableName with the same "gl_htr" key, so they resolve
     * to the same table.
     */
    public ResultSet C_SelHTR1(Connection conn) throws Exception
    {
        String gl_htr = this.getTableName(conn, "gl_htr");
        KnSQL sql = new KnSQL(this);
        sql.append("select * from " + gl_htr);
        return sql.executeQuery(conn);
    }

    public ResultSet C_SelTGLC2(Connection conn) throws Exception
    {
        KnSQL sql = new KnSQL(this);
        // Selects the four rules that post_htr hands to process_command_htrgainloss after its
        // per-row loop.
        sql.append("select * from tglc where s_command in ('BUDIFF_GAIN','BUDIFF_LOSS','SEDIFF_GAIN','SEDIFF_LOSS') ");
        return sql.executeQuery(conn);
    }

    @Override
    public String fetchVersion()
    {
        return super.fetchVersion() + SBRP501.class + "=$Revision$\n";
    }

    public String getGLDayBefore()
    {
        // Only the value "1" changes behaviour. post turns null into "0", and any other text acts
        // like "0".
        return getProperty("glday");
    }

    public String getInformation()
    {
        return "Post of SBRP501";
    }

    /**
     * Only logs; main calls the inherited mainpost(String[]) overload, not this one.
     */
    public void mainpost()
    {
        log("mainpost...");
    }

    public void mainPrepare(Connection conn) throws Exception
    {
        Trace.debug("mainPrepare..");
        // Informix creates temp tables with a trailing "into temp", other databases with "select ... into"
        boolean informix = KN0001.isINFORMIX(conn);
        // Later selects read the tables made by earlier ones (gl_htr, tct_table, tst_table, then
        // htrgainloss_table), so the order of the steps below cannot change.
        String gl_htr = this.getTableName(conn, "gl_htr");
        String tct_table = this.getTableName(conn, "tct_table");
        String tst_table = this.getTableName(conn, "tst_table");
        String htrgainloss_table = this.getTableName(conn, "htrgainloss_table");
        String htrgainloss_table2 = this.getTableName(conn, "htrgainloss_table2");
        KnSQL sql = new KnSQL(this);
        sql.append(" select * ");
        if (!informix)
        {
            sql.append("into " + gl_htr);
        }
        sql.append(" from htr ");
        // With glday "1", a row belongs to the day when the database function fn_kd_bankdate of
        // its s_refdate and s_dueday equals postdate. Otherwise s_refdate itself must equal
        // postdate. getDBPrefix is put in front of the function name.
        if (getGLDayBefore() != null && "1".equals(getGLDayBefore()))
        {
            sql.append("  where " + this.getDBPrefix() + "fn_kd_bankdate(s_refdate, s_dueday) = ?postdate \n");
        }
        else
        {
            sql.append(" where s_refdate=?postdate");
        }
        if (informix)
        {
            sql.append(" into temp " + gl_htr + " with no log");
        }
        sql.setParameter("postdate", getPostdate());
        sql.executeUpdate(conn);
        sql.clear();

        sql.append(" create index gl_htr_idx  on " + gl_htr + " (s_refdate)");
        sql.executeUpdate(conn);
        sql.clear();
        // Customer lookup: one row per vtcust/vtcustinfo pair sharing a custcode, carrying
        // customer type and subledger under the s_ column names the later joins use.
        sql.append("select vtcust.v_custtype s_custtype,vtcustinfo.v_subledger s_subledger,");
        sql.append(" vtcustinfo.v_custcode s_custcode,vtcustinfo.v_settleid s_settleid");
        if (!informix)
        {
            sql.append(" into " + tct_table);
        }
        sql.append(" from vtcust,vtcustinfo");
        sql.append(" where vtcust.v_custcode = vtcustinfo.v_custcode ");
        if (informix)
        {
            sql.append(" into temp " + tct_table + " with no log");
        }
        sql.executeUpdate(conn);
        sql.clear();
        // The custcode and sharecode indexes serve the joins a.s_custcode = b.s_custcode and
        // a.s_sharecode = c.s_sharecode in the aggregation below.
        sql.append(" create index tct1111 on " + tct_table + " (s_custcode)");
        sql.executeUpdate(conn);
        sql.clear();
        sql.append(" select a.s_sharecode,a.s_sharetype,c.s_stc ");
        if (!informix)
        {
            sql.append(" into " + tst_table);
        }
        sql.append(" from tst a,tmst b,tmst2 c ");
        sql.append(" where a.s_shareid = b.s_shareid ");
        sql.append(" and b.s_shareid = c.s_shareid ");
        if (informix)
        {
            sql.append(" into temp " + tst_table + " with no log");
        }
        sql.executeUpdate(conn);
        sql.clear();
        sql.append(" create index tst_2222 on " + tst_table + "(s_sharecode)");
        sql.executeUpdate(conn);
        sql.clear();
        // Both halves of the union all group the same way. The first puts sum(s_unit*s_price) into
        // htrlcost with htrcost 0, and the second does the reverse. A group of 100 units at 5 thus
        // gives two rows, (500, 0) and (0, 500), which htrgainloss_table2 later folds into one row
        // (500, 500). gl_htr rows with no matching customer or share lookup row drop out of the
        // inner joins.
        sql.append(" select a.s_refdate,a.s_reftype,a.s_xchgmkt,b.s_custtype,a.s_custacct,a.s_custcode,");
        sql.append(" b.s_subledger,a.s_account,a.s_trxbranch,a.s_trxmktid,a.s_trxteamid,");
        sql.append(" c.s_stc,c.s_sharetype ");
        sql.append(" ,sum(a.s_unit*a.s_price) htrlcost ");
        sql.append(" ,0 htrcost ");
        if (!informix)
        {
            sql.append(" into " + htrgainloss_table);
        }
        sql.append(" from " + gl_htr + " a," + tct_table + " b," + tst_table + " c");
        sql.append(" where a.s_custcode = b.s_custcode");
        sql.append(" and a.s_sharecode = c.s_sharecode");
        sql.append(" group by s_refdate,s_reftype,s_xchgmkt,s_custtype,s_custacct,a.s_custcode,s_subledger");
        sql.append(" ,s_account,s_trxbranch,s_trxmktid,s_trxteamid,s_stc,s_sharetype");
        sql.append(" union all");
        sql.append(" select a.s_refdate,a.s_reftype,a.s_xchgmkt,b.s_custtype,a.s_custacct,a.s_custcode,");
        sql.append(" b.s_subledger,a.s_account,a.s_trxbranch,a.s_trxmktid,a.s_trxteamid,");
        sql.append(" c.s_stc ,c.s_sharetype,");
        sql.append(" 0 htrlcost,sum(a.s_unit*a.s_price) htrcost");
        sql.append(" from " + gl_htr + " a," + tct_table + " b," + tst_table + " c");
        sql.append(" where a.s_custcode = b.s_custcode");
        sql.append(" and a.s_sharecode = c.s_sharecode");
        sql.append(" group by s_refdate,s_reftype,s_xchgmkt,s_custtype,s_custacct,a.s_custcode,s_subledger");
        sql.append(" ,s_account,s_trxbranch,s_trxmktid,s_trxteamid,s_stc,s_sharetype ");
        if (informix)
        {
            sql.append(" into temp " + htrgainloss_table + " with no log");
        }
        sql.executeUpdate(conn);
        sql.clear();
        // Folds reference types before the regrouping: LB, BH and SH become BU, and LS becomes SE.
        // Groups that differ only by these types then merge in htrgainloss_table2. For example, a
        // BU group of 500 and an LB group of 200 with equal other keys end up as one row of 700 in
        // each cost column.
        sql.append("update " + htrgainloss_table + " set s_reftype = 'BU' where s_reftype = 'LB'");
        sql.executeUpdate(conn);
        sql.clear();
        sql.append("update " + htrgainloss_table + " set s_reftype = 'SE' where s_reftype = 'LS'");
        sql.executeUpdate(conn);
        sql.clear();
        sql.append("update " + htrgainloss_table + " set s_reftype = 'BU' where s_reftype = 'BH'");
        sql.executeUpdate(conn);
        sql.clear();
        sql.append("update " + htrgainloss_table + " set s_reftype = 'BU' where s_reftype = 'SH'");
        sql.executeUpdate(conn);

        sql.clear();
        sql.append(" select s_refdate,s_reftype,s_xchgmkt,s_custtype,s_custacct,s_custcode,");
        sql.append(" s_subledger,s_account,s_trxbranch,s_trxmktid,s_trxteamid,s_stc,s_sharetype,");
        sql.append(" sum(htrlcost) htrlcost,sum(htrcost) htrcost");
        if (!informix)
        {
            sql.append(" into " + htrgainloss_table2);
        }
        sql.append(" from " + htrgainloss_table + " ");
        sql.append(" group by s_refdate,s_reftype,s_xchgmkt,s_custtype,s_custacct,s_custcode,");
        sql.append(" s_subledger,s_account,s_trxbranch,s_trxmktid,s_trxteamid,s_stc,s_sharetype ");
        if (informix)
        {
            sql.append(" into temp " + htrgainloss_table2 + " with no log");
        }
        sql.executeUpdate(conn);
        // Prepared once here and reused for every gl_htr row in post_htr; post closes it after
        // post_htr returns or throws.
        StringBuffer ps_sql = new StringBuffer("select v_subledger from vtcustinfo where v_custcode=?");
        pSelVTcustinfo = conn.prepareStatement(ps_sql.toString());
    }

    public int post(Connection conn
                  , Connection refconn
                  , String userid
                  , String userbranch) throws Exception
    {

        // Defaults are filled before setSubPost, which copies glday and postdate into the helpers.
        // In the other order the helpers would receive unset values.
        if (getGLDayBefore() == null)
        {
            setGLDayBefore("0");
        }
        if (getPostdate() == null)
        {
            setPostdate(PS.KNDATE);
        }
        setSubPost(conn);
        mainPrepare(conn);
        log("Program running in Step Post HTR to GL");
        prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
        log(prg_msg1);
        try
        {
            post_htr(conn, getPostdate());
        }
        finally
        {
            pSelVTcustinfo.close();
        }
        log("End for Process.");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        return 0;
    }

    /**
     * Null until mainPrepare runs, so post_htr must not be called before it.
     */
    private PreparedStatement pSelVTcustinfo = null;

    /**
     * For each work-table row, custtype comes from the account info and subledger from vtcustinfo.
     * Subledger stays "" when vtcustinfo has no row for the custcode. The glday flag selects
     * chk_command_htr2 or chk_command_htr. After the loop, each tglc row returned for the
     * gain/loss commands is passed to process_command_htrgainloss.
     */
    public void post_htr(Connection conn, Date _pdate) throws Exception
    {
        String _custtype = "";
        String _subledger = "";

        prg_msg1 = "Select data today." + getPostdate();
        log(prg_msg1);
        HTRContent Lr_HTR = new HTRContent();
        VTACCContent vtacc = new VTACCContent();
        ResultSet rs_htr = C_SelHTR1(conn);
        if (rs_htr != null)
        {
            try
            {
                while (rs_htr.next())
                {
                    // Reset for each row, so a customer with no vtcustinfo row gets "" rather than
                    // the subledger of the previous row.
                    _custtype = "";
                    _subledger = "";

                    // Lr_HTR is a single object that fetchResult refills for every row before it
                    // is passed to the helper.
                    Lr_HTR.fetchResult(rs_htr);
                    vtacc = alib.getVTAccountInfo(conn, Lr_HTR.getCustacct(), Lr_HTR.getCustcode());
                    _custtype = vtacc.getString("s_custtype");
                    pSelVTcustinfo.clearParameters();
                    pSelVTcustinfo.setString(1, Lr_HTR.getCustcode());
                    ResultSet rs_custinfo = pSelVTcustinfo.executeQuery();
                    try
                    {
                        if (rs_custinfo.next())
                        {
                            _subledger = rs_custinfo.getString("v_subledger");
                        }
                    }
                    finally
                    {
                        rs_custinfo.close();
                    }

                    // Uses the same glday test that chose the gl_htr filter in mainPrepare.
                    if (getGLDayBefore() != null && "1".equals(getGLDayBefore()))
                    {
                        sbrp511.chk_command_htr2(conn, _pdate, _subledger, _custtype, "HTR", Lr_HTR, BigDecimal.ZERO);
                    }
                    else
                    {
                        sbrp511.chk_command_htr(conn, _pdate, _subledger, _custtype, "HTR", Lr_HTR, BigDecimal.ZERO);
                    }
                }
            }
            finally
            {
                rs_htr.close();
            }
        }

        // Runs only after the loop over gl_htr has finished; a new TGLCContent is made for each
        // rule row.
        ResultSet rs_tglc = C_SelTGLC2(conn);
        try
        {
            while ((rs_tglc != null) && (rs_tglc.next()))
            {
                TGLCContent Lr_TGLC = new TGLCContent();
                Lr_TGLC.fetchResult(rs_tglc);
                sbrp511.process_command_htrgainloss(conn, _pdate, Lr_TGLC);
            }
        }
        finally
        {
            rs_tglc.close();
        }
    }

    public void setGLDayBefore(String GLDayBefore)
    {
        setProperty("glday", GLDayBefore);
    }

    public void setSubPost(Connection conn) throws Exception
    {
        // Replaces the instance from the field initializer with one built from getGlobal(). It
        // then gets this poster's program, user, branch, glday and postdate before initial is
        // called with conn and PS.
        sbrp511 = new SBRP511S1(getGlobal());
        sbrp511.obtain(this);
        sbrp511.setProgname(getProgram());
        sbrp511.setUserid(getUserid());
        sbrp511.setUserbranch(getUserbranch());
        sbrp511.setGLDayBefore(getGLDayBefore());

        sbrp511.setPostdate(getPostdate());
        sbrp511.initial(conn, this.PS);

        // Configured the same way as sbrp511, from the same values.
        sbrp599 = new SBRP599S1(getGlobal());
        sbrp599.obtain(this);
        sbrp599.setProgname(getProgram());
        sbrp599.setUserid(getUserid());
        sbrp599.setUserbranch(getUserbranch());
        sbrp599.setGLDayBefore(getGLDayBefore());

        sbrp599.setPostdate(getPostdate());
        sbrp599.initial(conn, this.PS);
    }
}
