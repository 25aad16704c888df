/*
 * Runs margin interest steps and clears work tables for a posting run. initial sets PS, builds and
 * initialises a JMILIB and an SBTP920S1 that carry this unit's user and branch, and checks whether
 * the optional jxbo and jxbd tables exist. The other two public methods depend on that, so initial
 * comes first. cal_margin_interest uses the post date and a month-end window to decide whether to
 * recompute interest on open mcsd rows of the margin account types, and whether to post
 * credit-balance interest through SBTP920S1. clear_jbo_jbd_jtr_jtrl empties a fixed list of tables
 * plus the optional ones.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBTP910S1 extends SBAPostUnit
{

    /**
     * Both helpers stay null until initial runs, and cal_margin_interest dereferences both.
     */
    private JMILIB jmilib = null;
    private SBTP920S1 sbtp920 = null;

    /**
     * Set by prepareTCC2 during initial. They gate the jxbo and jxbd deletes, so no delete is
     * issued against a table that is absent.
     */
    private boolean JXBOExist = false;
    private boolean JXBDExist = false;

    // -------------default constructor--------------//
    public SBTP910S1()
    {
        this(null);
    }

    public SBTP910S1(GlobalBean global)
    {
        super("SBTP910S1");
        setGlobalBean(global);
    }

    /**
     * Matches mcsd rows whose account equals any of the four given values, with no out date and
     * in-purpose '02', ordered by account then customer. The caller owns the returned ResultSet
     * and must close it.
     */
    private ResultSet C_SelMCSD1(Connection conn, String _pmargin_acc, String _opmargin_acc, String _cmargin_acc, String _smargin_acc)
            throws Exception
    {

        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from mcsd ");
        knsql.append(" where (s_custacct = ?s_pmargin ");
        knsql.append("    or  s_custacct = ?s_opmargin ");
        knsql.append("    or  s_custacct = ?s_cmargin ");
        knsql.append("    or  s_custacct = ?s_smargin) ");
        knsql.append("   and s_outdate is null ");
        knsql.append("   and s_inpurpose = '02' ");
        knsql.append(" order by s_custacct,s_custcode ");
        knsql.setParameter("s_pmargin", _pmargin_acc);
        knsql.setParameter("s_opmargin", _opmargin_acc);
        knsql.setParameter("s_cmargin", _cmargin_acc);
        knsql.setParameter("s_smargin", _smargin_acc);
        return knsql.executeQuery(conn);
    }

    private void prepareTCC2(Connection conn) throws Exception
    {
        JXBOExist = dblib.isTableExists(conn, "jxbo");
        JXBDExist = dblib.isTableExists(conn, "jxbd");
    }

    public void cal_margin_interest(Connection conn, Connection refconn, Date _pdate) throws Exception
    {
        MCSDContent Lr_MCSD = new MCSDContent();
        Lr_MCSD.init(getGlobal());

        Date _nextworkdate = dblib.getDimTime(refconn, _pdate, 1);
        Date _lastdate = fsutil.getLastDateOfMonth(_pdate);

        // date DayCalInt days before the last date of the month
        Date _tempdate = dblib.getDimTime(refconn, _lastdate, PS.DayCalInt * -1);
        // _tempdate is taken from getDimTime stepped back PS.DayCalInt from the month's last date.
        // The window holds when P ≤ T < N, where P is the post date, T is _tempdate and N is the
        // next date from getDimTime(P, 1). Because && binds before ||, CalIntEveryDay "1" runs the
        // mcsd loop whatever the window says.
        if (fsutil.le(_pdate, _tempdate) && fsutil.lt(_tempdate, _nextworkdate) || fsutil.eq(PS.CalIntEveryDay, "1"))
        {

            ResultSet rs_mcsd = C_SelMCSD1(conn, PS.PMARGIN_ACCTYPE, PS.OPMARGIN_ACCTYPE, PS.CMARGIN_ACCTYPE, PS.SMARGIN_ACCTYPE);
            try
            {
                // One content object is refilled by fetchResult for each row. It takes whatever
                // cal_monthly_interest returns, is written back with update, and is then reused
                // for the next row.
                while (rs_mcsd.next())
                {
                    Lr_MCSD.fetchResult(rs_mcsd);
                    Lr_MCSD = jmilib.cal_monthly_interest(conn, refconn, Lr_MCSD, _pdate, "1");
                    Lr_MCSD.update(conn);
                }
            }
            finally
            {
                // The result set is closed even when an interest calculation or update throws.
                rs_mcsd.close();
            }

            // credit balance interest
            if (fsutil.le(_pdate, _tempdate) && fsutil.lt(_tempdate, _nextworkdate))
            {
                sbtp920.mainpost_creditbalance_interest(conn, refconn, _pdate);
            }

        }

    }

    /**
     * Each statement has no where clause, so every row of each table is removed. One KnSQL is
     * reused and cleared before each new statement so the texts do not join.
     */
    public void clear_jbo_jbd_jtr_jtrl(Connection conn) throws Exception
    {

        KnSQL knsql = new KnSQL(this);

        // first delete jbo table
        knsql.append("delete from jbo ");
        knsql.executeUpdate(conn);

        // second delete jbd table
        knsql.clear();
        knsql.append("delete from jbd ");
        knsql.executeUpdate(conn);

        // third delete all jtr table
        knsql.clear();
        knsql.append("delete from jtr ");
        knsql.executeUpdate(conn);

        // fourth delete from jewo
        knsql.clear();
        knsql.append("delete from jewo ");
        knsql.executeUpdate(conn);

        // fifth delete from jewt
        knsql.clear();
        knsql.append("delete from jewt ");
        knsql.executeUpdate(conn);

        // sixth delete from jbso
        knsql.clear();
        knsql.append("delete from jbso ");
        knsql.executeUpdate(conn);

        // seventh delete from jboa
        knsql.clear();
        knsql.append("delete from jboa ");
        knsql.executeUpdate(conn);

        // eighth delete from jbda
        knsql.clear();
        knsql.append("delete from jbda ");
        knsql.executeUpdate(conn);

        // ninth delete from jbos
        knsql.clear();
        knsql.append("delete from jbos ");
        knsql.executeUpdate(conn);

        // tenth delete from jtrs
        knsql.clear();
        knsql.append("delete from jtrs ");
        knsql.executeUpdate(conn);

        // These deletes run only if initial found the table, because the flags stay false until
        // prepareTCC2 sets them.
        if (JXBOExist)
        {
            knsql.clear();
            knsql.append("delete from jxbo ");
            knsql.executeUpdate(conn);
        }
        if (JXBDExist)
        {
            knsql.clear();
            knsql.append("delete from jxbd ");
            knsql.executeUpdate(conn);
        }

    }

    // ====public function part====//
    @Override
    public String fetchVersion()
    {

        // Appends this class and its revision tag to the version text built by the parent.
        return new StringBuilder(String.valueOf(super.fetchVersion())).append(SBTP910S1.class).append("=$Revision: FS-20131218-103040 $\n").toString();
    }

    public String getAccount()
    {
        return getProperty("account");
    }

    public void initial(Connection conn, PostSystemValue _ps) throws Exception
    {
        PS = _ps;

        // --new JMILIB object and initial--//
        jmilib = new JMILIB(getGlobal());
        // Both helpers get this unit's user and branch before their own initial runs. SBTP920S1
        // also gets the program name and this unit's "account" property, so setAccount must be
        // called before initial for the value to reach it.
        jmilib.obtain(this);
        jmilib.setUserid(getUserid());
        jmilib.setUserbranch(getUserbranch());
        jmilib.initial(conn, _ps);

        // --new SBTP920S1 object and initial
        sbtp920 = new SBTP920S1(getGlobal());
        sbtp920.obtain(this);
        sbtp920.setProgname(getProgname());
        sbtp920.setAccount(getAccount());
        sbtp920.setUserid(getUserid());
        sbtp920.setUserbranch(getUserbranch());
        sbtp920.initial(conn, _ps);

        // The table checks run last, after both helpers are initialised.
        prepareTCC2(conn);

    }

    public void setAccount(String _account)
    {
        setProperty("account", _account);
    }

}
