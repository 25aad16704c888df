/*
 * Posts one JRCQ row, together with its JRPM row, into ledger tables through the SBRP599S1 helper.
 * chk_command_jrcq reads the tglc configuration rows for a master table and branch, and each row's
 * command picks one of four post_DN_* methods. Each of these methods checks the JRCQ reference
 * types and the full chk_filter match, then calls update_MGL followed by insert_MGLD. The kn0001
 * and sbrp599 helpers are shared by every call. initial should run before chk_command_jrcq, so
 * that both helpers carry this unit's global bean, settings and user context.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBRP561S1 extends SBAPostUnit {
    /**
     * Built here with the no-argument constructor; initial replaces it with an instance bound to
     * the global bean and this unit's post settings.
     */
    private KN0001 kn0001 = new KN0001();
    /**
     * Performs the actual ledger update and detail insert, and also supplies the team id matching
     * used in chk_filter. It is replaced in initial in the same way as kn0001.
     */
    private SBRP599S1 sbrp599 = new SBRP599S1();


    /**
     * Delegates with a null global bean, so a later setGlobalBean or initial is needed before any
     * posting.
     */
    public SBRP561S1() {
        this(null);
    }


    public SBRP561S1(GlobalBean global) {
        super("SBRP561S1");
        this.setGlobalBean(global);
    }

    /**
     * Returns tglc rows for the master table whose s_custbranch equals the branch or holds the
     * wildcard 'X'. The result set stays open; chk_command_jrcq closes it.
     */
    private ResultSet C_SelTGLC1(Connection conn, String mastertbl, String custbranch) throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("select * from tglc");
        sql.append(" where s_mastertbl = ?mastertbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
        sql.setParameter("custbranch", custbranch);
        sql.setParameter("mastertbl", mastertbl);
        return sql.executeQuery(conn);
    }

    /**
     * Returns true only when all twelve criteria pass. Each criterion passes if the transaction
     * value is in the tglc column's set (butil.isInset) or if the column is exactly "X". For
     * example, a row with custbranch "X" accepts any branch but still needs every other column to
     * match. Team id is the exception and goes through sbrp599.chk_teamid, with the tglc value
     * passed first.
     */
    private boolean chk_filter(Connection conn, TGLCContent Lr_TGLC, JRCQContent Lr_JRCQ, String _subledger,
            String _custtype, JRPMContent Lr_JRPM) throws Exception {
        Trace.debug("chk_filter.....");
        boolean result = false;
        String _settleid = "";
        // The settle id lookup runs on every call, using the customer code and the JRCQ cdrefdate,
        // before any criterion is tested.
        _settleid = kn0001.kn_cust_settleid(conn, Lr_JRPM.getCustcode(), Lr_JRCQ.getCdrefdate());
        if ((butil.isInset(Lr_JRPM.getTrxbranch(), Lr_TGLC.getCustbranch()) || "X".equals(Lr_TGLC.getCustbranch()))
                && (butil.isInset(_custtype, Lr_TGLC.getCusttype()) || "X".equals(Lr_TGLC.getCusttype()))

                && (butil.isInset(Lr_JRPM.getCustacct(), Lr_TGLC.getCustacct()) || "X".equals(Lr_TGLC.getCustacct()))

                && (butil.isInset(Lr_JRPM.getCustcode(), Lr_TGLC.getCustcode()) || "X".equals(Lr_TGLC.getCustcode()))

                && (butil.isInset(Lr_JRPM.getTrxmktid(), Lr_TGLC.getMktid()) || "X".equals(Lr_TGLC.getMktid()))

                && (butil.isInset(_settleid, Lr_TGLC.getSettleid()) || "X".equals(Lr_TGLC.getSettleid()))

                && (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), Lr_JRPM.getTrxteamid()) || "X".equals(Lr_TGLC.getTeamid()))


                && (butil.isInset(_subledger, Lr_TGLC.getSubledger()) || "X".equals(Lr_TGLC.getSubledger()))

                && (butil.isInset(Lr_JRPM.getTranstype1(), Lr_TGLC.getTranstype1()) || "X".equals(Lr_TGLC
                        .getTranstype1()))

                && (butil.isInset(Lr_JRPM.getTranstype2(), Lr_TGLC.getTranstype2()) || "X".equals(Lr_TGLC
                        .getTranstype2()))

                && (butil.isInset(Lr_JRCQ.getPaytype(), Lr_TGLC.getPaytype()) || "X".equals(Lr_TGLC.getPaytype()))

                && (butil.isInset(Lr_JRPM.getXchgmkt(), Lr_TGLC.getXchgmkt()) || "X".equals(Lr_TGLC.getXchgmkt())))

        {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Posts only JRCQ rows with reftype "OC" and rpreftype "RV". The other three post_DN_* methods
     * are identical apart from the reftype code.
     */
    private void post_DN_OCAMT(Connection conn, Date _pdate, String _subledger, String _custtype, TGLCContent Lr_TGLC,
            JRCQContent Lr_JRCQ, JRPMContent Lr_JRPM) throws Exception {
        Trace.debug("post_DN_OCAMT.....");
        // Because && short-circuits, the cheap reftype checks come first, and chk_filter with its
        // settle id query runs only for rows of the right type.
        if ("OC".equals(Lr_JRCQ.getReftype()) && "RV".equals(Lr_JRCQ.getRpreftype())
                && chk_filter(conn, Lr_TGLC, Lr_JRCQ, _subledger, _custtype, Lr_JRPM)) {
            // The ledger total is updated before the detail row is inserted. Both calls receive
            // the matched amount with "0" in the second amount position, dated by cdrefdate.
            // Unused detail fields are passed as empty strings.
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JRCQ.getMatamt(), "0", Lr_JRCQ.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JRCQ.getMatamt(), "0", Lr_JRCQ.getCdrefdate(), Lr_JRCQ
                    .getRpreftype(), Lr_JRCQ.getRprefdate(), Lr_JRCQ.getRprefno(), Lr_JRPM.getTrxbranch(), _custtype,
                    Lr_JRPM.getCustacct(), Lr_JRPM.getCustcode(), Lr_JRPM.getTrxmktid(), Lr_JRPM.getTrxteamid(),
                    _subledger, "", "", Lr_JRPM.getTranstype1(), Lr_JRPM.getTranstype2(), "", "", Lr_JRPM.getXchgmkt());
        }

    }

    /**
     * Same flow as post_DN_OCAMT, restricted to reftype "OI".
     */
    private void post_DN_OIAMT(Connection conn, Date _pdate, String _subledger, String _custtype, TGLCContent Lr_TGLC,
            JRCQContent Lr_JRCQ, JRPMContent Lr_JRPM) throws Exception {
        Trace.debug("post_DN_OIAMT.....");
        if ("OI".equals(Lr_JRCQ.getReftype()) && "RV".equals(Lr_JRCQ.getRpreftype())
                && chk_filter(conn, Lr_TGLC, Lr_JRCQ, _subledger, _custtype, Lr_JRPM)) {
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JRCQ.getMatamt(), "0", Lr_JRCQ.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JRCQ.getMatamt(), "0", Lr_JRCQ.getCdrefdate(), Lr_JRCQ
                    .getRpreftype(), Lr_JRCQ.getRprefdate(), Lr_JRCQ.getRprefno(), Lr_JRPM.getTrxbranch(), _custtype,
                    Lr_JRPM.getCustacct(), Lr_JRPM.getCustcode(), Lr_JRPM.getTrxmktid(), Lr_JRPM.getTrxteamid(),
                    _subledger, "", "", Lr_JRPM.getTranstype1(), Lr_JRPM.getTranstype2(), "", "", Lr_JRPM.getXchgmkt());
        }

    }

    /**
     * Same flow as post_DN_OCAMT, restricted to reftype "OT".
     */
    private void post_DN_OTAMT(Connection conn, Date _pdate, String _subledger, String _custtype, TGLCContent Lr_TGLC,
            JRCQContent Lr_JRCQ, JRPMContent Lr_JRPM) throws Exception {
        Trace.debug("post_DN_OTAMT.....");
        if ("OT".equals(Lr_JRCQ.getReftype()) && "RV".equals(Lr_JRCQ.getRpreftype())
                && chk_filter(conn, Lr_TGLC, Lr_JRCQ, _subledger, _custtype, Lr_JRPM)) {
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JRCQ.getMatamt(), "0", Lr_JRCQ.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JRCQ.getMatamt(), "0", Lr_JRCQ.getCdrefdate(), Lr_JRCQ
                    .getRpreftype(), Lr_JRCQ.getRprefdate(), Lr_JRCQ.getRprefno(), Lr_JRPM.getTrxbranch(), _custtype,
                    Lr_JRPM.getCustacct(), Lr_JRPM.getCustcode(), Lr_JRPM.getTrxmktid(), Lr_JRPM.getTrxteamid(),
                    _subledger, "", "", Lr_JRPM.getTranstype1(), Lr_JRPM.getTranstype2(), "", "", Lr_JRPM.getXchgmkt());
        }

    }

    /**
     * Same flow as post_DN_OCAMT, restricted to reftype "VT".
     */
    private void post_DN_VTAMT(Connection conn, Date _pdate, String _subledger, String _custtype, TGLCContent Lr_TGLC,
            JRCQContent Lr_JRCQ, JRPMContent Lr_JRPM) throws Exception {
        Trace.debug("post_DN_VTAMT.....");
        if ("VT".equals(Lr_JRCQ.getReftype()) && "RV".equals(Lr_JRCQ.getRpreftype())
                && chk_filter(conn, Lr_TGLC, Lr_JRCQ, _subledger, _custtype, Lr_JRPM)) {
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JRCQ.getMatamt(), "0", Lr_JRCQ.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JRCQ.getMatamt(), "0", Lr_JRCQ.getCdrefdate(), Lr_JRCQ
                    .getRpreftype(), Lr_JRCQ.getRprefdate(), Lr_JRCQ.getRprefno(), Lr_JRPM.getTrxbranch(), _custtype,
                    Lr_JRPM.getCustacct(), Lr_JRPM.getCustcode(), Lr_JRPM.getTrxmktid(), Lr_JRPM.getTrxteamid(),
                    _subledger, "", "", Lr_JRPM.getTranstype1(), Lr_JRPM.getTranstype2(), "", "", Lr_JRPM.getXchgmkt());
        }

    }

    /**
     * Tests every tglc row against the same JRCQ row, so one JRCQ row can be posted several times
     * if several rows match. Rows whose command is not one of the four DN_* values are skipped.
     */
    public void chk_command_jrcq(Connection conn, Date _pdate, String _subledger, String _custtype, String _mastertbl,
            JRCQContent Lr_JRCQ, JRPMContent Lr_JRPM) throws Exception {
        Trace.debug("chk_command_jrcq");
        TGLCContent Lr_TGLC;
        // The JRPM transaction branch selects the configuration rows, and the same branch is
        // checked again against the tglc custbranch set in chk_filter.
        ResultSet rs = C_SelTGLC1(conn, _mastertbl, Lr_JRPM.getTrxbranch());
        try {
        if (rs != null) {
            while (rs.next()) {
                // A fresh TGLCContent for each row keeps one row's fetched values from carrying
                // over to the next.
                Lr_TGLC = new TGLCContent();
                Lr_TGLC.fetchResult(rs);
                dumpLog(Lr_TGLC.getCommand());
                if ("DN_OTAMT".equals(Lr_TGLC.getCommand())) {
                    post_DN_OTAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JRCQ, Lr_JRPM);
                } else if ("DN_VTAMT".equals(Lr_TGLC.getCommand())) {
                    post_DN_VTAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JRCQ, Lr_JRPM);
                } else if ("DN_OIAMT".equals(Lr_TGLC.getCommand())) {
                    dumpLog("call DN_OIAMT");
                    post_DN_OIAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JRCQ, Lr_JRPM);
                } else if ("DN_OCAMT".equals(Lr_TGLC.getCommand())) {
                    dumpLog("call DN_OCAMT");
                    post_DN_OCAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JRCQ, Lr_JRPM);
                }
            }
        }
        } finally {
            // Closes the result set in finally, so it is released even when a posting step throws.
            rs.close();
        }
    }

    @Override
    public String fetchVersion() {
        // Appends this class and its revision tag to the parent's version string.
        return (new StringBuilder(String.valueOf(super.fetchVersion())))
                .append(SBRP561S1.class).append("=" + "$Revision: FS-20131218-103040 $" + "\n")
                .toString();
    }

    /**
     * Stores the post settings, then rebuilds both helpers with the current global bean and links
     * them to this unit through obtain.
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        PS = _ps;
        kn0001 = new KN0001(getGlobal());
        kn0001.obtain(this);
        kn0001.initial(conn, PS);

        sbrp599 = new SBRP599S1(getGlobal());
        sbrp599.obtain(this);
        // Program name, user id, user branch and post date are copied into sbrp599 before its
        // initial runs. They must already be set on this unit when initial is called.
        sbrp599.setProgname(getProgname());
        sbrp599.setUserid(getUserid());
        sbrp599.setUserbranch(getUserbranch());
        sbrp599.setPostdate(getPostdate());
        sbrp599.initial(conn, PS);

    }

}
