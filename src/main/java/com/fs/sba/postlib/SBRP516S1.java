/*
 * Posts ledger amounts for one JCDM record against the posting rules stored in table tglc.
 * chk_command_jcdm loads the rule rows for a master table and the record's transaction branch. It
 * sends each row, by its command string, to at most one post_ method. That method checks the
 * posting date and sbrp516_chk_filter, then passes one amount to SBRP599S1 as an update_MGL call
 * followed by an insert_MGLD call. The amount is sellamt, costamt, amt, taxamt, intamt, or a sum
 * or difference of amt and intamt, depending on the command. initial rebuilds the KN0001 and
 * SBRP599S1 helpers from the global bean and the PostSystemValue, so it should run before records
 * are processed.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * SBRP516S - Daily Posting process from JCDM
 */
public class SBRP516S1 extends SBAPostUnit {

    /**
     * Lower bound for taxamt in the DNTAXAMT and CNTAXAMT dispatch tests: only records whose
     * taxamt passes fsutil.gt against it reach post_DNTAXAMT or post_CNTAXAMT.
     */
    private BigDecimal G_ZERO = BigDecimal.ZERO;
    /**
     * Progress message. It is set to "B." and written with dumpLog only in the CN branch of
     * post_CD_SEGAIN.
     */
    private String prg_msg1 = null;
    /**
     * Customer lookup helper that sbrp516_chk_filter uses for the settlement id. initial replaces
     * this instance with one built from the global bean and set up with PS.
     */
    private KN0001 kn0001 = new KN0001();
    /**
     * Ledger writer shared by every post_ method through update_MGL and insert_MGLD, and by
     * sbrp516_chk_filter for the team-id check. initial replaces this instance, just as it does
     * kn0001.
     */
    private SBRP599S1 sbrp599 = new SBRP599S1();

    /**
     * Builds the unit with a null global bean. initial later passes getGlobal() to the helpers, so
     * they receive whatever bean is set when initial runs.
     */
    public SBRP516S1() {
        this(null);
    }

    /**
     * Registers the unit with the base class under the program name SBRP516S1 and stores the given
     * bean, which initial later hands to KN0001 and SBRP599S1.
     */
    public SBRP516S1(GlobalBean global) {
        super("SBRP516S1");
        setGlobalBean(global);
    }

    /**
     * Returns the tglc rule rows for the master table whose s_custbranch equals the branch exactly
     * or is the literal 'X'. The SQL uses plain equality, so the isInset set test on custbranch in
     * sbrp516_chk_filter only ever sees rows that already passed this equality or are 'X'. The
     * caller owns the returned ResultSet and closes it.
     */
    private ResultSet C_SelTGLC1(Connection conn, String masterbl, String custbranch) throws Exception {
        KnSQL sql = new KnSQL(this);
        sql.append("select * from tglc");
        // The 'X' alternative brings in rules that apply to every branch alongside branch-specific
        // ones. A branch rule and an 'X' rule with the same command can therefore both post for
        // one record.
        sql.append(" where s_mastertbl = ?masterbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
        sql.setParameter("masterbl", masterbl);
        sql.setParameter("custbranch", custbranch);
        return (sql.executeQuery(conn));
    }

    /**
     * Posts sellamt for a CD_SEAMT_GAIN rule once cdrefdate equals the posting date and the filter
     * passes. A DN record posts only when amt is below intamt, a CN record always posts, and any
     * other cdreftype posts nothing. Example: DN with amt 80, intamt 100 and sellamt 500 posts
     * 500; with amt 120 it posts nothing.
     */
    private void post_CD_SEAMT_GAIN(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        // Logged on entry, before the date and filter tests, so the trace shows the call even when
        // nothing is posted.
        Trace.debug("post_CD_SEAMT_GAIN.....");
        BigDecimal _interest = BigDecimal.ZERO;
        //CD_SEAMT  DN  post  GAIN ( Interest > Amt)
        //CD_SEAMT  CN  post  GAIN

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            // intamt is read only after the date and filter checks succeed. Here it serves only as
            // the comparison bound; the posted figure is sellamt.
            _interest = Lr_JCDM.getIntamt();

            if ("DN".equals(Lr_JCDM.getCdreftype())) {
                if (fsutil.lt(Lr_JCDM.getAmt(), _interest)) {
                    // Each posting is a pair: update_MGL, then insert_MGLD with the same amount,
                    // the same fixed "0" argument and cdrefdate. insert_MGLD also receives the
                    // record's reference type, date, number, branch, customer, market, team,
                    // trans-type and exchange-market fields. Changing the amount in one call but
                    // not the other makes the pair disagree.
                    sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate());
                    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate(),
                            Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                            Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                            Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                            Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
                }
            }

            // A separate if rather than else-if; the CN case needs no amt/intamt comparison, so it
            // posts sellamt as soon as the outer checks pass.
            if ("CN".equals(Lr_JCDM.getCdreftype())) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate(),
                        Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                        Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                        Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                        Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
            }
        }
    }

    /**
     * Loss side of post_CD_SEAMT_GAIN: only a DN record with amt above intamt posts sellamt, and
     * CN or any other type posts nothing. Example: DN with amt 120 and intamt 100 posts sellamt;
     * with amt 80 it posts nothing.
     */
    private void post_CD_SEAMT_LOSS(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CD_SEAMT_LOSS.....");
        BigDecimal _interest = BigDecimal.ZERO;
        // Condition  - CD_SEAMT  DN  post  LOSS  Amt > Interest

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            _interest = Lr_JCDM.getIntamt();

            // The DN test is repeated here because the CD_SEAMT_LOSS dispatch branch does not
            // check cdreftype.
            if ("DN".equals(Lr_JCDM.getCdreftype())) {
                if (fsutil.gt(Lr_JCDM.getAmt(), _interest)) {
                    sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate());
                    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate(),
                            Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                            Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                            Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                            Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
                }
            }
        }
    }

    /**
     * Same tests as post_CD_SEAMT_GAIN, but it posts costamt instead of sellamt. A DN record posts
     * when amt is below intamt, and a CN record posts once the date and filter pass.
     */
    private void post_CD_SECOST_GAIN(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CD_SECOST_GAIN.....");
        BigDecimal _interest = BigDecimal.ZERO;
        // CD_SECOST DN  post  GAIN ( interest > Amt)
        // CD_SECOST CN  post  GAIN

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            _interest = Lr_JCDM.getIntamt();

            if ("DN".equals(Lr_JCDM.getCdreftype())) {
                if (fsutil.lt(Lr_JCDM.getAmt(), _interest)) {
                    // costamt goes to both calls of the pair; only the comparison uses amt and
                    // intamt.
                    sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate());
                    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate(),
                            Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                            Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                            Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                            Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
                }
            }

            if ("CN".equals(Lr_JCDM.getCdreftype())) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate(),
                        Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                        Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                        Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                        Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
            }
        }
    }

    /**
     * Loss counterpart that posts costamt: only a DN record with amt above intamt posts. Example:
     * amt 200, intamt 150 posts costamt; amt 100 posts nothing.
     */
    private void post_CD_SECOST_LOSS(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CD_SECOST_LOSS.....");
        BigDecimal _interest = BigDecimal.ZERO;
        // Condition  - CD_SECOST  DN  post  LOSS  Amt > interest

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            _interest = Lr_JCDM.getIntamt();

            if ("DN".equals(Lr_JCDM.getCdreftype())) {
                if (fsutil.gt(Lr_JCDM.getAmt(), _interest)) {
                    sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate());
                    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate(),
                            Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                            Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                            Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                            Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
                }
            }
        }
    }

    /**
     * Posts a computed gain rather than a stored amount. A DN record with amt below intamt posts
     * intamt minus amt, and a CN record with amt below intamt posts intamt plus amt. Example:
     * intamt 150 and amt 100 post 50 for DN and 250 for CN. When amt is not below intamt, nothing
     * is posted.
     */
    private void post_CD_SEGAIN(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CD_SEGAIN.....");
        BigDecimal _interest = BigDecimal.ZERO;
        //CD_SEGAIN  DN  post  interest - amt  (Amt < Interest)
        //CD_SEGAIN  CN  post  interest + amt  (Amt < Interest)

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            _interest = Lr_JCDM.getIntamt();

            if ("DN".equals(Lr_JCDM.getCdreftype())) {
                if (fsutil.lt(Lr_JCDM.getAmt(), _interest)) {
                    // fsutil.minus is called separately for each call of the pair, with the same
                    // operands in the same order (intamt, amt). Both calls must keep that order or
                    // the detail row will not match the ledger update.
                    sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.minus(_interest, Lr_JCDM.getAmt()), "0",
                            Lr_JCDM.getCdrefdate());
                    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.minus(_interest, Lr_JCDM.getAmt()),
                            "0", Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(),
                            Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                            Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                            Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
                }
            }

            if ("CN".equals(Lr_JCDM.getCdreftype())) {
                // The same amt-below-intamt guard applies to CN here, unlike post_CD_SEAMT_GAIN,
                // where CN posts unconditionally.
                if (fsutil.lt(Lr_JCDM.getAmt(), _interest)) {
                    // Marks in the log that the CN branch of CD_SEGAIN ran, before any ledger
                    // write.
                    prg_msg1 = "B.";
                    dumpLog(prg_msg1);
                    // Sum of intamt and amt, e.g. 150 + 100 = 250, passed unchanged to both
                    // update_MGL and insert_MGLD.
                    sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.add(_interest, Lr_JCDM.getAmt()), "0",
                            Lr_JCDM.getCdrefdate());
                    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.add(_interest, Lr_JCDM.getAmt()),
                            "0", Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(),
                            Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                            Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                            Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
                }
            }
        }
    }

    /**
     * Posts intamt as stored once the date and filter pass, for any cdreftype. Neither this method
     * nor its dispatch branch tests DN or CN.
     */
    private void post_CD_SEINT(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CD_SEINT.....");
        BigDecimal _interest = BigDecimal.ZERO;
        // posts the interest amount

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            _interest = Lr_JCDM.getIntamt();

            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _interest, "0", Lr_JCDM.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _interest, "0", Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                    Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                    Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                    Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
        }
    }

    /**
     * Only a DN record whose amt exceeds intamt posts, and it posts the excess amt minus intamt.
     * Example: amt 150 and intamt 100 post 50; amt 90 posts nothing.
     */
    private void post_CD_SELOSS(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CD_SELOSS.....");
        BigDecimal _interest = BigDecimal.ZERO;
        //CD_SELOSS  DN   post loss  (Amt > Interest)

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            _interest = Lr_JCDM.getIntamt();

            if ("DN".equals(Lr_JCDM.getCdreftype())) {
                if (fsutil.gt(Lr_JCDM.getAmt(), _interest)) {
                    // The operand order is the reverse of post_CD_SEGAIN (amt first), so under the
                    // guard amt > intamt the result is positive.
                    sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.minus(Lr_JCDM.getAmt(), _interest), "0",
                            Lr_JCDM.getCdrefdate());
                    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.minus(Lr_JCDM.getAmt(), _interest),
                            "0", Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(),
                            Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                            Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                            Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
                }
            }
        }
    }

    /**
     * Posts amt unchanged. The CN requirement and the trans-type test are made by the dispatcher,
     * so this method checks only the date and the filter.
     */
    private void post_CD_SENETGAIN(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CD_SENETGAIN.....");

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                    Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                    Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                    Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
        }
    }

    /**
     * Posts amt unchanged. The DN requirement and the trans-type or custtype test are made by the
     * dispatcher; here only the date and the filter are checked.
     */
    private void post_CD_SENETLOSS(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CD_SENETLOSS.....");

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                    Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                    Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                    Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
        }
    }

    /**
     * Posts sellamt after the date and filter checks. Neither this method nor its dispatch branch
     * tests cdreftype, whereas the DN_SEAMT dispatch branch requires DN.
     */
    private void post_CN_SEAMT(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CN_SEAMT.....");

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                    Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                    Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                    Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
        }
    }

    /**
     * Posts costamt; the dispatch branch has already required cdreftype CN and the trans-type or
     * custtype test.
     */
    private void post_CN_SECOST(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CN_SECOST.....");

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                    Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                    Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                    Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
        }
    }

    /**
     * Posts amt plus intamt with no comparison between the two. Example: amt 100 and intamt 30
     * post 130. The dispatcher has already required CN.
     */
    private void post_CN_SEGAINLOSS(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CN_SEGAINLOSS.....");
        BigDecimal _interest = BigDecimal.ZERO;

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            _interest = Lr_JCDM.getIntamt();

            // The sum is computed for each call of the pair with the same operands, so the update
            // and the detail row carry the same figure.
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.add(Lr_JCDM.getAmt(), _interest), "0",
                    Lr_JCDM.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.add(Lr_JCDM.getAmt(), _interest), "0",
                    Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                    Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                    Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
        }
    }

    /**
     * Handles both CNAMT and CNAMT3 rules. CNAMT posts when cdrefdate equals the posting date, and
     * CNAMT3 posts when duedate does. One record can therefore be posted by a CNAMT rule on its
     * reference date and by a CNAMT3 rule on its due date. In both cases cdrefdate is the date
     * sent to update_MGL and insert_MGLD.
     */
    private void post_CNAMT(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CNAMT.....");

        if (("CNAMT".equals(Lr_TGLC.getCommand()) && fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate))
                || ("CNAMT3".equals(Lr_TGLC.getCommand()) && fsutil.eq(Lr_JCDM.getDuedate(), _pdate))) {
            // The filter runs only after the command/date test succeeds, so the settlement-id
            // lookup inside it is skipped on days the record is not due.
            if (sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0",
                        Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(),
                        Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                        Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                        Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
            }
        }
    }

    /**
     * Tax version of post_CNAMT: CNTAXAMT keys on cdrefdate and CNTAXAMT3 on duedate, and both
     * post taxamt. The dispatcher has already required CN, a taxamt above zero, transtype1 "1" and
     * transtype2 passing the "6" bound.
     */
    private void post_CNTAXAMT(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_CNTAXAMT.....");

        if (("CNTAXAMT".equals(Lr_TGLC.getCommand()) && fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate))
                || ("CNTAXAMT3".equals(Lr_TGLC.getCommand())
                && fsutil.eq(Lr_JCDM.getDuedate(), _pdate))) {
            if (sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getTaxamt(), "0", Lr_JCDM.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getTaxamt(), "0",
                        Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(),
                        Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                        Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                        Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
            }
        }
    }

    /**
     * Posts sellamt after the date and filter checks; the dispatch branch has already required DN
     * and the trans-type or custtype test.
     */
    private void post_DN_SEAMT(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_DN_SEAMT.....");

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getSellamt(), "0", Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                    Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                    Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                    Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
        }
    }

    /**
     * Posts costamt after the date and filter checks; the dispatch branch has already required DN.
     */
    private void post_DN_SECOST(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_DN_SECOST.....");

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getCostamt(), "0", Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                    Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                    Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                    Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
        }
    }

    /**
     * Posts intamt minus amt with no comparison between them, so the figure can be negative.
     * Example: intamt 100 and amt 150 give -50, while intamt 150 and amt 100 give 50.
     * post_CD_SEGAIN, by contrast, posts only when amt is below intamt.
     */
    private void post_DN_SEGAINLOSS(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_DN_SEGAINLOSS.....");
        BigDecimal _interest = BigDecimal.ZERO;

        if (fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate)
                && sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
            _interest = Lr_JCDM.getIntamt();

            sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.minus(_interest, Lr_JCDM.getAmt()), "0",
                    Lr_JCDM.getCdrefdate());
            sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.minus(_interest, Lr_JCDM.getAmt()), "0",
                    Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(),
                    Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                    Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                    Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
        }
    }

    /**
     * Handles DNAMT and DNAMT3 rules and posts amt. DNAMT posts when cdrefdate equals the posting
     * date and DNAMT3 when duedate does, but cdrefdate is always what is sent to the ledger calls.
     */
    private void post_DNAMT(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_DNAMT.....");

        if ((("DNAMT".equals(Lr_TGLC.getCommand())
                && fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate))
                || ("DNAMT3".equals(Lr_TGLC.getCommand())
                && fsutil.eq(Lr_JCDM.getDuedate(), _pdate)))) {
            if (sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0",
                        Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(),
                        Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                        Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                        Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
            }
        }
    }

    /**
     * Handles DNTAXAMT and DNTAXAMT3 rules and posts taxamt. DNTAXAMT keys on cdrefdate and
     * DNTAXAMT3 on duedate, and the posted date argument is cdrefdate in both cases.
     */
    private void post_DNTAXAMT(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("post_DNTAXAMT.....");

        if (("DNTAXAMT".equals(Lr_TGLC.getCommand()) && fsutil.eq(Lr_JCDM.getCdrefdate(), _pdate))
                || ("DNTAXAMT3".equals(Lr_TGLC.getCommand())
                && fsutil.eq(Lr_JCDM.getDuedate(), _pdate))) {
            if (sbrp516_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype)) {
                sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getTaxamt(), "0", Lr_JCDM.getCdrefdate());
                sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getTaxamt(), "0",
                        Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(),
                        Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype, Lr_JCDM.getCustacct(),
                        Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "",
                        Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
            }
        }
    }

    /**
     * Returns true only when the rule row accepts the record on eleven criteria: branch, customer
     * type, account, customer code, market id, settlement id, team id, subledger, transtype1,
     * transtype2 and exchange market. A criterion passes if the rule column is exactly "X" or, per
     * butil.isInset, holds the record's value; the team id uses sbrp599.chk_teamid instead.
     * Example: a rule with custtype "X" accepts any customer type, but a rule whose mktid set
     * lacks the record's trxmktid rejects it whatever the other columns hold.
     */
    private boolean sbrp516_chk_filter(Connection conn,
            TGLCContent Lr_TGLC, JCDMContent Lr_JCDM, String _subledger, String _custtype) throws Exception {

        Trace.debug("sbrp516_chk_filter.....");
        String _settleid = "";
        boolean result = false;

        // The settlement id is fetched on every call, from custcode as of cdrefdate and before any
        // column is tested, so each filter call performs a KN0001 lookup even when the row is then
        // rejected on another column.
        _settleid = kn0001.kn_cust_settleid(conn, Lr_JCDM.getCustcode(), Lr_JCDM.getCdrefdate());
        // The customer type compared here is the _custtype argument, not the record's own custtype
        // field that the dispatcher tests against "5". chk_teamid takes the rule's team id first
        // and the record's second, which is the reverse of the isInset argument order.
        if ((!butil.isInset(Lr_JCDM.getTrxbranch(), Lr_TGLC.getCustbranch())
                && !"X".equals(Lr_TGLC.getCustbranch())) ||
                (!butil.isInset(_custtype, Lr_TGLC.getCusttype())
                && !"X".equals(Lr_TGLC.getCusttype())) ||
                (!butil.isInset(Lr_JCDM.getCustacct(), Lr_TGLC.getCustacct())
                && !"X".equals(Lr_TGLC.getCustacct())) ||
                (!butil.isInset(Lr_JCDM.getCustcode(), Lr_TGLC.getCustcode())
                && !"X".equals(Lr_TGLC.getCustcode())) ||
                (!butil.isInset(Lr_JCDM.getTrxmktid(), Lr_TGLC.getMktid())
                && !"X".equals(Lr_TGLC.getMktid())) ||
                (!butil.isInset(_settleid, Lr_TGLC.getSettleid())
                && !"X".equals(Lr_TGLC.getSettleid())) ||
                (!sbrp599.chk_teamid(Lr_TGLC.getTeamid(), Lr_JCDM.getTrxteamid())
                && !"X".equals(Lr_TGLC.getTeamid())) ||
                (!butil.isInset(_subledger, Lr_TGLC.getSubledger())
                && !"X".equals(Lr_TGLC.getSubledger())) ||
                (!butil.isInset(Lr_JCDM.getTranstype1(), Lr_TGLC.getTranstype1())
                && !"X".equals(Lr_TGLC.getTranstype1())) ||
                (!butil.isInset(Lr_JCDM.getTranstype2(), Lr_TGLC.getTranstype2())
                && !"X".equals(Lr_TGLC.getTranstype2())) ||
                (!butil.isInset(Lr_JCDM.getXchgmkt(), Lr_TGLC.getXchgmkt())
                && !"X".equals(Lr_TGLC.getXchgmkt()))
                ) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Entry point for one record. It fetches the tglc rules for _mastertbl and the record's
     * trxbranch and tests each row in turn. A row matches at most one command branch below and
     * calls at most one post_ method, yet several rows can post for the same record. Rows whose
     * command matches none of the listed names are skipped, and an empty result posts nothing.
     */
    public void chk_command_jcdm(Connection conn,
            java.sql.Date _pdate, String _subledger, String _custtype,
            String _mastertbl, JCDMContent Lr_JCDM) throws Exception {

        Trace.debug("chk_command_jcdm.....");
        
        TGLCContent Lr_TGLC = new TGLCContent();
        ResultSet rs_TGLC = null;
        // The query runs before the try block, so an exception from it propagates before there is
        // a result set to close.
        rs_TGLC = C_SelTGLC1(conn, _mastertbl, Lr_JCDM.getTrxbranch());
        try {

        if (rs_TGLC != null) {
            while (rs_TGLC.next()) {
                Lr_TGLC = new TGLCContent();
                Lr_TGLC.fetchResult(rs_TGLC);

                // Tax rules reach post_DNTAXAMT only for DN records with taxamt above zero,
                // transtype1 "1" and a transtype2 accepted by fsutil.le against "6". Which date
                // applies, DNTAXAMT or DNTAXAMT3, is decided inside post_DNTAXAMT.
                if ("DNTAXAMT".equals(Lr_TGLC.getCommand()) || "DNTAXAMT3".equals(Lr_TGLC.getCommand())) { // DNTAXAMT
                    if (("DN".equals(Lr_JCDM.getCdreftype()))
                            && (fsutil.gt(Lr_JCDM.getTaxamt(), G_ZERO))
                            && ("1".equals(Lr_JCDM.getTranstype1()))
                            && (fsutil.le(Lr_JCDM.getTranstype2(), "6"))) {
                        post_DNTAXAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                    }
                } else {
                    // CN counterpart of the tax branch, with the same taxamt, transtype1 and
                    // transtype2 requirements.
                    if ("CNTAXAMT".equals(Lr_TGLC.getCommand()) || "CNTAXAMT3".equals(Lr_TGLC.getCommand())) {        // CNTAXAMT
                        if (("CN".equals(Lr_JCDM.getCdreftype()))
                                && (fsutil.gt(Lr_JCDM.getTaxamt(), G_ZERO))
                                && ("1".equals(Lr_JCDM.getTranstype1()))
                                && (fsutil.le(Lr_JCDM.getTranstype2(), "6"))) {
                            post_CNTAXAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                        }
                    } else {
                        // Amount rules check only cdreftype here. The date test that depends on
                        // the "3" suffix is made in post_DNAMT.
                        if ("DNAMT".equals(Lr_TGLC.getCommand()) || "DNAMT3".equals(Lr_TGLC.getCommand())) {        // DNAMT
                            if ("DN".equals(Lr_JCDM.getCdreftype())) {
                                post_DNAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                            }
                        } else {
                            // Only CN records reach post_CNAMT, which chooses cdrefdate or duedate
                            // according to the command.
                            if ("CNAMT".equals(Lr_TGLC.getCommand()) || "CNAMT3".equals(Lr_TGLC.getCommand())) {        // CNAMT
                                if ("CN".equals(Lr_JCDM.getCdreftype())) {
                                    post_CNAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                }
                            } else {
                                // CD_SENETGAIN needs CN, transtype1 "2" or "3", and either
                                // transtype2 "2" or the record's custtype "5". Here custtype "5"
                                // replaces only the transtype2 test: transtype1 "4" with custtype
                                // "5" is rejected.
                                if ("CD_SENETGAIN".equals(Lr_TGLC.getCommand())) {        // CD_SENETGAIN
                                    if ("CN".equals(Lr_JCDM.getCdreftype())) {
                                        if (("2".equals(Lr_JCDM.getTranstype1()) || "3".equals(Lr_JCDM.getTranstype1()))
                                                && ("2".equals(Lr_JCDM.getTranstype2()) || "5".equals(Lr_JCDM.getCusttype()))) {
                                            post_CD_SENETGAIN(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                        }
                                    }
                                } else {
                                    if ("CD_SENETLOSS".equals(Lr_TGLC.getCommand())) {        // CD_SENETLOSS
                                        String _transtype1 = Lr_JCDM.getTranstype1();
                                        String _transtype2 = Lr_JCDM.getTranstype2();

                                        // Java binds && tighter than ||, so this reads as DN and
                                        // ((transtype1 "2" or "3" and transtype2 "2") or custtype
                                        // "5"). Unlike CD_SENETGAIN, custtype "5" alone satisfies
                                        // the trans-type part: a DN record with transtype1 "4" and
                                        // custtype "5" posts.
                                        if (("DN".equals(Lr_JCDM.getCdreftype())) && ((("2".equals(_transtype1))
                                                || ("3".equals(_transtype1))) && ("2".equals(_transtype2))
                                                || ("5".equals(Lr_JCDM.getCusttype())))) {
                                            post_CD_SENETLOSS(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                        }
                                    } else {
                                        if ("CD_SEAMT_GAIN".equals(Lr_TGLC.getCommand())) {        // CD_SEAMT_GAIN
                                            String _transtype1 = Lr_JCDM.getTranstype1();
                                            String _transtype2 = Lr_JCDM.getTranstype2();

                                            // With no cdreftype test and && binding tighter than
                                            // ||, this reads as (transtype1 "2" or "3" and
                                            // transtype2 "2") or custtype "5". Example: transtype1
                                            // "1", transtype2 "9" and custtype "5" pass. DN versus
                                            // CN is decided inside post_CD_SEAMT_GAIN.
                                            if ((("2".equals(_transtype1)) || ("3".equals(_transtype1))) && ("2".equals(_transtype2)) || ("5".equals(Lr_JCDM.getCusttype()))) {
                                                post_CD_SEAMT_GAIN(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                            }
                                        } else {
                                            if ("CD_SEAMT_LOSS".equals(Lr_TGLC.getCommand())) {        // CD_SEAMT_LOSS
                                                String _transtype1 = Lr_JCDM.getTranstype1();
                                                String _transtype2 = Lr_JCDM.getTranstype2();

                                                // Same grouping as CD_SEAMT_GAIN; post_CD_SEAMT_LOSS
                                                // then keeps only DN records with amt above intamt.
                                                if (("2".equals(_transtype1) || "3".equals(_transtype1)) && ("2".equals(_transtype2)) || ("5".equals(Lr_JCDM.getCusttype()))) {
                                                    post_CD_SEAMT_LOSS(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                }
                                            } else {
                                                if ("CD_SECOST_GAIN".equals(Lr_TGLC.getCommand())) {        // CD_SECOST_GAIN
                                                    String _transtype1 = Lr_JCDM.getTranstype1();
                                                    String _transtype2 = Lr_JCDM.getTranstype2();

                                                    // Same grouping; post_CD_SECOST_GAIN decides between
                                                    // the DN and CN cases.
                                                    if (("2".equals(_transtype1) || "3".equals(_transtype1)) && ("2".equals(_transtype2)) || ("5".equals(Lr_JCDM.getCusttype()))) {
                                                        post_CD_SECOST_GAIN(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                    }
                                                } else {
                                                    if ("CD_SECOST_LOSS".equals(Lr_TGLC.getCommand())) {        // CD_SECOST_LOSS
                                                        String _transtype1 = Lr_JCDM.getTranstype1();
                                                        String _transtype2 = Lr_JCDM.getTranstype2();

                                                        // Same grouping; post_CD_SECOST_LOSS keeps only DN
                                                        // records with amt above intamt.
                                                        if (("2".equals(_transtype1) || "3".equals(_transtype1)) && ("2".equals(_transtype2)) || ("5".equals(Lr_JCDM.getCusttype()))) {
                                                            post_CD_SECOST_LOSS(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                        }
                                                    } else {
                                                        if ("CD_SEGAIN".equals(Lr_TGLC.getCommand())) {        // CD_SEGAIN
                                                            String _transtype1 = Lr_JCDM.getTranstype1();
                                                            String _transtype2 = Lr_JCDM.getTranstype2();

                                                            // Same grouping; post_CD_SEGAIN then applies its
                                                            // amt-below-intamt guard to both DN and CN.
                                                            if (("2".equals(_transtype1) || "3".equals(_transtype1)) && ("2".equals(_transtype2)) || ("5".equals(Lr_JCDM.getCusttype()))) {
                                                                post_CD_SEGAIN(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                            }
                                                        } else {
                                                            if ("CD_SELOSS".equals(Lr_TGLC.getCommand())) {        // CD_SELOSS
                                                                String _transtype1 = Lr_JCDM.getTranstype1();
                                                                String _transtype2 = Lr_JCDM.getTranstype2();

                                                                // Same grouping; post_CD_SELOSS posts only for DN
                                                                // records with amt above intamt.
                                                                if (("2".equals(_transtype1) || "3".equals(_transtype1)) && ("2".equals(_transtype2)) || ("5".equals(Lr_JCDM.getCusttype()))) {
                                                                    post_CD_SELOSS(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                                }
                                                            } else {
                                                                if ("CD_SEINT".equals(Lr_TGLC.getCommand())) {        // CD_SEINT
                                                                    String _transtype1 = Lr_JCDM.getTranstype1();
                                                                    String _transtype2 = Lr_JCDM.getTranstype2();

                                                                    // Same grouping. post_CD_SEINT does not look at
                                                                    // cdreftype, so any record passing this test can
                                                                    // post intamt.
                                                                    if (("2".equals(_transtype1) || "3".equals(_transtype1)) && ("2".equals(_transtype2)) || ("5".equals(Lr_JCDM.getCusttype()))) {
                                                                        post_CD_SEINT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                                    }
                                                                } else {
                                                                    if ("CN_SEAMT".equals(Lr_TGLC.getCommand())) {
                                                                        String _transtype1 = Lr_JCDM.getTranstype1();
                                                                        String _transtype2 = Lr_JCDM.getTranstype2();

                                                                        // Same grouping with no cdreftype check, so a DN
                                                                        // record that passes can reach post_CN_SEAMT.
                                                                        if (("2".equals(_transtype1) || "3".equals(_transtype1)) && ("2".equals(_transtype2)) || ("5".equals(Lr_JCDM.getCusttype()))) {
                                                                            post_CN_SEAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                                        }
                                                                    } else {
                                                                        if ("DN_SEAMT".equals(Lr_TGLC.getCommand())) {
                                                                            String _transtype1 = Lr_JCDM.getTranstype1();
                                                                            String _transtype2 = Lr_JCDM.getTranstype2();

                                                                            // Requires DN outright, then applies the same
                                                                            // grouped trans-type or custtype test as
                                                                            // CD_SENETLOSS.
                                                                            if (("DN".equals(Lr_JCDM.getCdreftype())) && ((("2".equals(_transtype1))
                                                                                    || ("3".equals(_transtype1))) && ("2".equals(_transtype2)) || ("5".equals(Lr_JCDM.getCusttype())))) {
                                                                                post_DN_SEAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                                            }
                                                                        } else {
                                                                            if ("CN_SEGAINLOSS".equals(Lr_TGLC.getCommand())) {        // CN_SEGAINLOSS
                                                                                String _transtype1 = Lr_JCDM.getTranstype1();
                                                                                String _transtype2 = Lr_JCDM.getTranstype2();

                                                                                // Requires CN and the same grouped test;
                                                                                // post_CN_SEGAINLOSS then posts amt plus intamt
                                                                                // without comparing them.
                                                                                if (("CN".equals(Lr_JCDM.getCdreftype())) && ((("2".equals(_transtype1))
                                                                                        || ("3".equals(_transtype1))) && ("2".equals(_transtype2))
                                                                                        || ("5".equals(Lr_JCDM.getCusttype())))) {
                                                                                    post_CN_SEGAINLOSS(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                                                }
                                                                            } else {
                                                                                if ("DN_SEGAINLOSS".equals(Lr_TGLC.getCommand())) {        // DN_SEGAINLOSS
                                                                                    String _transtype1 = Lr_JCDM.getTranstype1();
                                                                                    String _transtype2 = Lr_JCDM.getTranstype2();

                                                                                    // Requires DN and the same grouped test;
                                                                                    // post_DN_SEGAINLOSS posts intamt minus amt, which
                                                                                    // can be negative.
                                                                                    if (("DN".equals(Lr_JCDM.getCdreftype())) && ((("2".equals(_transtype1))
                                                                                            || ("3".equals(_transtype1))) && ("2".equals(_transtype2))
                                                                                            || ("5".equals(Lr_JCDM.getCusttype())))) {
                                                                                        post_DN_SEGAINLOSS(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                                                    }
                                                                                } else {
                                                                                    if ("CN_SECOST".equals(Lr_TGLC.getCommand())) {        // CN_SECOST
                                                                                        String _transtype1 = Lr_JCDM.getTranstype1();
                                                                                        String _transtype2 = Lr_JCDM.getTranstype2();

                                                                                        // Requires CN and the same grouped test before
                                                                                        // costamt is posted.
                                                                                        if (("CN".equals(Lr_JCDM.getCdreftype())) && ((("2".equals(_transtype1))
                                                                                                || ("3".equals(_transtype1))) && ("2".equals(_transtype2))
                                                                                                || ("5".equals(Lr_JCDM.getCusttype())))) {
                                                                                            post_CN_SECOST(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                                                        }
                                                                                    } else {
                                                                                        if ("DN_SECOST".equals(Lr_TGLC.getCommand())) {        // DN_SECOST
                                                                                            String _transtype1 = Lr_JCDM.getTranstype1();
                                                                                            String _transtype2 = Lr_JCDM.getTranstype2();

                                                                                            // Requires DN and the same grouped test before
                                                                                            // costamt is posted.
                                                                                            if (("DN".equals(Lr_JCDM.getCdreftype())) && ((("2".equals(_transtype1))
                                                                                                    || ("3".equals(_transtype1))) && ("2".equals(_transtype2))
                                                                                                    || ("5".equals(Lr_JCDM.getCusttype())))) {
                                                                                                post_DN_SECOST(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        } finally {
            // Runs whether the loop finishes or a posting throws; any exception still reaches the
            // caller after the result set is closed.
            rs_TGLC.close();
        }
    }

    @Override
    public String fetchVersion() {
        // Appends this class name and its revision tag, ending in a newline, to the version text
        // built by the base class.
        return (new StringBuilder(String.valueOf(super.fetchVersion()))).append(SBRP516S1.class).append("=$Revision: FS-20131218-103040 $\n").toString();
    }

    /**
     * Stores the posting values in PS and rebuilds both helpers from the current global bean,
     * replacing the instances made by the field initializers. KN0001 gets obtain(this) and then
     * initial. SBRP599S1 also gets the program name, user id, user branch and posting date from
     * this unit before its initial, so those getters should already hold their values when this
     * runs.
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        // Assigned first because both helpers' initial calls receive PS.
        PS = _ps;
        
        // initial KN0001
        kn0001 = new KN0001(getGlobal());
        kn0001.obtain(this);
        kn0001.initial(conn, PS);
        
        // initial SBRP599S
        sbrp599 = new SBRP599S1(getGlobal());
        sbrp599.obtain(this);
        sbrp599.setProgname(getProgname());
        sbrp599.setUserid(getUserid());
        sbrp599.setUserbranch(getUserbranch());
        sbrp599.setPostdate(getPostdate());
        sbrp599.initial(conn, PS);
    }
}
