package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.MCPD2Content;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBRP513S1 extends SBAPostUnit {

    /**
     * These defaults are replaced in initial. chk_command_mcpd relies on initial having run first,
     * so that both helpers carry the global bean and this unit's settings.
     */
    private KN0001 kn0001 = new KN0001();
    private SBRP599S1 sbrp599 = new SBRP599S1();
    public SBRP513S1() {
        // The no-argument form passes a null global bean. initial later builds both helpers from
        // getGlobal(), which then returns whatever was set here.
        this(null);
    }

    public SBRP513S1(GlobalBean global) {
        super("SBRP513S1");
        setGlobalBean(global);
    }

    /**
     * 依tglc配置抓取事件
     * @param conn Connection
     * @param _mastertbl String
     * @param _custbranch String
     * @throws Exception
     * @return ResultSet
     */
    private ResultSet C_SelTGLC1(Connection conn,
                                 String _mastertbl,
                                 String _custbranch) throws Exception {
        // Every TGLC column is selected, so fetchResult in the caller can fill the whole
        // TGLCContent.
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from tglc ");
        knsql.append(" where s_mastertbl = ?s_mastertbl ");
        // 'X' in s_custbranch marks a row that applies to every branch. Without this alternative
        // those rows would never reach the filter.
        knsql.append("   and (s_custbranch = ?s_custbranch or s_custbranch = 'X') ");
        knsql.setParameter("s_mastertbl", _mastertbl);
        knsql.setParameter("s_custbranch", _custbranch);
        return knsql.executeQuery(conn);
    }

    /**sbrp513_chk_filter
     * 检查TGLC过滤条件, X表示全部
     *
     * @param conn Connection
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param _pdate Date
     * @throws Exception
     * @return boolean
     */
    private boolean sbrp513_chk_filter(Connection conn, TGLCContent Lr_TGLC,
                                       MCPD2Content Lr_MCPD,
                                       String _subledger, String _custtype,
                                       String _branch, String _mktid,
                                       String _teamid, String _xchgmkt,
                                       Date _pdate) throws Exception {
        Trace.debug("sbrp513_chk_filter.....");
        boolean result = false;
        String _settleid = "";
        // The settle id is looked up on every call, once per TGLC row tested, before any of the
        // cheaper field tests run. It is used only for the settleid condition.
        _settleid = kn0001.kn_cust_settleid(conn, Lr_MCPD.getCustcode(),
                                            _pdate);
        // Every dimension must match, or the TGLC field must be the literal "X". Branch, customer
        // type, market, team, subledger and exchange market come from the caller. Customer account
        // and customer code come from the MCPD record, and the settle id comes from the lookup
        // above. The && chain stops at the first mismatch.
        if ( (butil.isInset(_branch, Lr_TGLC.getCustbranch()) ||
              "X".equals(Lr_TGLC.getCustbranch()))
            && (butil.isInset(_custtype, Lr_TGLC.getCusttype()) ||
                "X".equals(Lr_TGLC.getCusttype()))
            && (butil.isInset(Lr_MCPD.getCustacct(), Lr_TGLC.getCustacct()) ||
                "X".equals(Lr_TGLC.getCustacct()))
            && (butil.isInset(Lr_MCPD.getCustcode(), Lr_TGLC.getCustcode()) ||
                "X".equals(Lr_TGLC.getCustcode()))
            && (butil.isInset(_mktid, Lr_TGLC.getMktid()) ||
                "X".equals(Lr_TGLC.getMktid()))
            && (butil.isInset(_settleid, Lr_TGLC.getSettleid()) ||
                "X".equals(Lr_TGLC.getSettleid()))
            && (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), _teamid) ||
                "X".equals(Lr_TGLC.getTeamid()))
            && (butil.isInset(_subledger, Lr_TGLC.getSubledger()) ||
                "X".equals(Lr_TGLC.getSubledger()))
            && (butil.isInset(_xchgmkt, Lr_TGLC.getXchgmkt()) ||
                "X".equals(Lr_TGLC.getXchgmkt()))) {
            // bypass
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    /**sbrp513_post_BUPORTAMT
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_BUPORTAMT(Connection conn, Date _pdate,
                                        String _subledger, String _custtype,
                                        String _branch, String _mktid,
                                        String _teamid, String _xchgmkt,
                                        TGLCContent Lr_TGLC,
                                        MCPD2Content Lr_MCPD, BigDecimal _amt) throws
        Exception {
        Trace.debug("sbrp513_post_BUPORTAMT.....");
        // A row that fails the filter writes nothing, neither the MGL update nor the MGLD detail.
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        // The MGL total is updated before the MGLD detail row is inserted, with _pdate in both
        // date positions. The amount is passed through unchanged, even when it is zero.
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        // Buy-side posts reference the record's in side: intype, indate and inno. The purpose
        // passed is inpurpose, and the four empty strings are left blank.
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getIntype(), Lr_MCPD.getIndate(),
                            Lr_MCPD.getInno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**sbrp513_post_BUPORTAVGCOST
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_BUPORTAVGCOST(Connection conn, Date _pdate,
                                            String _subledger, String _custtype,
                                            String _branch, String _mktid,
                                            String _teamid, String _xchgmkt,
                                            TGLCContent Lr_TGLC,
                                            MCPD2Content Lr_MCPD,
                                            BigDecimal _amt) throws Exception {
        Trace.debug("sbrp513_post_BUPORTAVGCOST.....");
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getIntype(), Lr_MCPD.getIndate(),
                            Lr_MCPD.getInno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**sbrp513_post_BUPORTAVGGL
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_BUPORTAVGGL(Connection conn, Date _pdate,
                                          String _subledger, String _custtype,
                                          String _branch, String _mktid,
                                          String _teamid, String _xchgmkt,
                                          TGLCContent Lr_TGLC,
                                          MCPD2Content Lr_MCPD, BigDecimal _amt) throws
        Exception {
        Trace.debug("sbrp513_post_BUPORTAVGGL.....");
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getIntype(), Lr_MCPD.getIndate(),
                            Lr_MCPD.getInno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**sbrp513_post_BUPORTCOST
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_BUPORTCOST(Connection conn, Date _pdate,
                                         String _subledger, String _custtype,
                                         String _branch, String _mktid,
                                         String _teamid, String _xchgmkt,
                                         TGLCContent Lr_TGLC,
                                         MCPD2Content Lr_MCPD, BigDecimal _amt) throws
        Exception {
        Trace.debug("sbrp513_post_BUPORTCOST.....");
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getIntype(), Lr_MCPD.getIndate(),
                            Lr_MCPD.getInno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**sbrp513_post_BUPORTGL
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_BUPORTGL(Connection conn, Date _pdate,
                                       String _subledger, String _custtype,
                                       String _branch, String _mktid,
                                       String _teamid, String _xchgmkt,
                                       TGLCContent Lr_TGLC,
                                       MCPD2Content Lr_MCPD, BigDecimal _amt) throws
        Exception {
        Trace.debug("sbrp513_post_BUPORTGL.....");
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getIntype(), Lr_MCPD.getIndate(),
                            Lr_MCPD.getInno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**sbrp513_post_SEPORTAMT
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_SEPORTAMT(Connection conn, Date _pdate,
                                        String _subledger, String _custtype,
                                        String _branch, String _mktid,
                                        String _teamid, String _xchgmkt,
                                        TGLCContent Lr_TGLC,
                                        MCPD2Content Lr_MCPD, BigDecimal _amt) throws
        Exception {
        Trace.debug("sbrp513_post_SEPORTAMT.....");
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        // Sell-side posts reference the record's out side: outtype, outdate and outno. They still
        // pass inpurpose, as the buy side does.
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getOuttype(), Lr_MCPD.getOutdate(),
                            Lr_MCPD.getOutno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**sbrp513_post_SEPORTAVGCOST
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_SEPORTAVGCOST(Connection conn, Date _pdate,
                                            String _subledger, String _custtype,
                                            String _branch, String _mktid,
                                            String _teamid, String _xchgmkt,
                                            TGLCContent Lr_TGLC,
                                            MCPD2Content Lr_MCPD,
                                            BigDecimal _amt) throws Exception {
        Trace.debug("sbrp513_post_SEPORTAVGCOST.....");
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        // 参照OUTTYPE
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getOuttype(), Lr_MCPD.getOutdate(),
                            Lr_MCPD.getOutno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**sbrp513_post_SEPORTAVGGL
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_SEPORTAVGGL(Connection conn, Date _pdate,
                                          String _subledger, String _custtype,
                                          String _branch, String _mktid,
                                          String _teamid, String _xchgmkt,
                                          TGLCContent Lr_TGLC,
                                          MCPD2Content Lr_MCPD, BigDecimal _amt) throws
        Exception {
        Trace.debug("sbrp513_post_SEPORTAVGGL.....");
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        // 参照OUTTYPE
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getOuttype(), Lr_MCPD.getOutdate(),
                            Lr_MCPD.getOutno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**sbrp513_post_SEPORTCOST
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_SEPORTCOST(Connection conn, Date _pdate,
                                         String _subledger, String _custtype,
                                         String _branch, String _mktid,
                                         String _teamid, String _xchgmkt,
                                         TGLCContent Lr_TGLC,
                                         MCPD2Content Lr_MCPD, BigDecimal _amt) throws
        Exception {
        Trace.debug("sbrp513_post_SEPORTCOST.....");
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        // 参考OUTTYPE
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getOuttype(), Lr_MCPD.getOutdate(),
                            Lr_MCPD.getOutno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**sbrp513_post_SEPORTGL
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param Lr_TGLC TGLCContent
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    private void sbrp513_post_SEPORTGL(Connection conn, Date _pdate,
                                       String _subledger, String _custtype,
                                       String _branch, String _mktid,
                                       String _teamid, String _xchgmkt,
                                       TGLCContent Lr_TGLC,
                                       MCPD2Content Lr_MCPD, BigDecimal _amt) throws
        Exception {
        Trace.debug("sbrp513_post_SEPORTGL.....");
        if (sbrp513_chk_filter(conn, Lr_TGLC, Lr_MCPD,
                               _subledger, _custtype, _branch, _mktid, _teamid,
                               _xchgmkt, _pdate)) {
            // bypass
        }
        else { // not filter , exit
            return;
        }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
        // 参考OUTTYPE
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
                            Lr_MCPD.getOuttype(), Lr_MCPD.getOutdate(),
                            Lr_MCPD.getOutno(),
                            _branch, _custtype, Lr_MCPD.getCustacct(),
                            Lr_MCPD.getCustcode(),
                            _mktid, _teamid, _subledger, "", "", "", "",
                            Lr_MCPD.getSharecode(),
                            Lr_MCPD.getInpurpose(),_xchgmkt);
    }

    /**chk_command_mcpd
     *
     * @param conn Connection
     * @param _pdate Date
     * @param _subledger String
     * @param _custtype String
     * @param _branch String
     * @param _mktid String
     * @param _teamid String
     * @param _xchgmkt String
     * @param _mastertbl String
     * @param Lr_MCPD MCPD2Content
     * @param _amt BigDecimal
     * @throws Exception
     */
    public void chk_command_mcpd(Connection conn, Date _pdate,
                                 String _subledger, String _custtype,
                                 String _branch, String _mktid, String _teamid,
                                 String _xchgmkt, String _mastertbl,
                                 MCPD2Content Lr_MCPD, BigDecimal _amt) throws
        Exception {
        Trace.debug("chk_command_mcpd.....");

        // Every amount starts at zero. Any branch below that does not assign one leaves it at zero
        // for its posting.
        BigDecimal buportamt = BigDecimal.ZERO;
        BigDecimal buportcost = BigDecimal.ZERO;
        BigDecimal seportamt = BigDecimal.ZERO;
        BigDecimal seportcost = BigDecimal.ZERO;
        BigDecimal buportgl = BigDecimal.ZERO;
        BigDecimal seportgl = BigDecimal.ZERO;
        BigDecimal buportavgcost = BigDecimal.ZERO;
        BigDecimal seportavgcost = BigDecimal.ZERO;
        BigDecimal buportavggl = BigDecimal.ZERO;
        BigDecimal seportavggl = BigDecimal.ZERO;
        // Only customer type "5" derives amounts. For any other type all ten amounts stay zero,
        // yet the TGLC loop below still runs and posts those zeros for every row that passes the
        // filter.
        if ("5".equals(_custtype)) {
            // The buy side is handled only when the buy date equals the posting date.
            if (fsutil.eq(Lr_MCPD.getIndate(), _pdate)) { //买入日=b_pdate
                // 收费 or 转入
                if (Lr_MCPD.getIndate() != null &&
                    Lr_MCPD.getOutdate() != null &&
                    fsutil.le(Lr_MCPD.getIndate(), Lr_MCPD.getOutdate())) { // 有买入日有结算日
                    // A buy date after the settle date does not enter this branch; the third
                    // branch handles it.
                    if (fsutil.le(Lr_MCPD.getIndate(), Lr_MCPD.getOutdate())) { // 买入日小于等于结算日
                        // 存入面额
                        buportamt = Lr_MCPD.getMatinamtmake();
                    }
                }
                else if (Lr_MCPD.getOutdate() == null) { // 有买入日无结算日
                    // With no settle date, the whole inamtmake is the deposited face amount.
                    buportamt = Lr_MCPD.getInamtmake();
                }
                else if (Lr_MCPD.getIndate() != null &&
                         Lr_MCPD.getOutdate() != null) {
                    // 有买入日与平盘日，买入日大于平盘日 做平收费
                    if (fsutil.gt(Lr_MCPD.getIndate(), Lr_MCPD.getOutdate())) {
                        // This branch is reached when both dates are present and the buy date is
                        // after the settle date.
                        buportcost = Lr_MCPD.getMatoutamtmake(); // 收费成本
                        // Profit or loss as matoutamtmake minus matinamtmake. For example, 105
                        // minus 100 gives 5.
                        buportgl = fsutil.minus(Lr_MCPD.getMatoutamtmake(),
                                                Lr_MCPD.getMatinamtmake()); // 损益
                        buportavgcost = Lr_MCPD.getMatoutamtmake();

                        // Same gain measured against matcost. For example, 105 minus 98 gives 7.
                        buportavggl = fsutil.minus(Lr_MCPD.getMatoutamtmake(),
                                                   Lr_MCPD.getMatcost());
                    }
                }
            }
            // This is a separate if, not an else. When both dates equal _pdate, both sides are
            // set. For example, with indate = outdate = _pdate, the buy side takes buportamt =
            // matinamtmake, and the sell side takes the ge branch: matoutamtmake 105, matinamtmake
            // 100 and matcost 98 give seportcost 100, seportgl 5, seportavgcost 98 and seportavggl
            // 7.
            if (fsutil.eq(Lr_MCPD.getOutdate(), _pdate)) { //b_pdate=平盘日
                //平盘 or 转出
                if (Lr_MCPD.getIndate() != null &&
                    Lr_MCPD.getOutdate() != null &&
                    fsutil.lt(Lr_MCPD.getOutdate(), Lr_MCPD.getIndate())) { // 平盘日小于买入日
                    // 付出面额
                    seportamt = Lr_MCPD.getMatoutamtmake();
                }
                else if (Lr_MCPD.getIndate() == null) { // 有平盘日无买入日 只是付出
                    // With no buy date, the whole outamtmake is the paid face amount.
                    seportamt = Lr_MCPD.getOutamtmake();
                }
                else if (Lr_MCPD.getIndate() != null &&
                         Lr_MCPD.getOutdate() != null) {
                    // 有买入日与平盘日，平盘日大于等于买入日 做平收费
                    if (fsutil.ge(Lr_MCPD.getOutdate(), Lr_MCPD.getIndate())) {
                        // The paid cost is the matched in amount.
                        seportcost = Lr_MCPD.getMatinamtmake(); // 付费成本
                        // Profit or loss against the booked in amount. For example, matoutamtmake
                        // 105 minus matinamtmake 100 gives 5.
                        seportgl = fsutil.minus(Lr_MCPD.getMatoutamtmake(),
                                                Lr_MCPD.getMatinamtmake()); // 损益
                        // The average cost is matcost itself, not a difference.
                        seportavgcost = Lr_MCPD.getMatcost();
                        // Profit or loss against matcost instead of the in amount. For example,
                        // 105 minus 98 gives 7.
                        seportavggl = fsutil.minus(Lr_MCPD.getMatoutamtmake(),
                                                   Lr_MCPD.getMatcost());
                    }
                }
            }
        }
        // Only the caller's branch is passed as s_custbranch. Rows stored with custbranch 'X' also
        // come back, and sbrp513_chk_filter tests the branch again against the full filter.
        ResultSet rs = C_SelTGLC1(conn, _mastertbl, _branch); //s_custbranch
        try {
        if (rs != null) {
            // Each TGLC row is dispatched on its command. Rows with any other command are skipped.
            // Two rows with the same command each post the same amount, once per row that passes
            // the filter.
            while (rs.next()) {
                TGLCContent Lr_TGLC = new TGLCContent();
                Lr_TGLC.fetchResult(rs);
                // Commands are compared exactly and case-sensitively against the TGLC command
                // column.
                if ("BUPORTAMT".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_BUPORTAMT(conn, _pdate, _subledger, _custtype,
                                           _branch, _mktid, _teamid, _xchgmkt,
                                           Lr_TGLC, Lr_MCPD, buportamt);
                }
                else if ("BUPORTCOST".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_BUPORTCOST(conn, _pdate, _subledger, _custtype,
                                            _branch, _mktid, _teamid, _xchgmkt,
                                            Lr_TGLC, Lr_MCPD, buportcost);
                }
                else if ("BUPORTGL".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_BUPORTGL(conn, _pdate, _subledger, _custtype,
                                          _branch, _mktid, _teamid, _xchgmkt,
                                          Lr_TGLC, Lr_MCPD, buportgl);
                }
                else if ("BUPORTAVGCOST".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_BUPORTAVGCOST(conn, _pdate, _subledger, _custtype,
                                               _branch, _mktid, _teamid, _xchgmkt,
                                               Lr_TGLC, Lr_MCPD, buportavgcost);
                }
                else if ("BUPORTAVGGL".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_BUPORTAVGGL(conn, _pdate, _subledger, _custtype,
                                             _branch, _mktid, _teamid, _xchgmkt,
                                             Lr_TGLC, Lr_MCPD, buportavggl);
                }
                else if ("SEPORTAMT".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_SEPORTAMT(conn, _pdate, _subledger, _custtype,
                                           _branch, _mktid, _teamid, _xchgmkt,
                                           Lr_TGLC, Lr_MCPD, seportamt);
                }
                else if ("SEPORTCOST".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_SEPORTCOST(conn, _pdate, _subledger, _custtype,
                                            _branch, _mktid, _teamid, _xchgmkt,
                                            Lr_TGLC, Lr_MCPD, seportcost);
                }
                else if ("SEPORTGL".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_SEPORTGL(conn, _pdate, _subledger, _custtype,
                                          _branch, _mktid, _teamid, _xchgmkt,
                                          Lr_TGLC, Lr_MCPD, seportgl);
                }
                else if ("SEPORTAVGCOST".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_SEPORTAVGCOST(conn, _pdate, _subledger, _custtype,
                                               _branch, _mktid, _teamid, _xchgmkt,
                                               Lr_TGLC, Lr_MCPD, seportavgcost);
                }
                else if ("SEPORTAVGGL".equals(Lr_TGLC.getCommand())) {
                    sbrp513_post_SEPORTAVGGL(conn, _pdate, _subledger, _custtype,
                                             _branch, _mktid, _teamid, _xchgmkt,
                                             Lr_TGLC, Lr_MCPD, seportavggl);
                }
            }
        }
        } finally {
            rs.close();
        }
    }
    @Override
    public String fetchVersion() {
        // The version string chains the parent's text, then this class, then its revision tag,
        // ending with a newline.
        return new StringBuilder(String.valueOf(super.fetchVersion()))
            .append(SBRP513S1.class)
            .append("=$Revision: FS-20131218-103040 $\n")
            .toString();
    }

    public String getGLDayBefore() {
        return getProperty("gldaybefore");
    }

    /**
     * initial
     *
     * @param  conn Connection
     * @param  _ps PostSystemValue
     * @throws Exception
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        // PS must be set before the helpers are initialised, because it is handed to both.
        PS = _ps;
        kn0001 = new KN0001(getGlobal());
        // obtain(this) is called before initial, so the helper gets this unit's context before its
        // own setup uses the connection.
        kn0001.obtain(this);
        kn0001.initial(conn, PS);
        sbrp599 = new SBRP599S1(getGlobal());
        sbrp599.obtain(this);
        // Program name, user, user branch, GL day-before and post date are copied before
        // sbrp599.initial, so its setup sees them. The GL day-before must therefore be set on this
        // unit before initial is called.
        sbrp599.setProgname(this.getProgname());
        sbrp599.setUserid(this.getUserid());
        sbrp599.setUserbranch(this.getUserbranch());
        // The value is read from this unit's "gldaybefore" property, which setGLDayBefore stores.
        sbrp599.setGLDayBefore(this.getGLDayBefore());
        sbrp599.setPostdate(this.getPostdate());
        sbrp599.initial(conn, PS);

    }
    /**
     * It is stored as a property under "gldaybefore", the same key getGLDayBefore reads.
     */
    public void setGLDayBefore(String GLDayBefore) {
        setProperty("gldaybefore", GLDayBefore);
    }

}
