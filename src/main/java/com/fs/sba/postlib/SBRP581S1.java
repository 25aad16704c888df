/*
 * Posts a JTXIN record's commission and VAT amounts to the ledger through SBRP599S1.update_MGL and
 * insert_MGLD, and uses TGLC rule rows to decide which postings apply. chk_command_jtxin builds a
 * master table name ending in R or P, loads the matching TGLC rows and sends each row, by its
 * command, to one of four post methods. Each post method first runs sbrp581_chk_filter, which
 * tests thirteen criteria against the rule row; an 'X' in a rule column matches anything. initial
 * must run before chk_command_jtxin so the KN0001 and SBRP599S1 helpers carry the global bean, the
 * posting context and the PostSystemValue. The receive methods change the JTXIN effective date and
 * the JCQ return date in place, and later rule rows in the same loop see those changes.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JTXINContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBRP581S1 extends SBAPostUnit {
    /**
     * Default helper built without a global bean; initial replaces it with one built from
     * getGlobal().
     */
    private KN0001  kn0001 = new KN0001();
    /**
     * Default helper for the ledger writes and the team id check; initial rebuilds it and copies
     * this unit's posting context onto it.
     */
    private SBRP599S1 sbrp599 = new SBRP599S1();

    public SBRP581S1() {
        // Delegates with a null global bean; one can be set later through setGlobalBean, which
        // initial then reads back through getGlobal.
        this(null);
    }

    public SBRP581S1(GlobalBean global) {
        // Registers the unit name with SBAPostUnit before the global bean is applied.
        super("SBRP581S1");
        setGlobalBean(global);
    }

    //can accept custbranch and bankcheq is  "X"
    private ResultSet C_SelTGLC1(Connection conn, String masterbl,
        String custbranch, String bankcheqcode) throws Exception {
        // Returns an open ResultSet of every TGLC column for rows whose master table matches and
        // whose customer branch and bank cheque code either match or hold the wildcard 'X'. The
        // caller owns the result set and must close it, as chk_command_jtxin does.
        KnSQL sql = new KnSQL(this);
        sql.append("select * from tglc");
        sql.append(" where s_mastertbl = ?masterbl");
        sql.append("&& (s_custbranch = ?custbranch or s_custbranch = 'X')");
        sql.append(" and (s_bankcheqcode=?bankcheqcode or s_bankcheqcode='X')");
        sql.setParameter("masterbl", masterbl);
        sql.setParameter("custbranch", custbranch);
        sql.setParameter("bankcheqcode", bankcheqcode);
        return sql.executeQuery(conn);
    }

    //pay comm
    private void post_PAYCOMM(Connection conn, Date _pdate,
        String _subledger, String _custtype,
        String _transtype1, String _transtype2,
        String _xchgmkt, String _branch,
        String _mktid, String _teamid, TGLCContent Lr_TGLC,
        JTXINContent Lr_JTXIN, JCQContent Lr_JCQ) throws Exception {
        Trace.debug("post_PAYCOMM.....");
        Date _ydate = null;

        _ydate = fsutil.minus(_pdate, 1);
        Trace.debug("yesterday : " + _ydate);

        // Payment commission posts only when three tests pass: the rule filter, a reference type
        // of PV, and an effective date equal to the posting date. A PV record therefore posts only
        // on a run whose date is its effective date, and a record with a null reference type fails
        // the PV test.
        if (sbrp581_chk_filter(conn, Lr_TGLC, Lr_JTXIN, Lr_JCQ, _subledger,
                _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid,
                _teamid) &&
                "PV".equals(Lr_JTXIN.getRpreftype()) &&
                fsutil.eq(Lr_JTXIN.getEffdate(), _pdate)) {
            //post amt
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JTXIN.getComm(), "0",
                Lr_JTXIN.getCdrefdate());
            // After the ledger total update, writes the detail line with the same amount and flag
            // '0'. The line carries the reference type, date and number, plus the JCQ branch,
            // account, customer, marketing, team, bank and pay type values; the two empty strings
            // fill positions this posting leaves blank.
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JTXIN.getComm(), "0",
                Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(),
                Lr_JCQ.getPaytype(), _transtype1, _transtype2, "", "",
                _xchgmkt);
        }
    }

    //pay vat
    private void post_PAYVAT(Connection conn, Date _pdate, String _subledger,
        String _custtype, String _transtype1, String _transtype2,
        String _xchgmkt, String _branch, String _mktid,
        String _teamid, TGLCContent Lr_TGLC,
        JTXINContent Lr_JTXIN, JCQContent Lr_JCQ) throws Exception {
        Trace.debug("post_PAYVAT.....");
        Date _ydate = null;

        _ydate = fsutil.minus(_pdate, 1);
        Trace.debug("yesterday : " + _ydate);

        // Same gate as the commission payment, but the amount posted is the VAT.
        if (sbrp581_chk_filter(conn, Lr_TGLC, Lr_JTXIN, Lr_JCQ, _subledger,
                _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid,
                _teamid) &&
                "PV".equals(Lr_JTXIN.getRpreftype()) &&
                fsutil.eq(Lr_JTXIN.getEffdate(), _pdate)) {
            //post amt
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JTXIN.getVat(), "0",
                Lr_JTXIN.getCdrefdate());
            // Detail line mirrors the commission payment detail, with the VAT amount.
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JTXIN.getVat(), "0",
                Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(),
                Lr_JCQ.getPaytype(), _transtype1, _transtype2, "", "",
                _xchgmkt);
        }
    }

    //rec comm(always post today)
    private void post_RECCOMM(Connection conn, Date _pdate,
        String _subledger, String _custtype,
        String _transtype1, String _transtype2,
        String _xchgmkt, String _branch,
        String _mktid, String _teamid, TGLCContent Lr_TGLC,
        JTXINContent Lr_JTXIN, JCQContent Lr_JCQ) throws Exception {
        Trace.debug("post_RECCOMM.....");
        Date _ydate = null;

        // With a posting date of day D, _ydate is D-1; the two clearing checks below compare
        // against it.
        _ydate = fsutil.minus(_pdate, 1);
        Trace.debug("yesterday : " + _ydate);

        // Unlike the payment methods, only the rule filter gates here. The RV, RR and clearing
        // checks below are independent ifs, so one call may post several entries.
        if (sbrp581_chk_filter(conn, Lr_TGLC, Lr_JTXIN, Lr_JCQ, _subledger,
                _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid,
                _teamid)) {
            //RV post
            if ("RV".equals(Lr_JTXIN.getRpreftype())) {
                // Sets the effective date to the posting date before posting, so the clearing
                // checks further down read _pdate rather than the stored effective date.
                Lr_JTXIN.setEffdate(_pdate);
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JTXIN.getComm(),
                    "0", Lr_JTXIN.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JTXIN.getComm(),
                    "0", Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                    Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                    Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                    Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                    Lr_JCQ.getTrxteamid(), _subledger,
                    Lr_JCQ.getClearbankcode(), Lr_JTXIN.getPaytype(),
                    _transtype1, _transtype2, "", "", _xchgmkt);
            }

            //RR post
            if ("RR".equals(Lr_JTXIN.getRrreftype())) {
                // RR is tested on the return reference type, separately from the RV test. A record
                // that is both RV and RR therefore gets a positive entry with flag '0' and a
                // negated one with flag '1' in the same call.
                Lr_JCQ.setReturndate(_pdate);
                // The reversal amount is the commission times minus one: a commission of 150.00
                // posts -150.00 under flag '1'.
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC,
                    fsutil.multiply(Lr_JTXIN.getComm(), BigDecimal.ONE.negate()),
                    "1", Lr_JTXIN.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC,
                    fsutil.multiply(Lr_JTXIN.getComm(), BigDecimal.ONE.negate()),
                    "1", Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                    Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                    Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                    Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                    Lr_JCQ.getTrxteamid(), _subledger,
                    Lr_JCQ.getClearbankcode(), Lr_JTXIN.getPaytype(),
                    _transtype1, _transtype2, "", "", _xchgmkt);
            }

            // Flag '2' posts the negated commission when the record took effect yesterday but
            // clears later. Example: a run on day D with effective date D-1 and clearing date D+2
            // posts -150.00 for a 150.00 commission.
            if (fsutil.lt(Lr_JTXIN.getEffdate(), Lr_JCQ.getClearingdate()) &&
                    fsutil.eq(Lr_JTXIN.getEffdate(), _ydate)) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC,
                    fsutil.multiply(Lr_JTXIN.getComm(), BigDecimal.ONE.negate()),
                    "2", Lr_JTXIN.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC,
                    fsutil.multiply(Lr_JTXIN.getComm(), BigDecimal.ONE.negate()),
                    "2", Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                    Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                    Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                    Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                    Lr_JCQ.getTrxteamid(), _subledger,
                    Lr_JCQ.getClearbankcode(), Lr_JTXIN.getPaytype(),
                    _transtype1, _transtype2, "", "", _xchgmkt);
            }

            // Flag '3' posts the commission back when clearing happened yesterday and the
            // effective date is earlier. Continuing the example, the run on day D+3 finds clearing
            // date D+2 equal to _ydate and effective date D-1 before it, so it posts +150.00.
            if (fsutil.lt(Lr_JTXIN.getEffdate(), Lr_JCQ.getClearingdate()) &&
                    fsutil.eq(Lr_JCQ.getClearingdate(), _ydate)) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JTXIN.getComm(),
                    "3", Lr_JTXIN.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JTXIN.getComm(),
                    "3", Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                    Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                    Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                    Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                    Lr_JCQ.getTrxteamid(), _subledger,
                    Lr_JCQ.getClearbankcode(), Lr_JTXIN.getPaytype(),
                    _transtype1, _transtype2, "", "", _xchgmkt);
            }
        }
    }

    //rec vat(always post today)
    private void post_RECVAT(Connection conn, Date _pdate, String _subledger,
        String _custtype, String _transtype1, String _transtype2,
        String _xchgmkt, String _branch, String _mktid,
        String _teamid, TGLCContent Lr_TGLC,
        JTXINContent Lr_JTXIN, JCQContent Lr_JCQ) throws Exception {
        Trace.debug("post_RECVAT.....");
        Date _ydate = null;

        _ydate = fsutil.minus(_pdate, 1);
        Trace.debug("yesterday : " + _ydate);

        // Same structure as post_RECCOMM, with VAT in place of commission for every entry.
        if (sbrp581_chk_filter(conn, Lr_TGLC, Lr_JTXIN, Lr_JCQ, _subledger,
                _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid,
                _teamid)) {
            //RV post
            if ("RV".equals(Lr_JTXIN.getRpreftype())) {
                // As in post_RECCOMM, the effective date is overwritten before the clearing checks
                // read it.
                Lr_JTXIN.setEffdate(_pdate);
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JTXIN.getVat(),
                    "0", Lr_JTXIN.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JTXIN.getVat(),
                    "0", Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                    Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                    Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                    Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                    Lr_JCQ.getTrxteamid(), _subledger,
                    Lr_JCQ.getClearbankcode(), Lr_JTXIN.getPaytype(),
                    _transtype1, _transtype2, "", "", _xchgmkt);
            }

            //RR post
            if ("RR".equals(Lr_JTXIN.getRrreftype())) {
                // Stamps the posting date as the JCQ record's return date, then posts the negated
                // VAT under flag '1'.
                Lr_JCQ.setReturndate(_pdate);
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC,
                    fsutil.multiply(Lr_JTXIN.getVat(), BigDecimal.ONE.negate()),
                    "1", Lr_JTXIN.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC,
                    fsutil.multiply(Lr_JTXIN.getVat(), BigDecimal.ONE.negate()),
                    "1", Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                    Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                    Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                    Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                    Lr_JCQ.getTrxteamid(), _subledger,
                    Lr_JCQ.getClearbankcode(), Lr_JTXIN.getPaytype(),
                    _transtype1, _transtype2, "", "", _xchgmkt);
            }

            // Flag '2': negated VAT when the record took effect yesterday and clears later.
            if (fsutil.lt(Lr_JTXIN.getEffdate(), Lr_JCQ.getClearingdate()) &&
                    fsutil.eq(Lr_JTXIN.getEffdate(), _ydate)) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC,
                    fsutil.multiply(Lr_JTXIN.getVat(), BigDecimal.ONE.negate()),
                    "2", Lr_JTXIN.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC,
                    fsutil.multiply(Lr_JTXIN.getVat(), BigDecimal.ONE.negate()),
                    "2", Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                    Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                    Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                    Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                    Lr_JCQ.getTrxteamid(), _subledger,
                    Lr_JCQ.getClearbankcode(), Lr_JTXIN.getPaytype(),
                    _transtype1, _transtype2, "", "", _xchgmkt);
            }

            // Flag '3': VAT posted back when clearing was yesterday and after the effective date.
            if (fsutil.lt(Lr_JTXIN.getEffdate(), Lr_JCQ.getClearingdate()) &&
                    fsutil.eq(Lr_JCQ.getClearingdate(), _ydate)) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JTXIN.getVat(),
                    "3", Lr_JTXIN.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JTXIN.getVat(),
                    "3", Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getRpreftype(),
                    Lr_JTXIN.getRprefdate(), Lr_JTXIN.getRprefno(),
                    Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(),
                    Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(),
                    Lr_JCQ.getTrxteamid(), _subledger,
                    Lr_JCQ.getClearbankcode(), Lr_JTXIN.getPaytype(),
                    _transtype1, _transtype2, "", "", _xchgmkt);
            }
        }
    }

    /**
     * Returns true only when every criterion passes. Each else-if returns false at the first rule
     * column that neither contains the record's value (as tested by butil.isInset) nor equals 'X'.
     * The tested values come from the caller's parameters, the JCQ record and the JTXIN record.
     */
    private boolean sbrp581_chk_filter(Connection conn,
        TGLCContent Lr_TGLC, JTXINContent Lr_JTXIN,
        JCQContent Lr_JCQ, String _subledger,
        String _custtype, String _transtype1, String _transtype2, String _xchgmkt,
        String _branch, String _mktid, String _teamid) throws Exception {
        Trace.debug("sbrp581_chk_filter.....");
        boolean result = false;
        String _settleid = "";

        // The settle id lookup by customer code and reference date runs on every call, before any
        // check, because the settle id criterion needs it.
        _settleid = kn0001.kn_cust_settleid(conn, Lr_JCQ.getCustcode(),
                Lr_JTXIN.getRprefdate());

        // Example: a rule whose customer branch is 'X' passes this test for any _branch; otherwise
        // _branch must be in the rule's branch set.
        if (!butil.isInset(_branch, Lr_TGLC.getCustbranch()) &&
                !"X".equals(Lr_TGLC.getCustbranch())) {
            result = false;
        } else if (!butil.isInset(_custtype, Lr_TGLC.getCusttype()) &&
                !"X".equals(Lr_TGLC.getCusttype())) {
            result = false;
        } else if (!butil.isInset(Lr_JCQ.getCustacct(), Lr_TGLC.getCustacct()) &&
                !"X".equals(Lr_TGLC.getCustacct())) {
            result = false;
        } else if (!butil.isInset(Lr_JCQ.getCustcode(), Lr_TGLC.getCustcode()) &&
                !"X".equals(Lr_TGLC.getCustcode())) {
            result = false;
        } else if (!butil.isInset(_mktid, Lr_TGLC.getMktid()) &&
                !"X".equals(Lr_TGLC.getMktid())) {
            result = false;
        } else if (!butil.isInset(_settleid, Lr_TGLC.getSettleid()) &&
                !"X".equals(Lr_TGLC.getSettleid())) {
            result = false;
        } else if (!sbrp599.chk_teamid(Lr_TGLC.getTeamid(), _teamid) &&
                !"X".equals(Lr_TGLC.getTeamid())) {
            // Reached when the team id test fails. That test uses sbrp599.chk_teamid, with the
            // rule value first, instead of butil.isInset.
            result = false;
        } else if (!butil.isInset(_subledger, Lr_TGLC.getSubledger()) &&
                !"X".equals(Lr_TGLC.getSubledger())) {
            result = false;
        } else if (!butil.isInset(_transtype1, Lr_TGLC.getTranstype1()) &&
                !"X".equals(Lr_TGLC.getTranstype1())) {
            result = false;
        } else if (!butil.isInset(_transtype2, Lr_TGLC.getTranstype2()) &&
                !"X".equals(Lr_TGLC.getTranstype2())) {
            result = false;
        } else if (!butil.isInset(Lr_JTXIN.getPaytype(), Lr_TGLC.getPaytype()) &&
                !"X".equals(Lr_TGLC.getPaytype())) {
            result = false;
        } else if (!butil.isInset(Lr_JCQ.getClearbankcode(),
                    Lr_TGLC.getBankcheqcode()) &&
                !"X".equals(Lr_TGLC.getBankcheqcode())) {
            // The rule's bank cheque code is compared with the JCQ clearing bank code, the same
            // value C_SelTGLC1 already filtered on in SQL.
            result = false;
        } else if (!butil.isInset(_xchgmkt, Lr_TGLC.getXchgmkt()) &&
                !"X".equals(Lr_TGLC.getXchgmkt())) {
            result = false;
        } else {
            // All thirteen tests passed.
            result = true;
        }

        return result;
    }

    /**
     * Entry point for one JTXIN record and its JCQ record. It builds the master table name, runs
     * C_SelTGLC1 with the JCQ transaction branch and clearing bank code, and dispatches each
     * returned rule row.
     */
    public void chk_command_jtxin(Connection conn, Date _pdate,
        String _subledger, String _custtype, String _transtype1,
        String _transtype2, String _xchgmkt, String _branch, String _mktid,
        String _teamid, BigDecimal _cost, BigDecimal _int, String _mastertbl,
        JTXINContent Lr_JTXIN, JCQContent Lr_JCQ) throws Exception {
        Trace.debug("chk_command_jtxin.....");
        ResultSet rs = null;

        // A reference type of "RV" adds suffix R; anything else, including null, adds P. For
        // example, a _mastertbl of "M" becomes "MR" for an RV record. Only the local copy changes.
        if ("RV".equals(Lr_JTXIN.getRpreftype())) {
            _mastertbl = _mastertbl + "R";
        } else {
            _mastertbl = _mastertbl + "P";
        }

        //ret rs
        rs = C_SelTGLC1(conn, _mastertbl, Lr_JCQ.getTrxbranch(),
                Lr_JCQ.getClearbankcode());

        //deal rs
        if (rs != null) {
            // The finally closes the result set even when a post method throws.
            try {
            while (rs.next()) {
                // A fresh TGLCContent per row, so no values carry over from the previous rule.
                TGLCContent Lr_TGLC = new TGLCContent(); //TGLC

                Lr_TGLC.fetchResult(rs);

                // Rows whose command matches none of the four names are skipped without posting.
                if ("RECCOMM".equals(Lr_TGLC.getCommand())) {
                    post_RECCOMM(conn, _pdate, _subledger, _custtype,
                        _transtype1, _transtype2, _xchgmkt, _branch, _mktid,
                        _teamid, Lr_TGLC, Lr_JTXIN, Lr_JCQ);
                } else if ("RECVAT".equals(Lr_TGLC.getCommand())) {
                    post_RECVAT(conn, _pdate, _subledger, _custtype,
                        _transtype1, _transtype2, _xchgmkt, _branch, _mktid,
                        _teamid, Lr_TGLC, Lr_JTXIN, Lr_JCQ);
                } else if ("PAYCOMM".equals(Lr_TGLC.getCommand())) {
                    post_PAYCOMM(conn, _pdate, _subledger, _custtype,
                        _transtype1, _transtype2, _xchgmkt, _branch, _mktid,
                        _teamid, Lr_TGLC, Lr_JTXIN, Lr_JCQ);
                } else if ("PAYVAT".equals(Lr_TGLC.getCommand())) {
                    post_PAYVAT(conn, _pdate, _subledger, _custtype,
                        _transtype1, _transtype2, _xchgmkt, _branch, _mktid,
                        _teamid, Lr_TGLC, Lr_JTXIN, Lr_JCQ);
                }
            }
            } finally {
                rs.close();
            }
        }
    }

    @Override
    public String fetchVersion() {
        // Appends this class and its revision tag to the superclass version text.
        return super.fetchVersion() + SBRP581S1.class +
        "=$Revision: FS-20131218-103040 $\n";
    }

    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        // Keeps the PostSystemValue for this unit and passes the same object to both helpers.
        PS = _ps;

        // Each helper is rebuilt with this unit's global bean, then obtain(this) and initial are
        // called on it, in that order.
        kn0001 = new KN0001(getGlobal());
        kn0001.obtain(this);
        kn0001.initial(conn, PS);

        sbrp599 = new SBRP599S1(getGlobal());
        sbrp599.obtain(this);
        // Program name, user id, user branch and post date are copied from this unit onto sbrp599
        // before its initial runs.
        sbrp599.setProgname(getProgname());
        sbrp599.setUserid(getUserid());
        sbrp599.setUserbranch(getUserbranch());
        sbrp599.setPostdate(getPostdate());
        sbrp599.initial(conn, PS);
    }
}
