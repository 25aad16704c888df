/*
 * Generates TI and TO records from unposted JRM rows for a posting date, then links each new
 * record to its source references through JSM and, where an earlier unmatched JSM position exists,
 * through JSS. initial must run first: it stores the system values and loads the AUTOGENTI,
 * AUTOGENTO, ETF and GENNEWSHORT switches that later steps read. post_genjsh walks JRM groups
 * summed per customer, account, share, reftype, branch, late flag and reference date. For each
 * qualifying group, sbrp651_setvalue_jsh inserts one JSH header and returns its key.
 * sbrp651_setvalue_jsm then re-reads the group's detail rows, stamps them as handled, and writes
 * or matches one JSM row per distinct source reference. All statements run on the caller's
 * Connection, and the G_ fields hold the switches shared by these steps.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.JRMContent;
import com.fs.dev.smart.db.JSHContent;
import com.fs.dev.smart.db.JSMContent;
import com.fs.dev.smart.db.JSSContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Uses dblib, fsutil, butil, bformat, PS, dumpLog and abort from SBAPostUnit; one instance keeps
 * the switches loaded by initial, so post_genjsh should be called only on an instance that has
 * been through initial.
 */
public class SBRP651S1 extends SBAPostUnit {
    /**
     * Overwritten in initial by a library built from the current GlobalBean; sbrp651_setvalue_jsh
     * uses it to look up the customer type for each header.
     */
    private CustomerLibrary custlib = new CustomerLibrary();
    /**
     * Shared reference-number generator; each TI/TO header draws a number from it, and so does
     * each split-off short position when GENNEWSHORT is 1.
     */
    private GenerateRefer grefer    = GenerateRefer.getInstance();
    /**
     * Scratch buffer for the latest log line; it carries no state from one step to the next.
     */
    private String prg_msg1         = null;
    private BigDecimal G_ZERO       = BigDecimal.ZERO;

    /**
     * Transaction type and reference type pairs: TO headers (fn_flag 1) get E and TO, TI headers
     * (any other fn_flag) get D and TI.
     */
    private String G_netin_txtype    = "D";
    private String G_netout_txtype   = "E";
    private String G_netin_reftype   = "TI";
    private String G_netout_reftype  = "TO";
    /**
     * Switches loaded by prepareTCC2; post_genjsh creates TO headers only when AUTOGENTO is "1"
     * and TI headers only when AUTOGENTI is "1".
     */
    private String G_AUTOGEN_TI      = null;
    private String G_AUTOGEN_TO      = null;
    /**
     * TCC2 category that holds the AUTOGENTI, AUTOGENTO and ETF switches; GENNEWSHORT is read from
     * the CENTER category instead.
     */
    private String G_TCC_Category    = "CUSTODIAN";
    /**
     * Normalised to "1" or "0" in prepareTCC2; only "1" lets FI and FO groups produce headers.
     */
    private String G_EtfFlag         = null;
    /**
     * Batch user id stamped on every JRM row this class updates and on the JSH and JSS records it
     * writes; the on-time detail query excludes rows that already carry it.
     */
    private String G_Userid          = "9999999999";
    /**
     * Normalised to "1" or "0"; decides whether a split-off short position gets a fresh reference
     * number or the next seqno under its old one.
     */
    private String G_GenNewShort     = "0"; // 1=generate a new short refno

    public SBRP651S1() { this(null); }

    /**
     * Registers the unit under its own name with the parent and keeps the GlobalBean that later
     * supplies the branch, the customer library and the initialisation of the JSM, JSS and JSH
     * records.
     */
    public SBRP651S1(GlobalBean global) {
        super("SBRP651S1");
        setGlobalBean(global);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // C_SelJRM1
    // ///////////////////////////////////////////////////////////////////////////
    private ResultSet C_SelJRM1(Connection conn, Date _pdate, String late_flag) throws Exception {
        // Returns one row per group of unposted JRM rows, with s_stunit and s_stamt summed.
        // Because s_refno is not in the group by, one group can cover several reference numbers on
        // the same refdate; for example, two BU rows of 100 and 50 units with different refnos
        // come back as one row of 150. This is why sbrp651_setvalue_jsm splits the group by
        // reference again. The ordering sets the order in which headers are generated.
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_custacct,s_custcode,s_account,s_reftype,s_sharecode,s_trxbranch, ");
        knsql.append("       sum(s_stunit) s_stunit, sum(s_stamt) s_stamt, s_lateflag, s_refdate ");
        knsql.append("  from jrm ");
        knsql.append(" where s_postdate is null ");
        // Late rows may be confirmed up to the posting date and due on or before their confirm date,
        // while on-time rows must be confirmed on the posting date and due on or before it. None may be posted yet.
        if (late_flag.trim().equals("1")) {
            knsql.append("   and s_confirmdate <= ?pdate ");
            knsql.append("   and s_duedate     <= s_confirmdate ");
            knsql.append("   and s_lateflag    = '1' ");
        }
        else {
            knsql.append("   and s_confirmdate = ?pdate ");
            knsql.append("   and s_duedate    <= ?pdate ");
            knsql.append("   and s_lateflag    = '0' ");
        }
        knsql.append(" group by s_custacct,s_custcode,s_account,s_reftype,s_sharecode,s_trxbranch, ");
        knsql.append("          s_lateflag, s_refdate ");
        knsql.append(" order by s_custcode,s_custacct,s_sharecode,s_reftype ");
        knsql.setParameter("pdate", _pdate);
        return knsql.executeQuery(conn);
    }

    /**
     * Reads the detail rows behind one C_SelJRM1 group under the same late/on-time rule. They are
     * ordered by reference and seqno, so rows of one reference arrive together for the control
     * break in sbrp651_setvalue_jsm.
     */
    private ResultSet C_SelJRM2(Connection conn, Date _pdate, String _custacct, String _custcode, String _account, String _reftype, String _sharecode, Date _refdate, String late_flag) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from jrm ");
        knsql.append(" where s_postdate is null ");

        if (late_flag.trim().equals("1")) {
            knsql.append("   and s_confirmdate <= ?pdate ");
            knsql.append("   and s_duedate     <= s_confirmdate ");
            knsql.append("   and s_lateflag     = '1' ");
        }
        else {
            // On-time rows are only stamped with the batch user id and keep a null post date, so
            // this condition is what keeps a row already handled in this run out of a later detail
            // read.
            knsql.append("   and s_userid      <> '9999999999' ");
            knsql.append("   and s_confirmdate  = ?pdate ");
            knsql.append("   and s_duedate     <= ?pdate ");
            knsql.append("   and s_lateflag     = '0' ");
        }
        knsql.append("   and s_custacct  = ?s_custacct ");
        knsql.append("   and s_custcode  = ?s_custcode ");
        knsql.append("   and s_account   = ?s_account ");
        knsql.append("   and s_reftype   = ?s_reftype ");
        knsql.append("   and s_sharecode = ?s_sharecode ");
        knsql.append("   and s_refdate   = ?s_refdate ");
        knsql.append(" order by s_refdate,s_refno,s_seqno ");
        knsql.setParameter("pdate", _pdate);
        knsql.setParameter("s_custacct", _custacct);
        knsql.setParameter("s_custcode", _custcode);
        knsql.setParameter("s_account",  _account);
        knsql.setParameter("s_reftype",  _reftype);
        knsql.setParameter("s_sharecode", _sharecode);
        knsql.setParameter("s_refdate",  _refdate);
        return knsql.executeQuery(conn);
    }

    /**
     * Finds JSM rows whose matched side points at the given source reference and whose own
     * s_reftype is still null, that is, positions not yet attached to a header. Callers read only
     * the first row returned.
     */
    private ResultSet C_SelJSM(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from jsm ");
        knsql.append(" where s_matrefdate  = ?s_matrefdate ");
        knsql.append("   and s_matrefno    = ?s_matrefno ");
        knsql.append("   and s_matreftype  = ?s_matreftype ");
        knsql.append("   and s_reftype is null ");
        knsql.setParameter("s_matrefdate",  _refdate);
        knsql.setParameter("s_matrefno",    _refno);
        knsql.setParameter("s_matreftype",  _reftype);

        return knsql.executeQuery(conn);
    }

    /**
     * Looks up one JSS row by reference type, date, number and seqno; the split path uses it to
     * fetch the record that describes the original short position.
     */
    private ResultSet C_SelJSS1(Connection conn, String _reftype, Date _refdate, String _refno, int _seqno) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from jss ");
        knsql.append(" where s_refdate = ?s_refdate ");
        knsql.append("   and s_refno   = ?s_refno ");
        knsql.append("   and s_reftype = ?s_reftype ");
        knsql.append("   and s_seqno   = ?s_seqno ");
        knsql.setParameter("s_refdate",  _refdate);
        knsql.setParameter("s_refno",    _refno);
        knsql.setParameter("s_reftype",  _reftype);
        knsql.setParameter("s_seqno",    _seqno);
        return knsql.executeQuery(conn);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Ex_UpdJRM1
    // ///////////////////////////////////////////////////////////////////////////
    private void Ex_UpdJRM1(Connection conn, Date _pdate, JRMContent Lr_JRM) throws Exception {
        // Closes one late JRM row by writing the posting date and the batch user id, matched on
        // its full key. The s_postdate is null condition means a repeated call for the same row
        // changes nothing, and C_SelJRM2 no longer returns the row.
        KnSQL knsql = new KnSQL(this);
        knsql.append("update jrm ");
        knsql.append("   set s_postdate  = ?s_postdate, ");
        knsql.append("       s_userid    = '9999999999' ");
        knsql.append(" where s_postdate is null ");
        knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
        knsql.append("   and s_cdrefno   = ?s_cdrefno ");
        knsql.append("   and s_cdreftype = ?s_cdreftype ");
        knsql.append("   and s_refdate   = ?s_refdate ");
        knsql.append("   and s_refno     = ?s_refno ");
        knsql.append("   and s_reftype   = ?s_reftype ");
        knsql.append("   and s_seqno     = ?s_seqno ");
        knsql.setParameter("s_postdate",  _pdate);
        knsql.setParameter("s_cdrefdate", Lr_JRM.getCdrefdate());
        knsql.setParameter("s_cdrefno",   Lr_JRM.getCdrefno());
        knsql.setParameter("s_cdreftype", Lr_JRM.getCdreftype());
        knsql.setParameter("s_refdate",   Lr_JRM.getRefdate());
        knsql.setParameter("s_refno",     Lr_JRM.getRefno());
        knsql.setParameter("s_reftype",   Lr_JRM.getReftype());
        knsql.setParameter("s_seqno",     Lr_JRM.getSeqno());
        knsql.executeUpdate(conn);
    }
    // ///////////////////////////////////////////////////////////////////////////
    // Ex_UpdJRM2
    // ///////////////////////////////////////////////////////////////////////////
    private void Ex_UpdJRM2(Connection conn, JRMContent Lr_JRM) throws Exception {
        // On-time counterpart of Ex_UpdJRM1: it leaves s_postdate null and only stamps the batch
        // user id, which C_SelJRM2's on-time filter then treats as already handled.
        KnSQL knsql = new KnSQL(this);
        knsql.append("update jrm ");
        knsql.append("   set s_userid    = '9999999999' ");
        knsql.append(" where s_postdate is null ");
        knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
        knsql.append("   and s_cdrefno   = ?s_cdrefno ");
        knsql.append("   and s_cdreftype = ?s_cdreftype ");
        knsql.append("   and s_refdate   = ?s_refdate ");
        knsql.append("   and s_refno     = ?s_refno ");
        knsql.append("   and s_reftype   = ?s_reftype ");
        knsql.append("   and s_seqno     = ?s_seqno ");
        knsql.setParameter("s_cdrefdate", Lr_JRM.getCdrefdate());
        knsql.setParameter("s_cdrefno",   Lr_JRM.getCdrefno());
        knsql.setParameter("s_cdreftype", Lr_JRM.getCdreftype());
        knsql.setParameter("s_refdate",   Lr_JRM.getRefdate());
        knsql.setParameter("s_refno",     Lr_JRM.getRefno());
        knsql.setParameter("s_reftype",   Lr_JRM.getReftype());
        knsql.setParameter("s_seqno",     Lr_JRM.getSeqno());
        knsql.executeUpdate(conn);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Ex_UpdJSM2
    // ///////////////////////////////////////////////////////////////////////////
    private void Ex_UpdJSM2(Connection conn, String _newreftype, Date _newrefdate, String _newrefno, JSMContent Lr_JSM) throws Exception {
        // Re-points one JSM row at a new header reference without touching its units. The row is
        // found by the current reference, seqno and matched reference held in the passed record,
        // so that record must still hold the values read from the table.
        KnSQL knsql = new KnSQL(this);
        knsql.append("update jsm ");
        knsql.append("   set s_reftype    = ?s_reftype, ");
        knsql.append("       s_refdate    = ?s_refdate, ");
        knsql.append("       s_refno      = ?s_refno ");
        knsql.append(" where s_refdate    = ?oldrefdate ");
        knsql.append("   and s_refno      = ?oldrefno ");
        knsql.append("   and s_reftype    = ?oldreftype ");
        knsql.append("   and s_seqno      = ?oldseqno ");
        knsql.append("   and s_matreftype = ?s_matreftype ");
        knsql.append("   and s_matrefdate = ?s_matrefdate ");
        knsql.append("   and s_matrefno   = ?s_matrefno ");
        knsql.setParameter("s_reftype",     _newreftype);
        knsql.setParameter("s_refdate",     _newrefdate);
        knsql.setParameter("s_refno",       _newrefno);
        knsql.setParameter("oldrefdate",    Lr_JSM.getRefdate());
        knsql.setParameter("oldrefno",      Lr_JSM.getRefno());
        knsql.setParameter("oldreftype",    Lr_JSM.getReftype());
        knsql.setParameter("oldseqno",      Lr_JSM.getSeqno());
        knsql.setParameter("s_matreftype",  Lr_JSM.getMatreftype());
        knsql.setParameter("s_matrefdate",  Lr_JSM.getMatrefdate());
        knsql.setParameter("s_matrefno",    Lr_JSM.getMatrefno());
        knsql.executeUpdate(conn);
    }
    /**
     * Works like Ex_UpdJSM2 but also cuts s_matunit down to the quantity matched now; used when
     * only part of an existing position is consumed, with the caller moving the rest to a new row.
     */
    private void Ex_UpdJSM3(Connection conn, String _newreftype, Date _newrefdate, String _newrefno, BigDecimal _matunit, JSMContent Lr_JSM) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("update jsm ");
        knsql.append("   set s_reftype    = ?s_reftype, ");
        knsql.append("       s_refdate    = ?s_refdate, ");
        knsql.append("       s_refno      = ?s_refno, ");
        knsql.append("       s_matunit    = ?s_matunit ");
        knsql.append(" where s_refdate    = ?oldrefdate ");
        knsql.append("   and s_refno      = ?oldrefno ");
        knsql.append("   and s_reftype    = ?oldreftype ");
        knsql.append("   and s_seqno      = ?oldseqno ");
        knsql.append("   and s_matreftype = ?s_matreftype ");
        knsql.append("   and s_matrefdate = ?s_matrefdate ");
        knsql.append("   and s_matrefno   = ?s_matrefno ");
        knsql.setParameter("s_reftype",     _newreftype);
        knsql.setParameter("s_refdate",     _newrefdate);
        knsql.setParameter("s_refno",       _newrefno);
        knsql.setParameter("s_matunit",     _matunit);
        knsql.setParameter("oldrefdate",    Lr_JSM.getRefdate());
        knsql.setParameter("oldrefno",      Lr_JSM.getRefno());
        knsql.setParameter("oldreftype",    Lr_JSM.getReftype());
        knsql.setParameter("oldseqno",      Lr_JSM.getSeqno());
        knsql.setParameter("s_matreftype",  Lr_JSM.getMatreftype());
        knsql.setParameter("s_matrefdate",  Lr_JSM.getMatrefdate());
        knsql.setParameter("s_matrefno",    Lr_JSM.getMatrefno());
        knsql.executeUpdate(conn);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Ex_UpdJSS1
    // ///////////////////////////////////////////////////////////////////////////
    // step1:update s_matreftype...
    private void Ex_UpdJSS1(Connection conn, String _matreftype, Date _matrefdate, String _matrefno, String _userid, String _userbranch, String _reftype, 
                            Date _refdate,String _refno,int _seqno) throws Exception {
        // Writes the matched reference, user and branch onto the JSS row keyed by the given
        // reference and seqno; unlike Ex_UpdJSS2, it leaves s_shortunit unchanged.
        KnSQL knsql = new KnSQL(this);
        knsql.append("update jss ");
        knsql.append("   set s_matreftype = ?s_matreftype, ");
        knsql.append("       s_matrefdate = ?s_matrefdate, ");
        knsql.append("       s_matrefno   = ?s_matrefno, ");
        knsql.append("       s_userid     = ?s_userid, ");
        knsql.append("       s_userbranch = ?s_userbranch ");
        knsql.append(" where s_refdate    = ?s_refdate ");
        knsql.append("   and s_refno      = ?s_refno ");
        knsql.append("   and s_reftype    = ?s_reftype ");
        knsql.append("   and s_seqno      = ?s_seqno ");
        knsql.setParameter("s_matreftype",  _matreftype);
        knsql.setParameter("s_matrefdate",  _matrefdate);
        knsql.setParameter("s_matrefno",    _matrefno);
        knsql.setParameter("s_userid",      _userid);
        knsql.setParameter("s_userbranch",  _userbranch);
        knsql.setParameter("s_refdate",     _refdate);
        knsql.setParameter("s_refno",       _refno);
        knsql.setParameter("s_reftype",     _reftype);
        knsql.setParameter("s_seqno",       _seqno);
        knsql.executeUpdate(conn);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Ex_UpdJSS2
    // ///////////////////////////////////////////////////////////////////////////
    // step2:update s_matreftype s_matrefdate s_matrefno s_shortunit...
    private void Ex_UpdJSS2(Connection conn, JSMContent Lr_JSMnew,BigDecimal _unit, String _userid, String _userbranch, JSSContent Lr_JSS) throws Exception {
        // Takes the matched reference from the matched fields of Lr_JSMnew, which hold the source
        // JRM reference rather than the header reference. It sets s_shortunit to the matched
        // quantity and locates the JSS row by the key held in Lr_JSS.
        KnSQL knsql = new KnSQL(this);
        knsql.append("update jss ");
        knsql.append("   set s_matreftype = ?s_matreftype, ");
        knsql.append("       s_matrefdate = ?s_matrefdate, ");
        knsql.append("       s_matrefno   = ?s_matrefno, ");
        knsql.append("       s_shortunit  = ?s_shortunit, ");
        knsql.append("       s_userid     = ?s_userid, ");
        knsql.append("       s_userbranch = ?s_userbranch ");
        knsql.append(" where s_refdate    = ?s_refdate ");
        knsql.append("   and s_refno      = ?s_refno ");
        knsql.append("   and s_reftype    = ?s_reftype ");
        knsql.append("   and s_seqno      = ?s_seqno ");
        knsql.setParameter("s_matreftype",  Lr_JSMnew.getMatreftype());
        knsql.setParameter("s_matrefdate",  Lr_JSMnew.getMatrefdate());
        knsql.setParameter("s_matrefno",    Lr_JSMnew.getMatrefno());
        knsql.setParameter("s_shortunit",   _unit);
        knsql.setParameter("s_userid",      _userid);
        knsql.setParameter("s_userbranch",  _userbranch);
        knsql.setParameter("s_refdate",     Lr_JSS.getRefdate());
        knsql.setParameter("s_refno",       Lr_JSS.getRefno());
        knsql.setParameter("s_reftype",     Lr_JSS.getReftype());
        knsql.setParameter("s_seqno",       Lr_JSS.getSeqno());
        knsql.executeUpdate(conn);
    }

    /**
     * Appends this class and its revision tag as one line after the parent's version text.
     */
    @Override public String fetchVersion() {
        StringBuilder version = new StringBuilder(String.valueOf(super.fetchVersion()));
        version.append(SBRP651S1.class).append("=$Revision: FS-20131218-103040 $\n");
        return version.toString();
    }

    /**
     * Must be called before post_genjsh: it stores the system values whose KNDATE selects the TCC2
     * settings, then rebuilds the customer library for the current GlobalBean before loading the
     * switches.
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        this.PS = _ps;
        custlib = new CustomerLibrary(getGlobal());
        prepareTCC2(conn);
    }

    /**
     * Loads the four switches from TCC2 for the system date. A missing AUTOGENTI or AUTOGENTO is
     * logged and passed to abort(); ETF and GENNEWSHORT fall back to "0".
     */
    private void prepareTCC2(Connection conn) throws Exception {
        this.G_AUTOGEN_TI = dblib.getTCC2String(conn, "AUTOGENTI", G_TCC_Category, PS.KNDATE);
        // A value made only of spaces counts as missing, the same as null.
        if (G_AUTOGEN_TI == null || G_AUTOGEN_TI.trim().equals("")) {
            prg_msg1 = new StringBuilder("Not Found Category[").append(G_TCC_Category).append("] colname[AUTOGENTI] in TCC2").toString();
            dumpLog(new StringBuilder("Error! ").append(prg_msg1).toString());
            abort();
        }

        this.G_AUTOGEN_TO = dblib.getTCC2String(conn, "AUTOGENTO", G_TCC_Category, PS.KNDATE);
        if (G_AUTOGEN_TO == null || G_AUTOGEN_TO.trim().equals("")) {
            prg_msg1 = new StringBuilder("Not Found Category[").append(G_TCC_Category).append("] colname[AUTOGENTO] in TCC2").toString();
            dumpLog(new StringBuilder("Error! ").append(prg_msg1).toString());
            abort();
        }

        prg_msg1 = new StringBuilder("AUTOGENTI[").append(this.G_AUTOGEN_TI).append("] AUTOGENTO[").append(this.G_AUTOGEN_TO).append("]").toString();
        dumpLog(prg_msg1);

        this.G_EtfFlag = dblib.getTCC2String(conn, "ETF", G_TCC_Category, PS.KNDATE);
        // Null or anything other than "1" after trimming becomes "0", so later checks only ever
        // see two values.
        if (this.G_EtfFlag == null || !this.G_EtfFlag.trim().equals("1")) {
            this.G_EtfFlag = "0";
        }
        
        this.G_GenNewShort = dblib.getTCC2String(conn, "GENNEWSHORT", "CENTER", PS.KNDATE);
        if (this.G_GenNewShort == null
         || !this.G_GenNewShort.trim().equals("1")) {
            this.G_GenNewShort = "0";
        }
    }

    /**
     * Turns a fetched JSS record into the record for the split-off short position. The matched
     * reference is cleared, and the key becomes the new short reference held in Lr_JSM. The old
     * fields point back to the original short reference in Lr_JSMtemp. The short unit is Lr_JSM's
     * matunit, which the caller has already reduced to the unmatched remainder. The same object is
     * changed and returned.
     */
    private JSSContent sbrp651_initialJSS(JSSContent Lr_JSS, JSMContent Lr_JSM, JSMContent Lr_JSMtemp) throws Exception {
        Lr_JSS.setMatreftype(null);
        Lr_JSS.setMatrefdate(null);
        Lr_JSS.setMatrefno(null);
        Lr_JSS.setReftype(Lr_JSM.getSreftype());
        Lr_JSS.setRefdate(Lr_JSM.getSrefdate());
        Lr_JSS.setRefno(Lr_JSM.getSrefno());
        Lr_JSS.setSeqno(Lr_JSM.getSseqno());
        Lr_JSS.setOldreftype(Lr_JSMtemp.getSreftype());
        Lr_JSS.setOldrefdate(Lr_JSMtemp.getSrefdate());
        Lr_JSS.setOldrefno(Lr_JSMtemp.getSrefno());
        Lr_JSS.setOldseqno(Lr_JSMtemp.getSseqno());
        Lr_JSS.setShortunit(Lr_JSM.getMatunit());
        Lr_JSS.setUserid(this.G_Userid);
        Lr_JSS.setUserbranch(getGlobal().getFsBranch());
        return Lr_JSS;
    }
    //Matunit         = SUM全部沖庫存Unit
    //S(refno,seqno)  = 出貨refno,Seqno
    //M(refno)        = 入貨refno
    private void sbrp651_matchStockJSS(Connection conn, JSMContent Lr_JSM, 
                                       JSMContent Lr_JSMtemp, 
                                       JSMContent Lr_JSMnew, 
                                       BigDecimal sum_unit) throws Exception {
        // Matches sum_unit, the new header's units for one source reference, against an existing
        // unmatched JSM position in Lr_JSM. Lr_JSMtemp is a copy of that position read from the
        // same row, kept because Lr_JSM is overwritten in the partial case. Lr_JSMnew is never
        // inserted here; only its reference and matched reference are used.
        JSSContent Lr_JSS = new JSSContent();
        Lr_JSS.init(getGlobal());
        ResultSet rs_jss  = null;

        String  ds_reftype      = null;
        Date    ds_refdate      = null;
        String  ds_refno        = null;
        int     ds_seqno        = 0;

        // Exact match, for example 500 against 500: the whole position is moved under the new
        // header, and its JSS row gets the header as its matched reference.
        if (fsutil.eq(sum_unit,Lr_JSM.getMatunit())) {     //出貨部位全沖完收尾
            Ex_UpdJSM2(conn, Lr_JSMnew.getReftype(), Lr_JSMnew.getRefdate(), Lr_JSMnew.getRefno(), Lr_JSM);
            Ex_UpdJSS1(conn, Lr_JSMnew.getReftype(), Lr_JSMnew.getRefdate(), Lr_JSMnew.getRefno(), 
                           this.G_Userid, getGlobal().getFsBranch(), Lr_JSM.getSreftype(), Lr_JSM.getSrefdate(), Lr_JSM.getSrefno(),Lr_JSM.getSseqno());
            //update s_jss matxxxx不為空,補solxxxx
        } else if (fsutil.lt(sum_unit,Lr_JSM.getMatunit())) {  //出貨部位分批沖
            // Partial match, for example matunit 1000 and sum_unit 600: the existing JSM row is
            // moved under the new header and reduced to 600, and a new unmatched row for the
            // remaining 400 is inserted below.
            Ex_UpdJSM3(conn, Lr_JSMnew.getReftype(), Lr_JSMnew.getRefdate(), Lr_JSMnew.getRefno(), sum_unit , Lr_JSM);
            //產生一筆空短記錄
            if (this.G_GenNewShort.trim().equals("1")) {
                // With GENNEWSHORT on, the remainder gets a fresh reference number under the same
                // reference type and date, starting at seqno 1; otherwise it keeps the old number
                // with the next seqno, so seqno 3 becomes 4.
                ds_reftype = Lr_JSM.getSreftype();
                ds_refdate = Lr_JSM.getSrefdate();
                ds_refno   = grefer.generateRefNo("#####", ds_reftype, String.valueOf(ds_refdate));
                ds_seqno   = 1;
            } else {
                ds_reftype = Lr_JSM.getSreftype();
                ds_refdate = Lr_JSM.getSrefdate();
                ds_refno   = Lr_JSM.getSrefno();
                ds_seqno   = Lr_JSM.getSseqno() + 1;
            }
            
            // Lr_JSM is reused as the new row. Clearing its header reference leaves it unmatched
            // on the same matched reference, so C_SelJSM can find it again, and both negativeunit
            // and matunit become the remainder, for example 1000 - 600 = 400.
            Lr_JSM.setReftype(null);
            Lr_JSM.setRefdate(null);
            Lr_JSM.setRefno(null);
            Lr_JSM.setSreftype(ds_reftype);
            Lr_JSM.setSrefdate(ds_refdate);
            Lr_JSM.setSrefno(ds_refno);
            Lr_JSM.setSseqno(ds_seqno);
            Lr_JSM.setNegativeunit(Lr_JSM.getMatunit().subtract(sum_unit));
            Lr_JSM.setMatunit(Lr_JSM.getNegativeunit());
            Lr_JSM.insert(conn);
            //產生一筆空短記錄
            rs_jss = C_SelJSS1(conn,Lr_JSMtemp.getSreftype(), Lr_JSMtemp.getSrefdate(), Lr_JSMtemp.getSrefno(), Lr_JSMtemp.getSseqno());
            // The JSS lookup uses Lr_JSMtemp because Lr_JSM now holds the new short reference;
            // when no JSS row is found, the JSM split stands without a JSS counterpart.
            if (rs_jss != null && rs_jss.next()) {
                Lr_JSS.fetchResult(rs_jss);
                // Order matters here: the original JSS row is updated with the matched reference
                // and the 600 matched units before the same record object is rewritten into the
                // 400-unit copy that is inserted next.
                Ex_UpdJSS2(conn, Lr_JSMnew, sum_unit, this.G_Userid, getGlobal().getFsBranch(), Lr_JSS);
                // copy JSS .sol記錄至 New JSS
                Lr_JSS = sbrp651_initialJSS(Lr_JSS, Lr_JSM, Lr_JSMtemp);
                Lr_JSS.setSeqno(Lr_JSM.getSseqno());
                Lr_JSS.setOldseqno(Lr_JSMtemp.getSseqno());  
                Lr_JSS.insert(conn);
            }
            
            rs_jss.close();
            // copy JSS.Data To New JSS.Data
        } else if (fsutil.gt(sum_unit,Lr_JSM.getMatunit())) { //GT出貨部位部份沖完收尾，底下還有可沖庫存
            Ex_UpdJSM2(conn, Lr_JSMnew.getReftype(), Lr_JSMnew.getRefdate(), Lr_JSMnew.getRefno(), Lr_JSM);
            Ex_UpdJSS1(conn, Lr_JSMnew.getReftype(), Lr_JSMnew.getRefdate(), Lr_JSMnew.getRefno(), 
                            this.G_Userid, getGlobal().getFsBranch(), Lr_JSMtemp.getSreftype(), Lr_JSMtemp.getSrefdate(), Lr_JSMtemp.getSrefno(),Lr_JSMtemp.getSseqno());
            //update s_jss matxxxx不為空,補solxxxx
        }
    }

    /**
     * Inserts one JSH header for the current C_SelJRM1 group and returns its reftype, refdate and
     * refno in a map for sbrp651_setvalue_jsm. fn_flag 1 fills the out-side fields and a TO
     * reference; any other value fills the in-side fields and a TI reference. Units and amount are
     * the group sums, and the status flags are preset. The header is dated and effective on the
     * posting date and logged as reftype-yyyyMMdd-refno with its share and unit.
     */
    private HashMap sbrp651_setvalue_jsh(Connection conn, Date _pdate, ResultSet Lr_SubJRM, int fn_flag) throws Exception {
        JSHContent Lr_JSH = new JSHContent();
        Lr_JSH.init(getGlobal());
        String _refno = null;
        String _custacct = Lr_SubJRM.getString("s_custacct");
        String _custcode = Lr_SubJRM.getString("s_custcode");
        String _account = Lr_SubJRM.getString("s_account");
        String _sharecode = Lr_SubJRM.getString("s_sharecode");
        BigDecimal _stunit = Lr_SubJRM.getBigDecimal("s_stunit");
        BigDecimal _stamt = Lr_SubJRM.getBigDecimal("s_stamt");
        // The customer lookup is by customer code alone; its type fills the out or in customer
        // type below.
        CustomerNameContent custname = custlib.getCustomerNameInfo(conn, _custcode);

        if (fn_flag == 1) {
            Lr_JSH.setTxtype(this.G_netout_txtype);
            // Each header draws a new reference number from the shared generator, keyed by the
            // reftype and the posting date's string form.
            _refno = grefer.generateRefNo("#####", this.G_netout_reftype, _pdate.toString());
            Lr_JSH.setReftype(this.G_netout_reftype);
            Lr_JSH.setRefdate(_pdate);
            Lr_JSH.setRefno(_refno);

            Lr_JSH.setOutpurpose("02");
            Lr_JSH.setOutsharecode(_sharecode);
            Lr_JSH.setOutcusttype(custname.getCusttype());
            Lr_JSH.setOutcustacct(_custacct);
            Lr_JSH.setOutcustcode(_custcode);
            Lr_JSH.setOutaccount(_account);
            Lr_JSH.setOutdmatchflag("1");
        } else {
            Lr_JSH.setTxtype(this.G_netin_txtype);
            _refno = grefer.generateRefNo("#####", this.G_netin_reftype, _pdate.toString());
            Lr_JSH.setReftype(this.G_netin_reftype);
            Lr_JSH.setRefdate(_pdate);
            Lr_JSH.setRefno(_refno);
            Lr_JSH.setInpurpose("02");
            Lr_JSH.setInsharecode(_sharecode);
            Lr_JSH.setIncusttype(custname.getCusttype());
            Lr_JSH.setIncustacct(_custacct);
            Lr_JSH.setIncustcode(_custcode);
            Lr_JSH.setInaccount(_account);
            Lr_JSH.setIndmatchflag("1");
        }

        Lr_JSH.setGenflag("1");
        Lr_JSH.setEffdate(_pdate);
        Lr_JSH.setUnit(_stunit);
        // Average price keeps 10 decimals, rounded half up; for example, an amount of 1500 over
        // 100 units gives 15.0000000000. A group with zero summed units makes BigDecimal.divide
        // throw ArithmeticException before the insert.
        Lr_JSH.setAvgprice(_stamt.divide(_stunit, 10, RoundingMode.HALF_UP));
        Lr_JSH.setAmt(_stamt);
        Lr_JSH.setXcloseflag("0");
        Lr_JSH.setPconfirmflag("1");
        Lr_JSH.setPeditflag("0");
        Lr_JSH.setPpostflag("1");
        Lr_JSH.setLconfirmflag("1");
        Lr_JSH.setLpostflag("1");
        Lr_JSH.setPrintflag("0");
        Lr_JSH.setUserbranch(getGlobal().getFsBranch());
        Lr_JSH.setUserid(this.G_Userid);
        
        // The group's late flag decides the remark: "0" marks rows settled in system, any other
        // value marks them settled out of system.
        if (fsutil.eq(Lr_SubJRM.getString("s_lateflag"), "0")) {
            Lr_JSH.setRemark("Settle in system");
        } else {
            Lr_JSH.setRemark("Settle out system");
        }
        
        // Remaining, unpaid and over units all start at zero on a generated header.
        Lr_JSH.setRemainmethod("1");
        Lr_JSH.setRemainpostunit(G_ZERO);
        Lr_JSH.setTrxbranch(Lr_SubJRM.getString("s_trxbranch"));
        Lr_JSH.setUnpaidunit(G_ZERO);
        Lr_JSH.setOverunit(G_ZERO);
        Lr_JSH.setConfirmuser(this.G_Userid);
        Lr_JSH.setReferid(FsUtility.genReferID(getGlobal()));
        Lr_JSH.insert(conn);
        prg_msg1 = new StringBuilder().append(Lr_JSH.getReftype()).append("-").append(bformat.formatDate(Lr_JSH.getRefdate(), "yyyyMMdd")).append("-").append(Lr_JSH.getRefno()).append("  Share[").append(_sharecode)
                .append("]  Unit[").append(Lr_JSH.getUnit()).append("]").toString();
        dumpLog(prg_msg1);

        // Raw HashMap keyed by plain strings; post_genjsh casts refdate back to java.sql.Date and
        // the other values to String, so the types stored here must not change.
        HashMap _hash = new HashMap();
        _hash.put("reftype", Lr_JSH.getReftype());
        _hash.put("refdate", Lr_JSH.getRefdate());
        _hash.put("refno", Lr_JSH.getRefno());

        return _hash;
    }
    // jrm歸戶沖庫存
    private void sbrp651_setvalue_jsm(Connection conn, String _reftype, Date _refdate, String _refno, ResultSet Lr_SubJRM, Date _pdate, int fn_flag , String late_flag) throws Exception {
        // Builds the JSM rows that link the new header (_reftype, _refdate, _refno) to the source
        // references behind one group. Detail rows are summed per source reference in a control
        // break, and each row is stamped as handled. One JSM row per source reference is written
        // under the header with seqno 1, 2 and so on. For SE, SH and FO sources with an unmatched
        // JSM position, the row is matched against that position instead.
        JSMContent Lr_JSM = new JSMContent();
        Lr_JSM.init(getGlobal());
        JSMContent Lr_JSM2 = new JSMContent();
        Lr_JSM2.init(getGlobal());
        JSMContent Lr_JSMtemp = new JSMContent();
        Lr_JSMtemp.init(getGlobal());
        JRMContent Lr_JRM = new JRMContent();
        Lr_JRM.init(getGlobal());
        ResultSet   rs_jsm = null;
        ResultSet   rs_jrm = null;

        String  keep_reftype = null;
        Date    keep_refdate = null;
        String  keep_refno   = null;
        BigDecimal sum_unit = G_ZERO;
        BigDecimal sum_amt  = G_ZERO;
        // Seqno of the next JSM row under the header; it advances only when a reference is
        // flushed.
        int r_count = 0;

        String _custacct = Lr_SubJRM.getString("s_custacct");
        String _custcode = Lr_SubJRM.getString("s_custcode");
        String _account  = Lr_SubJRM.getString("s_account");
        String _sharecode = Lr_SubJRM.getString("s_sharecode");

        rs_jrm = C_SelJRM2(conn,_pdate, _custacct, _custcode, _account, Lr_SubJRM.getString("s_reftype"), _sharecode, Lr_SubJRM.getDate("s_refdate"), late_flag);
        // Example with detail references A, A, B: the first A starts the sums and the second adds
        // to them. B flushes A as seqno 1 before starting its own sums, and B is flushed as seqno
        // 2 after the loop.
        while (rs_jrm.next()) {  //歸戶沖庫存
            Lr_JRM.fetchResult(rs_jrm);
            // keep_refdate is null only before the first row, so the first row never triggers a
            // flush; a change in reftype, refdate or refno closes the previous reference.
            if (keep_refdate != null &&
                (!fsutil.eq(keep_reftype, Lr_JRM.getReftype()) ||
                !fsutil.eq(keep_refdate, Lr_JRM.getRefdate()) ||
                !fsutil.eq(keep_refno, Lr_JRM.getRefno()))
               ) {
                // insert s_jsm
                Lr_JSM.init(getGlobal());
                r_count++;
                Lr_JSM.setReftype(_reftype);
                Lr_JSM.setRefdate(_refdate);
                Lr_JSM.setRefno(_refno);
                Lr_JSM.setSeqno(r_count);
                Lr_JSM.setMatreftype(keep_reftype);
                Lr_JSM.setMatrefdate(keep_refdate);
                Lr_JSM.setMatrefno(keep_refno);
                Lr_JSM.setSreftype(null);
                Lr_JSM.setSrefdate(null);
                Lr_JSM.setSrefno(null);
                Lr_JSM.setSseqno(0);
                Lr_JSM.setNegativeunit(G_ZERO);
                // The matched price is the reference's summed amount over its summed units, 10
                // decimals half up; for example, units 100 + 200 and amounts 1000 + 2500 give 3500
                // / 300 = 11.6666666667.
                Lr_JSM.setMatprice(sum_amt.divide(sum_unit, 10, RoundingMode.HALF_UP));
                Lr_JSM.setMatunit(sum_unit);
                Lr_JSM.setContraflag("0");
                // check jsm有無未匹配沖庫存
                if (butil.isInset(keep_reftype, "SE,SH,FO")) {
                    // For SE, SH and FO sources, the first unmatched JSM position on that source
                    // reference, if there is one, is matched through sbrp651_matchStockJSS, and
                    // the built row itself is not inserted. Without such a position, the built row
                    // is inserted as it is.
                    rs_jsm = C_SelJSM(conn, keep_reftype, keep_refdate, keep_refno);
                    if (rs_jsm != null && rs_jsm.next()) {
                        Lr_JSM2.fetchResult(rs_jsm);// 入貨部位refno jsm.mat
                        Lr_JSMtemp.fetchResult(rs_jsm);// 出貨部位refno jsm.sol
                        sbrp651_matchStockJSS(conn, Lr_JSM2, Lr_JSMtemp, Lr_JSM, sum_unit);
                    } else {
                        Lr_JSM.insert(conn);
                    }

                    rs_jsm.close();
                } else {
                    Lr_JSM.insert(conn);
                }

                // clear sum(unit) sum(amt)
                sum_unit = G_ZERO;
                // The sums restart at zero so the next reference's totals do not include the one
                // just flushed.
                sum_amt = G_ZERO;
            }

            // Each detail row is stamped after any flush of the previous reference: late rows get
            // the posting date, on-time rows only the batch user id.
            if (fsutil.eq(late_flag, "1")) {
                Ex_UpdJRM1(conn,_pdate, Lr_JRM);
            } else {
                Ex_UpdJRM2(conn, Lr_JRM);
            }

            keep_reftype = Lr_JRM.getReftype();
            keep_refdate = Lr_JRM.getRefdate();
            keep_refno = Lr_JRM.getRefno();
            // The current row's units and amount join the totals of its own reference, which is
            // flushed when the reference changes or after the loop.
            sum_unit = sum_unit.add(Lr_JRM.getStunit());
            sum_amt = sum_amt.add(Lr_JRM.getStamt());
        } // rs_jrm

        rs_jrm.close();

        // Flushes the last reference, which no later row can close; skipped when the detail read
        // returned no rows, so such a group writes no JSM row.
        if (keep_refdate != null) {  // insert Last loop data
            // insert s_jsm
            Lr_JSM.init(getGlobal());
            r_count++;
            Lr_JSM.setReftype(_reftype);
            Lr_JSM.setRefdate(_refdate);
            Lr_JSM.setRefno(_refno);
            Lr_JSM.setSeqno(r_count);
            Lr_JSM.setMatreftype(keep_reftype);
            Lr_JSM.setMatrefdate(keep_refdate);
            Lr_JSM.setMatrefno(keep_refno);
            Lr_JSM.setSreftype(null);
            Lr_JSM.setSrefdate(null);
            Lr_JSM.setSrefno(null);
            Lr_JSM.setSseqno(0);
            Lr_JSM.setNegativeunit(G_ZERO);
            Lr_JSM.setMatprice(sum_amt.divide(sum_unit, 10, RoundingMode.HALF_UP));
            Lr_JSM.setMatunit(sum_unit);
            Lr_JSM.setContraflag("0");
            // check jsm有無未匹配沖庫存
            if (butil.isInset(keep_reftype, "SE,SH,FO")) {
                rs_jsm = C_SelJSM(conn, keep_reftype, keep_refdate, keep_refno);
                if (rs_jsm != null && rs_jsm.next()) {
                    Lr_JSM2.fetchResult(rs_jsm);// 入貨部位refno jsm.mat
                    Lr_JSMtemp.fetchResult(rs_jsm);// 出貨部位refno jsm.sol
                    sbrp651_matchStockJSS(conn, Lr_JSM2, Lr_JSMtemp, Lr_JSM, sum_unit);
                } else {
                    Lr_JSM.insert(conn);
                }
                rs_jsm.close();
            } else {
                Lr_JSM.insert(conn);
            }
        }

    }

    /**
     * Returns true if at least one header was generated; a late_flag of "1" selects late rows, and
     * any other value selects on-time rows. Each group is routed by its reftype and the switches:
     * BU and ETF FI groups get TO headers, SE and ETF FO groups get TI headers, and other groups
     * are only logged as skipped. initial must have run on this instance first.
     */
    public boolean post_genjsh(Connection conn, Date _pdate, String late_flag) throws Exception {
        ResultSet rs_jrm = null;
        String keepreftype = null;
        Date keeprefdate = null;
        String keeprefno = null;
        boolean _flag = false;
        HashMap _hash = new HashMap();
        dumpLog("#-Step Generate TI/TO with SDC");

        rs_jrm = C_SelJRM1(conn, _pdate, late_flag);
        while (rs_jrm.next()) {
            dumpLog("#-POST GEN JSH");

            // The conditions are tried in order, so a BU group with AUTOGENTO off falls through to
            // later checks that need FI or FO, and ends in the skip branch.
            if (fsutil.eq(rs_jrm.getString("s_reftype"), "BU") && fsutil.eq(this.G_AUTOGEN_TO, "1")) {
                // scrips補 TO
                _flag = true;
                // The header is inserted first because its generated key becomes the parent
                // reference of every JSM row that sbrp651_setvalue_jsm writes for this group.
                _hash = sbrp651_setvalue_jsh(conn, _pdate, rs_jrm, 1);
                keepreftype = (String) _hash.get("reftype");
                keeprefdate = (Date) _hash.get("refdate");
                keeprefno = (String) _hash.get("refno");
                sbrp651_setvalue_jsm(conn, keepreftype, keeprefdate, keeprefno, rs_jrm, _pdate, 1, late_flag);
            } else if (fsutil.eq(rs_jrm.getString("s_reftype"), "SE") && fsutil.eq(this.G_AUTOGEN_TI, "1")) {
                // scrips補 TI
                _flag = true;
                _hash = sbrp651_setvalue_jsh(conn, _pdate, rs_jrm, 0);
                keepreftype = (String) _hash.get("reftype");
                keeprefdate = (Date) _hash.get("refdate");
                keeprefno = (String) _hash.get("refno");
                sbrp651_setvalue_jsm(conn, keepreftype, keeprefdate, keeprefno, rs_jrm, _pdate, 0, late_flag);
            } else if (fsutil.eq(this.G_EtfFlag, "1") && fsutil.eq(rs_jrm.getString("s_reftype"), "FI") && fsutil.eq(this.G_AUTOGEN_TO, "1")) {
                // ETF補 TO
                _flag = true;
                // ETF FI groups mirror BU: fn_flag 1 gives a TO header with the out-side fields
                // filled.
                _hash = sbrp651_setvalue_jsh(conn, _pdate, rs_jrm, 1);
                keepreftype = (String) _hash.get("reftype");
                keeprefdate = (Date) _hash.get("refdate");
                keeprefno = (String) _hash.get("refno");
                sbrp651_setvalue_jsm(conn, keepreftype, keeprefdate, keeprefno, rs_jrm, _pdate, 1, late_flag);
            } else if (fsutil.eq(this.G_EtfFlag, "1") && fsutil.eq(rs_jrm.getString("s_reftype"), "FO") && fsutil.eq(this.G_AUTOGEN_TI, "1")) {
                // ETF補 TI
                _flag = true;
                // ETF FO groups mirror SE: fn_flag 0 gives a TI header with the in-side fields
                // filled.
                _hash = sbrp651_setvalue_jsh(conn, _pdate, rs_jrm, 0);
                keepreftype = (String) _hash.get("reftype");
                keeprefdate = (Date) _hash.get("refdate");
                keeprefno = (String) _hash.get("refno");
                sbrp651_setvalue_jsm(conn, keepreftype, keeprefdate, keeprefno, rs_jrm, _pdate, 0, late_flag);
            } else {
                // Groups of other reftypes, or whose switch is off, change nothing in the tables
                // and are only logged.
                prg_msg1 = new StringBuilder("Skip refer[").append(rs_jrm.getString("s_reftype")).append("] in JRM").toString();
                dumpLog(prg_msg1);
            }
        }

        rs_jrm.close();
        // _flag stays false when no group qualified, including when C_SelJRM1 returns no rows.
        return _flag;
    }
}
