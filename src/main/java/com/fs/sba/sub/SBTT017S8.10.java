package com.fs.sba.sub;
import com.fs.bean.misc.KnSQL;
import com.fs.sba.struct.LOANINT;
import com.fs.sba.template.SBAPostUnit;
import com.fs.sba.util.DataManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class SBTT017S8 
extends SBAPostUnit 
{
    public void post_insert_tmg(Connection conn, java.sql.Date _pdate, String _faccount, String _taccount) throws Exception
    {
    }

    /**
     * Reads the sum from the cache filled by prepareLOANINT. If that has not run, or the account
     * has no entry, zero is written.
     */
    public void post_sumloanint(Connection conn, String _account) throws Exception
    {
        BigDecimal sumint = BigDecimal.ZERO;
        Map<String, LOANINT> map = (Map) DataManager.get("loanint");
        if (map != null) {
            LOANINT t = map.get(_account);
            if (t != null) {
                sumint = t.sumamt;
            }
        }
        executeUpdateTMG(conn, sumint, _account);
    }

    /**
     * Finds the inbound reference in mcsd linked to the given outbound type, date and number.
     */
    public ResultSet selectBC02(Connection conn, String _reftype, java.sql.Date _refdate, String _refno) throws Exception
    {
        KnSQL knsql = new KnSQL(this);

        knsql.append("select s_intype,s_indate,s_inno ");
        knsql.append("from mcsd ");
        knsql.append("where s_outtype = ?reftype ");
        knsql.append("and s_outdate = ?refdate ");
        knsql.append("and s_outno = ?refno ");
        knsql.setParameter("reftype", _reftype);
        knsql.setParameter("refdate", _refdate);
        knsql.setParameter("refno", _refno);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectBU02(Connection conn, String _custacct, String _custcode) throws Exception
    {
        KnSQL knsql;
        String tabname;

        // Table names come from getTableName and are joined into the SQL text, because a bind
        // parameter cannot stand for a table name.
        tabname = getTableName(conn, "temp_mcsdbu");

        knsql = new KnSQL(this);

        knsql.append("select s_sharecode,s_inunit ");
        knsql.append("from " + tabname + " ");
        knsql.append("where s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);

        return knsql.executeQuery(conn);
    }

    /**
     * Only _fromaccount is passed on as the s_account filter for the rows loaded from the file.
     */
    public ResultSet selectHCO(Connection conn, java.sql.Date _coldate, String _fromaccount, String _toaccount) throws Exception
    {
        // Rows are read from the data file written by prepareHCO
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("s_account", _fromaccount);
        return loadDataSet(getDataFileName("temp_hco.dat"), param);
    }

    /**
     * Runs three queries joined with union all and writes the combined rows to temp_hco.dat, so it
     * must run before selectHCO reads that file. Union all keeps every row, including rows that
     * match in more than one branch.
     */
    private void prepareHCO(Connection conn, java.sql.Date _coldate, String _fromaccount, String _toaccount) throws Exception
    {
        String jxd_tabname, jxr_tabname;

        // Prepare table name
        // ---------------------------------------------------------
        jxd_tabname = getTableName(conn, "temp_jxd");
        jxr_tabname = getTableName(conn, "temp_jxr");

        // Prepare & Execute SQL
        // ---------------------------------------------------------
        KnSQL knsql = new KnSQL(this);

        knsql.append("select s_coltype,s_custacct,s_custcode,s_xchgmkt,s_amt,s_account ");
        knsql.append("from hco ");
        knsql.append("where s_coldate = ?coldate ");
        knsql.append("and s_custacct = '6' ");
        // When both bounds are the same account this is an equality test. Both parameters are
        // still set below, whichever form is used.
        if (_fromaccount.equals(_toaccount)) {
            knsql.append("and s_account = ?fromaccount ");
        } else {
            knsql.append("and s_account between ?fromaccount and ?toaccount ");
        }
        // Columns in a union take their names from this first select, so the amt alias in the
        // later branches still ends up in s_amt.
        knsql.append("union all ");
        // Rows from temp_jxd joined to mxd always get collateral type '2'. Only rows with no
        // s_cdrefdate and a positive s_compamt are taken.
        knsql.append("select  '2' s_coltype,b.s_custacct,b.s_custcode,a.s_xchgmkt,s_compamt amt,b.s_account ");
        knsql.append("from " + jxd_tabname + " a, mxd b ");
        knsql.append("where a.s_sharecode = b.s_sharecode ");
        knsql.append("and a.s_xdate = b.s_xdate ");
        knsql.append("and b.s_custacct = '6' ");
        knsql.append("and b.s_purpose in ('00', '99') ");
        knsql.append("and b.s_cdrefdate is null ");
        if (_fromaccount.equals(_toaccount)) {
            knsql.append("and b.s_account = ?fromaccount ");
        } else {
            knsql.append("and b.s_account between ?fromaccount and ?toaccount ");
        }
        knsql.append("and b.s_compamt > 0 ");
        knsql.append("union all ");
        // Rows from temp_jxr joined to mxrd also get type '2'. They must match on s_seqno as well
        // as share and date, must have no s_oddcdreftype, and must have a positive s_oddcompamt.
        knsql.append("select  '2' s_coltype,b.s_custacct,b.s_custcode,a.s_xchgmkt,b.s_oddcompamt amt,b.s_account ");
        knsql.append("from " + jxr_tabname + " a, mxrd  b ");
        knsql.append("where a.s_sharecode = b.s_sharecode ");
        knsql.append("and a.s_xdate = b.s_xdate ");
        knsql.append("and b.s_purpose in ('00', '99') ");
        knsql.append("and b.s_seqno = a.s_seqno ");
        knsql.append("and b.s_custacct = '6' ");
        knsql.append("and b.s_oddcdreftype is null ");
        if (_fromaccount.equals(_toaccount)) {
            knsql.append("and b.s_account = ?fromaccount ");
        } else {
            knsql.append("and b.s_account between ?fromaccount and ?toaccount ");
        }
        knsql.append("and b.s_oddcompamt > 0 ");
        knsql.setParameter("coldate", _coldate);
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);

        ResultSet rs = knsql.executeQuery(conn);
        writeDataSet(rs, getDataFileName("temp_hco.dat"));
    }

    public ResultSet selectHMCBL_BF(Connection conn, java.sql.Date _postdate, String _custacct, String _custcode, String _xchgmkt) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        // Returns every hmcbl column for one customer and market on one post date. selectHMCBL_BF2
        // returns only the date and margin balance for the same key.
        knsql.append("select * from hmcbl ");
        knsql.append("where s_postdate = ?postdate ");
        knsql.append("and s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.append("and s_xchgmkt = ?xchgmkt  ");
        knsql.setParameter("postdate", _postdate);
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("xchgmkt", _xchgmkt);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectHMCBL_BF2(Connection conn, java.sql.Date _postdate, String _custacct, String _custcode, String _xchgmkt) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_postdate,s_margbalance ");
        knsql.append("from hmcbl ");
        knsql.append("where s_postdate = ?postdate ");
        knsql.append("and s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.append("and s_xchgmkt = ?xchgmkt  ");
        knsql.setParameter("postdate", _postdate);
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("xchgmkt", _xchgmkt);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectJCBL(Connection conn, String _custacct, String _custcode, String _xchgmkt, java.sql.Date _duedate) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select * from jcbl ");
        knsql.append("where s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.append("and s_xchgmkt = ?xchgmkt ");
        knsql.append("and s_duedate >= ?duedate ");
        // Rows come back in s_seqno order, for due dates on or after duedate.
        knsql.append("order by s_seqno ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("xchgmkt", _xchgmkt);
        knsql.setParameter("duedate", _duedate);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectJCDM(Connection conn, String _faccount, String _taccount) throws Exception
    {
        String tabname;

        tabname = getTableName(conn, "temp_jcdm");

        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype, ");
        knsql.append("s_duedate,s_transtype1,s_transtype2,sum(s_dueremainamt) s_dueremain,sum(s_chqpassremainamt) s_chqpassremain ");
        knsql.append("from " + tabname + " ");
        // If either bound is null there is no where clause and every account in the temp table is
        // summed.
        if (_faccount != null && _taccount != null) {
            knsql.append("where s_account between ?faccount and ?taccount ");
            knsql.setParameter("faccount", _faccount);
            knsql.setParameter("taccount", _taccount);
        }
        knsql.append("group by  s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype,s_duedate,s_transtype1,s_transtype2 ");
        // Sorts by the first two selected columns, s_custacct then s_custcode.
        knsql.append("order by 1,2 ");

        return knsql.executeQuery(conn);
    }

    public ResultSet selectLOANINT(Connection conn, String _account) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        // Without group by, sum returns one row even when nothing matches, and its value is then
        // null rather than zero.
        knsql.append("select sum(s_intremainamt) sumamt ");
        knsql.append("from loanint ");
        knsql.append("where s_account = ?account ");
        knsql.append("and s_cdreftype is null ");
        knsql.append("and s_cdrefdate is null ");
        knsql.append("and s_cdrefno is null ");
        knsql.setParameter("account", _account);

        return knsql.executeQuery(conn);
    }

    /**
     * Fills the shared "loanint" map that post_sumloanint reads. The map is created once and
     * cleared on every call, so an account with no open interest rows left gets no entry at all
     * rather than keeping an old sum.
     */
    private void prepareLOANINT(Connection conn) throws Exception
    {
        Map<String, LOANINT> map = (Map) DataManager.get("loanint");
        if (map == null) {
            map = new HashMap<String, LOANINT>();
            DataManager.put("loanint", map);
        }
        map.clear();

        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_account,sum(s_intremainamt) sumamt ");
        knsql.append("from loanint ");
        // Only rows with all three cd reference columns null are counted. Group by gives one row
        // per account, so put never replaces an entry.
        knsql.append("where s_cdreftype is null ");
        knsql.append("and s_cdrefdate is null ");
        knsql.append("and s_cdrefno is null ");
        knsql.append("group by s_account ");

        ResultSet rs = knsql.executeQuery(conn);

        while (rs.next()) {
            LOANINT t = new LOANINT();
            t.fetchResult(rs);

            map.put(t.s_account, t);
        }

        close(rs);
    }

    public ResultSet selectMCBL(Connection conn, String _fromaccount, String _toaccount) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_cashbalance,s_margbalance ");
        knsql.append("from mcbl ");
        knsql.append("where s_custacct = '6' ");

        if (_fromaccount.equals(_toaccount))
        {
            knsql.append("and s_account = ?fromaccount ");
        }
        else
        {
            knsql.append("and s_account between ?fromaccount and ?toaccount ");
        }
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectMCSD(Connection conn, java.sql.Date _pdate) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_intype,s_indate,s_inno,s_custacct,s_custcode,s_sharecode,s_inunit ");
        knsql.append("from mcsd ");
        knsql.append("where s_intype = 'BC' ");
        // Only items already received by pdate and not yet matured on pdate are taken. A null
        // s_matdate counts as not matured. The same pdate value is used in both places.
        knsql.append("and s_inrealdate <= ?pdate and (s_matdate is null or s_matdate > ?pdate) ");
        knsql.append("and s_custacct = '6' ");
        knsql.append("and s_inpurpose = '02' ");
        knsql.setParameter("pdate", _pdate);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectMCSDSum(Connection conn, String _fromaccount, String _toaccount) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_mcsd");

        knsql = new KnSQL(this);

        knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_purpose,");
        knsql.append("sum(s_unit) sum_unit,sum(s_amtmake) sum_amtmake ");
        knsql.append("from " + tabname + " ");

        if (_fromaccount.equals(_toaccount))
        {
            knsql.append("where s_account = ?fromaccount ");
        }
        else
        {
            knsql.append("where s_account between ?fromaccount and ?toaccount ");
        }
        knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
        knsql.append("order by s_custacct,s_custcode,s_sharecode,s_purpose ");
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectTCMST(Connection conn, String _sharecode, java.sql.Date _effdate, java.sql.Date _enddate) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_candeposit,s_canbuy,s_effdate ");
        knsql.append("from tcmst ");
        knsql.append("where tcmst.s_type = 'MC' ");
        knsql.append("and tcmst.s_sharecode = ?sharecode ");
        knsql.append("and tcmst.s_effdate <= ?effdate ");
        knsql.append("and tcmst.s_enddate >= ?enddate ");
        // Newest effective date first, so the first row is the latest record starting by effdate
        // and still open at enddate.
        knsql.append("order by tcmst.s_effdate desc ");
        knsql.setParameter("sharecode", _sharecode);
        knsql.setParameter("effdate", _effdate);
        knsql.setParameter("enddate", _enddate);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectTempHMCBL(Connection conn, String _account) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_hmcbl");

        knsql = new KnSQL(this);

        knsql.append("select * ");
        knsql.append("from " + tabname + "  ");
        knsql.append("where s_account = ?account ");
        knsql.setParameter("account", _account);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectTempMCBL(Connection conn, String _fromaccount, String _toaccount) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_mcbl");

        knsql = new KnSQL(this);

        knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,");
        knsql.append("s_advbalance,s_cashbalance,s_availbalance,s_margbalance,s_availmargbalance ");
        knsql.append("from " + tabname + " ");

        if (_fromaccount.equals(_toaccount))
        {
            knsql.append("where s_account = ?fromaccount ");
        }
        else
        {
            knsql.append("where s_account between ?fromaccount and ?toaccount ");
        }
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectTML(Connection conn, java.sql.Date _pdate) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_comp_initialrate,s_effdate ");
        knsql.append("from tml ");
        knsql.append("where s_xchgmkt = '1' ");
        knsql.append("and s_custacct = '6' ");
        knsql.append("and s_effdate <= ?pdate ");
        // Newest first, so the first row is the rate in force on pdate. An empty result means no
        // rate has taken effect yet.
        knsql.append("order by s_effdate desc ");
        knsql.setParameter("pdate", _pdate);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectTSA(Connection conn, String _custcode) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_tsa");

        knsql = new KnSQL(this);

        knsql.append("select s_custacct,s_custcode,s_transferringfee ");
        knsql.append("from " + tabname + " ");
        knsql.append("where s_custcode = ?custcode ");
        knsql.setParameter("custcode", _custcode);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectTSBO(Connection conn, String _custcode) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_tsbo");

        knsql = new KnSQL(this);
        knsql.append("select s_custacct,s_custcode,s_custodyfee ");
        knsql.append("from " + tabname + " ");
        knsql.append("where s_custcode = ?custcode ");
        knsql.setParameter("custcode", _custcode);

        return knsql.executeQuery(conn);
    }

    public void setFromaccount(String _fromaccount)
    {
        // Stored as a property under the name "fromaccount", and read back by that name.
        setProperty("fromaccount", _fromaccount);
    }

    @Override
    public void setPostflag(String _postflag)
    {
        setProperty("postflag", _postflag);
    }

    public void setToaccount(String _toaccount)
    {
        setProperty("toaccount", _toaccount);
    }
}
