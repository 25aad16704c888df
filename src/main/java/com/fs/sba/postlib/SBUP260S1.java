/*
 * Reverses and replays a customer's cash-balance postings for one cd reference (type, date,
 * number). For each jcdm row of that reference whose customer passes check_contractacct, the
 * customer's jcbl movements from a reversal date onward are copied into the temporary table
 * tmp_jcbl and stamped with the repost key. mcbl is then reloaded from the newest hmcbl row before
 * that date, and later hmcbl rows are reset and trimmed. The list in tmp_jcbl is adjusted from
 * jcdm and jcdd details and replayed in effective-date order by sbup260_post_list2MCBL. That
 * replay walks a day cursor forward, runs the mcbl-to-hmcbl move on qualifying days, posts trade
 * rows through the cash-balance sub-unit, re-inserts the other rows into jcbl and closes the month
 * between its two passes. initial must run first: it builds the sub-units, gives them the shared
 * PostSystemValue PS whose repost key and KNDATE the queries read, and loads the MONTHINTLASTDATE
 * flag.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.HMCBLContent;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.db.SubJSHContent;
import com.fs.dev.smart.lib.JCBLCreditBalanceLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Each call rewrites the instance fields G_msg and Sub_JSH, and all sub-units receive the same PS
 * object, so one instance should drive one reversal at a time rather than parallel calls.
 */
public class SBUP260S1 extends SBAPostUnit {

    /**
     * Zero used as the "not found" sequence number in C_SelJCBL2, as the value balances are reset
     * to, and as the threshold in the negative-balance check.
     */
    private BigDecimal G_zero = BigDecimal.ZERO;


    /**
     * Sub-units stay null until initial creates them; the reverse, rebuild and replay methods
     * below call into them, so initial must run before any of those.
     */
    private SBUP240S1 sbup240 = null;
    private SBTP016S1 sbtp016_1 = null;
    private SBTP016S2 sbtp016_2 = null;
    private SBTP019S1 sbtp019_1 = null;
    private SBTP019S2 sbtp019_2 = null;
    private SBRP777S1 sbrp777_1 = null;
    private SBUP020S1 sbup020_1 = null;
    /**
     * Flag loaded by prepareTCC2. When it is exactly "1", the day-by-day roll also runs the mcbl
     * move on a month's last day, and the month close at lastdate uses lastdate itself instead of
     * its bank date. The default "1" covers a missing or empty setting.
     */
    private String G_MonthIntLastDate = "1";
    /**
     * Scratch buffer each log line is built in before dumpLog; it holds only the latest message.
     */
    private String G_msg = null;
    /**
     * Customer holder; its account and code are set to the current row's customer right before
     * every sbtp019_1.mainpost_CashBalance call.
     */
    public SubJSHContent Sub_JSH = new SubJSHContent();

    /**
     * Issues new jcbl sequence numbers (genjcblseqno) for rows written back into jcbl during the
     * replay.
     */
    private JCBLCreditBalanceLibrary jcblib = new JCBLCreditBalanceLibrary();

    public SBUP260S1() {
        this(null);
    }

    /**
     * Registers the unit under the name SBUP260S1 with the base class and stores the global bean,
     * which initial later passes to every sub-unit through getGlobal.
     */
    public SBUP260S1(GlobalBean global) {
        super("SBUP260S1");
        setGlobalBean(global);
    }

    /**
     * Returns the customer's hmcbl rows dated strictly before _rdate, newest first.
     * sbup260_reverse_cashbalance reads only the first row, so that row is the balance state it
     * restores into mcbl.
     */
    private ResultSet C_SelHMCBL1(Connection conn, Date _rdate, String _custacct, String _custcode) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("  select * from hmcbl  ");
        knsql.append("   where s_postdate < ?postdate  ");
        knsql.append("     and s_custacct = ?custacct ");
        knsql.append("     and s_custcode = ?custcode ");
        knsql.append("   order by s_postdate desc ");
        knsql.setParameter("postdate", _rdate);
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        return knsql.executeQuery(conn);
    }

    /**
     * Returns the customer's hmcbl rows dated on or after _rdate, in no set order; these are the
     * rows the reversal either zeroes or writes back.
     */
    private ResultSet C_SelHMCBL2(Connection conn, Date _rdate, String _custacct, String _custcode) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("  select * from hmcbl  ");
        knsql.append("   where s_postdate >= ?postdate  ");
        knsql.append("     and s_custacct = ?custacct ");
        knsql.append("     and s_custcode = ?custcode ");
        knsql.setParameter("postdate", _rdate);
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        return knsql.executeQuery(conn);
    }

    /**
     * Looks up the sequence number of the jcbl row that matches the jcdd detail's customer and ref
     * key and already carries the given repost key. It returns G_zero when nothing matches, and
     * sbup260_insert_to_list treats that as "compute a new number". Only the first matching row is
     * read.
     */
    private BigDecimal C_SelJCBL2(Connection conn, JCDDContent jcdd_rec, String _TYPE, Date _DATE, String _NO) throws Exception {

        BigDecimal result = G_zero;


        KnSQL knsql = new KnSQL(this);
        knsql.append(" select s_seqno from jcbl ");
        knsql.append("  where s_custacct   = ?custacct ");
        knsql.append("    and s_custcode   = ?custcode ");
        knsql.append("    and s_reftype    = ?reftype ");
        knsql.append("    and s_refdate    = ?refdate ");
        knsql.append("    and s_refno      = ?refno ");
        knsql.append("    and s_reposttype = ?reposttype ");
        knsql.append("    and s_repostdate = ?repostdate ");
        knsql.append("    and s_repostno   = ?repostno ");
        knsql.setParameter("custacct", jcdd_rec.getCustacct());
        knsql.setParameter("custcode", jcdd_rec.getCustcode());
        knsql.setParameter("reftype", jcdd_rec.getReftype());
        knsql.setParameter("refdate", jcdd_rec.getRefdate());
        knsql.setParameter("refno", jcdd_rec.getRefno());
        knsql.setParameter("reposttype", _TYPE);
        knsql.setParameter("repostdate", _DATE);
        knsql.setParameter("repostno", _NO);
        ResultSet rs = knsql.executeQuery(conn);
        if (rs != null && rs.next()) {
            result = rs.getBigDecimal("s_seqno");
        }
        rs.close();
        return result;
    }

    /**
     * Returns the customer's jcbl rows whose cdrefdate equals _lastdate and whose transaction
     * types are '1' and '7'. sbup260_post_list2MCBL adds them to tmp_jcbl after the lastdate close
     * so the second pass can see them.
     */
    private ResultSet C_SelJCBL3(Connection conn, String _custacct, String _custcode, Date _lastdate) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select * ");
        knsql.append("   from jcbl ");
        knsql.append("  where s_custacct   = ?custacct ");
        knsql.append("    and s_custcode   = ?custcode ");
        knsql.append("    and s_cdrefdate  = ?cdrefdate ");
        knsql.append("    and s_transtype1 = '1' ");
        knsql.append("    and s_transtype2 = '7' ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("cdrefdate", _lastdate);
        return knsql.executeQuery(conn);
    }

    /**
     * Returns the customer's BU/SE rows on the given ref date whose refno sorts after _refno,
     * lowest refno first. The first row is the neighbour a new sequence number must be placed
     * before.
     */
    private ResultSet C_SelJCBL4(Connection conn, String _custacct, String _custcode, Date _refdate, String _refno) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select s_seqno,s_refno ");
        knsql.append("   from jcbl ");
        knsql.append("  where s_custacct = ?custacct ");
        knsql.append("    and s_custcode = ?custcode ");
        knsql.append("    and s_reftype in ('BU','SE') ");
        knsql.append("    and s_refdate  = ?refdate ");
        knsql.append("    and s_refno    > ?refno ");
        knsql.append("  order by s_refno ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("refdate", _refdate);
        knsql.setParameter("refno", _refno);
        return knsql.executeQuery(conn);
    }

    /**
     * Returns a single row holding the customer's largest sequence number below _seqno. The value
     * is SQL NULL when there is none, and the caller turns NULL into zero.
     */
    private ResultSet C_SelJCBL5(Connection conn, String _custacct, String _custcode, BigDecimal _seqno) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select max(s_seqno) s_seqno ");
        knsql.append("   from jcbl ");
        knsql.append("  where s_custacct = ?custacct ");
        knsql.append("    and s_custcode = ?custcode ");
        knsql.append("    and s_seqno    < ?seqno ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("seqno", _seqno);
        return knsql.executeQuery(conn);
    }

    /**
     * Returns the customer's jcdd detail rows that belong to one cd reference (type, date,
     * number).
     */
    private ResultSet C_SelJCDD1(Connection conn, String _custacct, String _custcode, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append( " select * ");
        knsql.append( "   from jcdd ");
        knsql.append("    where s_custacct  = ?custacct ");
        knsql.append("    and s_custcode  = ?custcode ");
        knsql.append("    and s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("cdreftype", _cdreftype);
        knsql.setParameter("cdrefdate", _cdrefdate);
        knsql.setParameter("cdrefno", _cdrefno);
        return knsql.executeQuery(conn);
    }

    /**
     * Returns the customer's jcdm documents whose repost key equals the one currently held in PS.
     * sbup260_updlist_cashbalance removes their details from tmp_jcbl.
     */
    private ResultSet C_SelJCDM22(Connection conn, String _custacct, String _custcode) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select * from jcdm  ");
        knsql.append("  where s_custacct   = ?custacct ");
        knsql.append("    and s_custcode   = ?custcode ");
        knsql.append("    and s_reposttype = ?reposttype ");
        knsql.append("    and s_repostdate = ?repostdate ");
        knsql.append("    and s_repostno   = ?repostno ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("reposttype", PS.REPOST_TYPE);
        knsql.setParameter("repostdate", PS.REPOST_DATE);
        knsql.setParameter("repostno", PS.REPOST_NO);
        return knsql.executeQuery(conn);
    }

    /**
     * Uses the same repost-key filter as C_SelJCDM22, narrowed to documents due on or before
     * _pdate; these are the documents rebuilt into tmp_jcbl.
     */
    private ResultSet C_SelJCDM3(Connection conn, String _custacct, String _custcode, Date _pdate) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select * from jcdm  ");
        knsql.append("  where s_custacct   = ?custacct ");
        knsql.append("    and s_custcode   = ?custcode ");
        knsql.append("    and s_reposttype = ?reposttype ");
        knsql.append("    and s_repostdate = ?repostdate ");
        knsql.append("    and s_repostno   = ?repostno ");
        knsql.append("    and s_duedate   <= ?duedate ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("reposttype", PS.REPOST_TYPE);
        knsql.setParameter("repostdate", PS.REPOST_DATE);
        knsql.setParameter("repostno", PS.REPOST_NO);
        knsql.setParameter("duedate", _pdate);
        return knsql.executeQuery(conn);
    }

    /**
     * Returns every jcdm row of one cd reference for all customers. mainreverse_cashbalance2 runs
     * a separate reverse-and-replay cycle for each row.
     */
    private ResultSet C_SelJCDM5(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select * ");
        knsql.append("   from jcdm ");
        knsql.append("  where s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno  ");
        knsql.setParameter("cdreftype", _cdreftype);
        knsql.setParameter("cdrefdate", _cdrefdate);
        knsql.setParameter("cdrefno", _cdrefno);
        return knsql.executeQuery(conn);
    }

    /**
     * Returns the customer's current-balance rows. It is used both as an existence test and as the
     * source rows for the move in sbup260_movMCBLtoHMCBL.
     */
    private ResultSet C_SelMCBL1(Connection conn, String _custacct, String _custcode) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select * ");
        knsql.append("   from mcbl ");
        knsql.append("  where s_custacct = ?custacct ");
        knsql.append("    and s_custcode = ?custcode ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        return knsql.executeQuery(conn);
    }

    /**
     * Lists the tmp_jcbl rows due on or before duedate, in due-date then sequence order; it feeds
     * only the log dump at the end of sbup260_updlist_cashbalance.
     */
    private ResultSet C_SelTEMPJCBL1(Connection conn, Date duedate) throws Exception {

        // The physical name is resolved through the base class on every call, so each tmp_jcbl
        // query follows whatever name that mapping gives for this connection.
        String tmp_jcbl = getTableName(conn, "tmp_jcbl");

        KnSQL sql = new KnSQL(this);
        sql.append("select * from " + tmp_jcbl + " ");
        sql.append(" where s_duedate <=?duedate");
        sql.append(" order by s_duedate,s_seqno");
        sql.setParameter("duedate", duedate);
        return sql.executeQuery(conn);
    }

    /**
     * Builds the first replay list, in which each row gets an effective date _duedate. Rows whose
     * transtype2 is not P/Q/Y, and P/Q/Y rows due no later than their cdrefdate, use s_duedate.
     * P/Q/Y rows due after their cdrefdate use s_cdrefdate instead. Example: a P row due on day 10
     * with cdrefdate day 5 enters with _duedate day 5. The two halves are disjoint, so a row
     * appears at most once. A P/Q/Y row with a NULL cdrefdate matches neither half.
     */
    private ResultSet C_SelTEMPJCBL1_1(Connection conn, Date r_lastdate) throws Exception {

        String tmp_jcbl = getTableName(conn, "tmp_jcbl");

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select s_duedate _duedate,* ");
        knsql.append("   from " + tmp_jcbl + " ");
        knsql.append("  where s_duedate <= ?r_date ");
        knsql.append("    and (s_transtype2 not in ('P','Q','Y') or ");
        knsql.append("        (s_transtype2 in ('P','Q','Y') and s_duedate <= s_cdrefdate)) ");
        knsql.append("  union ");
        knsql.append(" select s_cdrefdate _duedate,* ");
        knsql.append("   from " + tmp_jcbl + " ");
        knsql.append("  where s_cdrefdate <= ?r_date and s_duedate > s_cdrefdate ");
        knsql.append("    and s_transtype2 in ('P','Q','Y') ");
        // Sorts by effective date, then by the first column of the tmp_jcbl row.
        knsql.append("  order by 1,2 ");
        knsql.setParameter("r_date", r_lastdate);
        return knsql.executeQuery(conn);
    }

    /**
     * Mirror of C_SelTEMPJCBL1_1 for effective dates after r_lastdate, and it feeds the second
     * replay pass. Here the effective date is exposed under the column name s_duedate.
     */
    private ResultSet C_SelTEMPJCBL2(Connection conn, Date r_lastdate) throws Exception {

        String tmp_jcbl = getTableName(conn, "tmp_jcbl");

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select s_duedate,* ");
        knsql.append("   from " + tmp_jcbl + " ");
        knsql.append("  where s_duedate > ?r_date ");
        knsql.append("     and (s_transtype2 not in ('P','Q','Y') or ");
        knsql.append("         (s_transtype2 in ('P','Q','Y') and s_duedate <= s_cdrefdate))  ");
        knsql.append("  union ");
        knsql.append(" select s_cdrefdate s_duedate,* ");
        knsql.append("   from " + tmp_jcbl + " ");
        knsql.append("  where s_cdrefdate > ?r_date and s_duedate > s_cdrefdate ");
        knsql.append("    and s_transtype2 in ('P','Q','Y') ");
        knsql.append("  order by 1,2 ");
        knsql.setParameter("r_date", r_lastdate);
        return knsql.executeQuery(conn);
    }

    /**
     * Returns the distinct customer/account combinations present in tmp_jcbl; the month close
     * reads only the first of them.
     */
    private ResultSet C_SelTEMPJCBL3(Connection conn) throws Exception {

        String tmp_jcbl = getTableName(conn, "tmp_jcbl");

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select distinct s_custacct,s_custcode,s_account from " + tmp_jcbl + " ");
        return knsql.executeQuery(conn);
    }

    /**
     * Returns the earliest due date in tmp_jcbl. It is null when the table is empty, because MIN
     * over no rows yields NULL; the replay then leaves lastdate unset.
     */
    private Date C_SelTEMPJCBL4(Connection conn) throws Exception {

        String tmp_jcbl = getTableName(conn, "tmp_jcbl");

        Date result = null;
        KnSQL knsql = new KnSQL(this);
        knsql.append(" select min(s_duedate) minduedate from " + tmp_jcbl + "  ");
        ResultSet rs = knsql.executeQuery(conn);
        if (rs != null && rs.next()) {
            result = rs.getDate("minduedate");
        }
        rs.close();
        return result;
    }

    /**
     * Deletes the customer's hmcbl rows dated on or after _pdate and returns the row count. The
     * replay's day roll later calls sbup260_movMCBLtoHMCBL for those days.
     */
    private int Ex_DelHMCBL2(Connection conn, String _custacct, String _custcode, Date _pdate) throws Exception {

        KnSQL knsql = new KnSQL(this);

        knsql.append(" delete hmcbl ");
        knsql.append("  where s_custacct  = ?custacct ");
        knsql.append("    and s_custcode  = ?custcode ");
        knsql.append("    and s_postdate >= ?postdate ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("postdate", _pdate);
        return knsql.executeUpdate(conn);
    }

    /**
     * Empties the customer's mcbl rows so the reversal can reload them from history.
     */
    private int Ex_DelMCBL1(Connection conn, String _custacct, String _custcode) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append(" delete mcbl ");
        knsql.append("  where s_custacct = ?custacct ");
        knsql.append("    and s_custcode = ?custcode ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        return knsql.executeUpdate(conn);
    }

    /**
     * Removes the tmp_jcbl rows that match a jcdd detail's full key: customer, ref (type, date,
     * number) and cd ref.
     */
    private int Ex_DelTEMPJCBL1(Connection conn, JCDDContent jcdd_rec) throws Exception {

        String tmp_jcbl = getTableName(conn, "tmp_jcbl");

        KnSQL knsql = new KnSQL(this);

        knsql.append(" delete from " + tmp_jcbl + " ");
        knsql.append("  where s_custacct  = ?custacct ");
        knsql.append("    and s_custcode  = ?custcode ");
        knsql.append("    and s_reftype   = ?reftype ");
        knsql.append("    and s_refdate   = ?refdate ");
        knsql.append("    and s_refno     = ?refno ");
        knsql.append("    and s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno ");
        knsql.setParameter("custacct", jcdd_rec.getCustacct());
        knsql.setParameter("custcode", jcdd_rec.getCustcode());
        knsql.setParameter("reftype", jcdd_rec.getReftype());
        knsql.setParameter("refdate", jcdd_rec.getRefdate());
        knsql.setParameter("refno", jcdd_rec.getRefno());
        knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
        knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
        knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
        return knsql.executeUpdate(conn);
    }

    /**
     * Drops tmp_jcbl through the base class's TemporaryTable helper. mainreverse_cashbalance2
     * calls it after each customer's replay.
     */
    private int Ex_DropJCBL(Connection conn) throws Exception {
        TemporaryTable t = createTemporaryTable("tmp_jcbl");
        return t.drop(conn);
    }

    /**
     * Writes one JCBLContent into tmp_jcbl with explicitly named columns. tmp_jcbl also receives
     * "select * from jcbl" in Ex_SelJCBL1, so its columns must line up with jcbl's for both
     * inserts to work.
     */
    private int Ex_InsTEMPJCBL1(Connection conn, JCBLContent jcbl_rec) throws Exception {

        String tmp_jcbl = getTableName(conn, "tmp_jcbl");

        KnSQL knsql = new KnSQL(this);
        knsql.append(" insert into " + tmp_jcbl + " ");
        knsql.append(" (s_seqno,s_custacct,s_custcode,s_account,s_cbreftype, ");
        knsql.append(" s_cbrefdate,s_cbrefno,s_reftype,s_refdate,s_refno, ");
        knsql.append(" s_cdreftype,s_cdrefdate,s_cdrefno,s_transtype1, ");
        knsql.append(" s_transtype2,s_subtype,s_duedate,s_gendate,s_amt, ");
        knsql.append(" s_matcashamt,s_matmargamt,s_postdate,s_genpostdat, ");
        knsql.append(" s_xchgmkt,s_reposttype,s_repostdate, ");
        knsql.append(" s_repostno,s_imgrule,s_advrule,s_cashrule,s_availrule, ");
        knsql.append(" s_margrule,s_availmargrule,s_havestock) ");
        knsql.append(" values ");
        knsql.append(" (?s_seqno,?s_custacct,?s_custcode,?s_account,?s_cbreftype, ");
        knsql.append(" ?s_cbrefdate,?s_cbrefno,?s_reftype,?s_refdate,?s_refno, ");
        knsql.append(" ?s_cdreftype,?s_cdrefdate,?s_cdrefno,?s_transtype1, ");
        knsql.append(" ?s_transtype2,?s_subtype,?s_duedate,?s_gendate,?s_amt, ");
        knsql.append(" ?s_matcashamt,?s_matmargamt,?s_postdate,?s_genpostdat, ");
        knsql.append(" ?s_xchgmkt,?s_reposttype,?s_repostdate, ");
        knsql.append(" ?s_repostno,?s_imgrule,?s_advrule,?s_cashrule,?s_availrule, ");
        knsql.append(" ?s_margrule,?s_availmargrule,?s_havestock) ");
        knsql.setParameter("s_seqno", jcbl_rec.getSeqno());
        knsql.setParameter("s_custacct", jcbl_rec.getCustacct());
        knsql.setParameter("s_custcode", jcbl_rec.getCustcode());
        knsql.setParameter("s_account", jcbl_rec.getAccount());
        knsql.setParameter("s_cbreftype", jcbl_rec.getCbreftype());
        knsql.setParameter("s_cbrefdate", jcbl_rec.getCbrefdate());
        knsql.setParameter("s_cbrefno", jcbl_rec.getCbrefno());
        knsql.setParameter("s_reftype", jcbl_rec.getReftype());
        knsql.setParameter("s_refdate", jcbl_rec.getRefdate());
        knsql.setParameter("s_refno", jcbl_rec.getRefno());
        knsql.setParameter("s_cdreftype", jcbl_rec.getCdreftype());
        knsql.setParameter("s_cdrefdate", jcbl_rec.getCdrefdate());
        knsql.setParameter("s_cdrefno", jcbl_rec.getCdrefno());
        knsql.setParameter("s_transtype1", jcbl_rec.getTranstype1());
        knsql.setParameter("s_transtype2", jcbl_rec.getTranstype2());
        knsql.setParameter("s_subtype", jcbl_rec.getSubtype());
        knsql.setParameter("s_duedate", jcbl_rec.getDuedate());
        knsql.setParameter("s_gendate", jcbl_rec.getGendate());
        knsql.setParameter("s_amt", jcbl_rec.getAmt());
        knsql.setParameter("s_matcashamt", jcbl_rec.getMatcashamt());
        knsql.setParameter("s_matmargamt", jcbl_rec.getMatmargamt());
        knsql.setParameter("s_postdate", jcbl_rec.getPostdate());
        knsql.setParameter("s_genpostdat", jcbl_rec.getGenpostdate());
        knsql.setParameter("s_xchgmkt", jcbl_rec.getXchgmkt());
        knsql.setParameter("s_reposttype", jcbl_rec.getReposttype());
        knsql.setParameter("s_repostdate", jcbl_rec.getRepostdate());
        knsql.setParameter("s_repostno", jcbl_rec.getRepostno());
        knsql.setParameter("s_imgrule", jcbl_rec.getImgrule());
        knsql.setParameter("s_advrule", jcbl_rec.getAdvrule());
        knsql.setParameter("s_cashrule", jcbl_rec.getCashrule());
        knsql.setParameter("s_availrule", jcbl_rec.getAvailrule());
        knsql.setParameter("s_margrule", jcbl_rec.getMargrule());
        knsql.setParameter("s_availmargrule", jcbl_rec.getAvailmargrule());
        knsql.setParameter("s_havestock", jcbl_rec.getHavestock());
        return knsql.executeUpdate(conn);
    }

    /**
     * Calls the stored procedure p_cbaccountpgd with the account, the date and two literal '*'
     * arguments, then returns its integer out parameter. The statement is closed in finally even
     * when execute throws.
     */
    private int ex_pgd2(Connection conn, String _account, Date _lastdate) throws Exception {
        CallableStatement cstmt = conn.prepareCall("{ call p_cbaccountpgd(?,?,'*','*',?) }");
        try {
            cstmt.setString(1, _account);
            cstmt.setDate(2, _lastdate);
            cstmt.registerOutParameter(3, java.sql.Types.INTEGER);
            cstmt.execute();
            return cstmt.getInt(3);
        } finally {
            cstmt.close();
        }
    }

    /**
     * Seeds tmp_jcbl with the customer's jcbl rows from _rdate on: rows due on or after _rdate,
     * where P/Q/Y rows must also have a cdrefdate on or after _rdate. _rdate fills both bind
     * values.
     */
    private int Ex_SelJCBL1(Connection conn, String _custacct, String _custcode, Date _rdate, Date _pdate) throws Exception {

        String tmp_jcbl = getTableName(conn, "tmp_jcbl");

        KnSQL knsql = new KnSQL(this);
        knsql.append(" insert into " + tmp_jcbl + " ");
        knsql.append(" select * from jcbl ");
        knsql.append("  where s_custacct = ?custacct ");
        knsql.append("    and s_custcode = ?custcode ");
        knsql.append("    and s_duedate >= ?duedate ");
        knsql.append("    and ((s_transtype2 not in ('P','Q','Y'))  ");
        knsql.append("     or (s_transtype2 in ('P','Q','Y') ");
        knsql.append("    and s_cdrefdate >= ?cdrefdate )) ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("duedate", _rdate);
        knsql.setParameter("cdrefdate", _rdate);
        return knsql.executeUpdate(conn);
    }

    /**
     * Overwrites the six balance columns of the hmcbl row keyed by post date, customer and
     * exchange market with the values held in hmcbl_rec. It returns the number of rows changed,
     * which is zero when no row has that key.
     */
    private int Ex_UpdHMCBL1(Connection conn, HMCBLContent hmcbl_rec) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" update hmcbl ");
        knsql.append("    set (s_imgbalance,s_advbalance,s_cashbalance, ");
        knsql.append("         s_availbalance,s_margbalance,s_availmargbalance) = ");
        knsql.append("        (?imgbalance,?advbalance,?cashbalance, ");
        knsql.append("         ?availbalance,?margbalance,?availmargbalance) ");
        knsql.append("  where s_postdate  = ?postdate ");
        knsql.append("    and s_custacct  = ?custacct ");
        knsql.append("    and s_custcode  = ?custcode ");
        knsql.append("    and s_xchgmkt   = ?xchgmkt ");
        knsql.setParameter("imgbalance", hmcbl_rec.getImgbalance());
        knsql.setParameter("advbalance", hmcbl_rec.getAdvbalance());
        knsql.setParameter("cashbalance", hmcbl_rec.getCashbalance());
        knsql.setParameter("availbalance", hmcbl_rec.getAvailbalance());
        knsql.setParameter("margbalance", hmcbl_rec.getMargbalance());
        knsql.setParameter("availmargbalance", hmcbl_rec.getAvailmargbalance());
        knsql.setParameter("postdate", hmcbl_rec.getPostdate());
        knsql.setParameter("custacct", hmcbl_rec.getCustacct());
        knsql.setParameter("custcode", hmcbl_rec.getCustcode());
        knsql.setParameter("xchgmkt", hmcbl_rec.getXchgmkt());
        return knsql.executeUpdate(conn);
    }

    /**
     * Stamps the repost key on the same jcbl rows that Ex_SelJCBL1 copied, which ties them to this
     * reversal.
     */
    private int Ex_UpdJCBL1(Connection conn, String _type, Date _date, String _no, String _custacct, String _custcode, Date _rdate) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" update jcbl set ");
        knsql.append(" (s_reposttype,s_repostdate,s_repostno) = (?reposttype,?repostdate,?repostno) ");
        knsql.append("  where s_custacct  = ?custacct ");
        knsql.append("    and s_custcode  = ?custcode ");
        knsql.append("    and s_duedate  >= ?duedate ");
        knsql.append("    and ((s_transtype2 not in ('P','Q','Y')) ");
        knsql.append("     or (s_transtype2 in ('P','Q','Y') and s_cdrefdate >= ?cdrefdate )) ");
        knsql.setParameter("reposttype", _type);
        knsql.setParameter("repostdate", _date);
        knsql.setParameter("repostno", _no);
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("duedate", _rdate);
        knsql.setParameter("cdrefdate", _rdate);
        return knsql.executeUpdate(conn);
    }

    /**
     * Same as Ex_UpdJCBL1, except that rows of transtype2 '7' fail the first branch and, since '7'
     * is not P/Q/Y, the second branch as well, so they keep their old repost key. It is chosen
     * when the reversal and posting dates share a month number.
     */
    private int Ex_UpdJCBL2(Connection conn, String _type, Date _date, String _no, String _custacct, String _custcode, Date _rdate) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" update jcbl set ");
        knsql.append(" (s_reposttype,s_repostdate,s_repostno) = (?reposttype,?repostdate,?repostno) ");
        knsql.append("  where s_custacct  = ?custacct ");
        knsql.append("    and s_custcode  = ?custcode ");
        knsql.append("    and s_duedate    >= ?duedate ");
        knsql.append("    and ((s_transtype2 not in ('P','Q','7','Y')) ");
        knsql.append("     or (s_transtype2 in ('P','Q','Y') and s_cdrefdate >= ?cdrefdate )) ");
        knsql.setParameter("reposttype", _type);
        knsql.setParameter("repostdate", _date);
        knsql.setParameter("repostno", _no);
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("duedate", _rdate);
        knsql.setParameter("cdrefdate", _rdate);
        return knsql.executeUpdate(conn);
    }

    /**
     * Reads MONTHINTLASTDATE from the TCC2 settings under CASHBALANCE for the posting date
     * PS.KNDATE and falls back to "1" when the setting is null or empty. The value is trimmed only
     * for the log line; every later "1".equals test uses it as read.
     */
    private void prepareTCC2(Connection conn) throws Exception {

        G_MonthIntLastDate = dblib.getTCC2String(conn, "MONTHINTLASTDATE", "CASHBALANCE", PS.KNDATE);
        if (G_MonthIntLastDate == null || fsutil.eq(G_MonthIntLastDate, "")) {
            G_MonthIntLastDate = "1";
        }
        G_msg = "MONTHINTLASTDATE=" + G_MonthIntLastDate.trim();
        dumpLog(G_msg);
    }

    /**
     * Adds one jcdd detail to tmp_jcbl as a cash-balance row built by sbtp019_1, with a sequence
     * number chosen so that it sorts into place among the customer's jcbl rows.
     */
    private void sbup260_insert_to_list(Connection conn, Connection refconn, JCDDContent Lr_JCDD) throws Exception {

        Trace.debug("##---sbup260_insert_to_list--##");

        BigDecimal seqno = BigDecimal.ZERO;
        // Reuses the number of the jcbl row already stamped with this repost key for the same
        // detail, so a detail that is rebuilt keeps its old position.
        seqno = C_SelJCBL2(conn, Lr_JCDD, PS.REPOST_TYPE, PS.REPOST_DATE, PS.REPOST_NO);
        // No stamped row was found, or its number is zero, so a new number is fitted between
        // existing neighbours.
        if (fsutil.eq(seqno, G_zero)) {

            ResultSet rs_jcbl4 = C_SelJCBL4(conn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno());
            if (rs_jcbl4 != null && rs_jcbl4.next()) {
                BigDecimal tseqno2 = rs_jcbl4.getBigDecimal("s_seqno");
                ResultSet rs_jcbl5 = C_SelJCBL5(conn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), tseqno2);
                if (rs_jcbl5 != null && rs_jcbl5.next()) {
                    BigDecimal tseqno1 = rs_jcbl5.getBigDecimal("s_seqno");
                    // No smaller number exists, so the distance is measured from zero and the
                    // result is half of tseqno2, rounded down. Example: tseqno2 = 9 gives 4.
                    if (tseqno1 == null) {
                        tseqno1 = BigDecimal.ZERO;
                    }
                    // Takes the midpoint between the previous number and the next BU/SE row,
                    // truncated. Example: tseqno1 = 100 and tseqno2 = 105 give 100 + 5/2 rounded
                    // down = 102. The difference is always positive because tseqno1 is drawn from
                    // numbers below tseqno2. For adjacent numbers such as 100 and 101, the result
                    // equals tseqno1.
                    seqno = tseqno1.add(tseqno2.subtract(tseqno1).divide(new BigDecimal(2), 0, BigDecimal.ROUND_DOWN));
                } else {
                    // Fallback when the max query returns no row: the due date as yyyyMMdd
                    // followed by 00001000.
                    String strseqno = bformat.formatDate(Lr_JCDD.getDuedate(), "yyyyMMdd") + "00001000";
                    seqno = butil.parseBigDecimal(strseqno);
                }
                rs_jcbl5.close();
            } else {
                // There is no later BU/SE row on that ref date, so the number is the due date as
                // yyyyMMdd followed by 09001000. Numerically this sorts after the 00001000 form
                // for the same day.
                String strseqno = bformat.formatDate(Lr_JCDD.getDuedate(), "yyyyMMdd") + "09001000";
                seqno = butil.parseBigDecimal(strseqno);
            }
            rs_jcbl4.close();
        }
        G_msg = "Get JCBL Seq [" + seqno + "]";
        dumpLog(G_msg);
        // sbtp019_1 builds the row from the detail, its due date and the number as a string; the
        // row goes into tmp_jcbl, not jcbl, and reaches jcbl only through the replay.
        JCBLContent Lr_JCBL = sbtp019_1.sbtp019_1_create_JCBL_cashbal(conn, refconn, Lr_JCDD, Lr_JCDD.getDuedate(), String.valueOf(seqno));
        Ex_InsTEMPJCBL1(conn, Lr_JCBL);
    }

    /**
     * Removes the customer's hmcbl rows for exactly _pdate, then fetches each mcbl row and calls
     * its insert, returning the summed insert counts. Clearing that date first lets a later pass
     * run the move for the same day again.
     */
    private int sbup260_movMCBLtoHMCBL(Connection conn, String _custacct, String _custcode, Date _pdate) throws Exception {

        int result = 0;
        Ex_DelHMCBL1(conn, _custacct, _custcode, _pdate);
        ResultSet rs_mcbl1 = C_SelMCBL1(conn, _custacct, _custcode);
        if (rs_mcbl1 != null) {
            while (rs_mcbl1.next()) {
                MCBLContent Lr_MCBL = new MCBLContent();
                Lr_MCBL.fetchResult(rs_mcbl1);
                G_msg = "MOV MCBL -> HMCBL [" + bformat.formatDate(_pdate, "dd/MM/yyyy") + "]" + Lr_MCBL.getCashbalance();
                dumpLog(G_msg);
                result = result + Lr_MCBL.insert(conn);
            }
        }
        Trace.debug(result + "  row(s)");
        return result;
    }

    /**
     * Replays tmp_jcbl for one customer in two passes split at lastdate. A day cursor tdate is
     * rolled forward and the mcbl move runs on qualifying days. Trade rows are posted through
     * sbtp019_1, and deposit/withdraw rows are written back into jcbl. Between the passes,
     * lastdate is closed with an interest recalculation. tdate, krefdate, keep_JCBL, _havestock
     * and _matmargamt carry state from row to row and across both passes.
     */
    private void sbup260_post_list2MCBL(Connection conn, Connection refconn, Date _pdate) throws Exception {

        Trace.debug("##---sbup260_post_list2MCBL---#");

        String _custacct = null;
        String _custcode = null;
        String _account = null;
        Date tdate = null;
        Date lastdate = null;
        Date krefdate = null;
        Date _duedate = null;
        BigDecimal _matmargamt = BigDecimal.ZERO;
        String _havestock = null;

        // The earliest due date decides lastdate. If it falls in the same month and year as
        // _pdate, the first pass runs up to _pdate. Otherwise the first pass stops at the last day
        // of that earliest month, and everything later waits for the second pass. With an empty
        // list, lastdate stays null.
        tdate = C_SelTEMPJCBL4(conn);
        if (tdate != null) {
            int tmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(tdate, "yyyyMMdd"));
            int pmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
            if (tmonth == pmonth && bformat.formatDate(tdate, "yyyy").equals(bformat.formatDate(_pdate, "yyyy"))) {
                lastdate = _pdate;
            } else {
                lastdate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(tdate));
            }
        }
        // tdate now becomes the day cursor. Null means no row has been replayed yet, so the first
        // row sets the cursor without rolling any days.
        tdate = null;
        ResultSet rs_jcbl1 = C_SelTEMPJCBL1_1(conn, lastdate);
        JCBLContent Lr_JCBL = new JCBLContent();
        // Holds the current EH row. In this first pass it is renewed for every row, so the
        // negative-balance abort can fire only on a deposit/withdraw row that is itself EH.
        JCBLContent keep_JCBL = new JCBLContent();
        if (rs_jcbl1 != null) {
            while (rs_jcbl1.next()) {
                keep_JCBL = new JCBLContent();
                // Lr_JCBL is one object reused for every row, and each fetchResult overwrites the
                // previous row's fields. After the loop it still holds the last row, whose
                // customer the later rolls use.
                Lr_JCBL.fetchResult(rs_jcbl1);

                // This is the effective date computed by the query, which for some P/Q/Y rows is
                // the cdrefdate rather than s_duedate.
                _duedate = rs_jcbl1.getDate("_duedate");

                if ("EH".equals(Lr_JCBL.getCbreftype())) {
                    keep_JCBL.fetchResult(rs_jcbl1);
                }
                // Trade rows are those whose transtype2 is not '7' and compares below "I" as a
                // string. Every other code, including '7' and codes from "I" upward, takes the
                // deposit/withdraw branch.
                if (!"7".equals(Lr_JCBL.getTranstype2()) && fsutil.lt(Lr_JCBL.getTranstype2(), "I")) {

                    if (tdate == null || fsutil.eq(tdate, _duedate)) {
                    } else {
                        // Walks the cursor one day at a time up to, but not including, the row's
                        // date. A day gets the move when it equals its own bank date, or when it
                        // is the month's last day and the flag is "1", because && binds before ||.
                        // Example: cursor day 3 and row day 6 check days 3, 4 and 5.
                        while (fsutil.lt(tdate, _duedate)) {
                            Trace.debug("-- Move MCBL -> HMCBL --");
                            Date bankdate0 = FsUtility.utilDateToSQLDate(butil.getBankDate(tdate, 0));
                            Date tlastdate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(tdate));
                            if (fsutil.eq(tdate, bankdate0) || fsutil.eq(tdate, tlastdate) && "1".equals(G_MonthIntLastDate)) {
                                sbup260_movMCBLtoHMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), tdate);
                            }
                            tdate = fsutil.plusDate(tdate, 1);
                        }
                    }
                    tdate = _duedate;

                    Trace.debug("-- After changed Due, loop mainpost_CashBalance again");

                    // Runs the cash-balance posting at most once per effective date. krefdate
                    // remembers the last date posted and deposit rows do not reset it, so trades
                    // on an already-posted date are skipped.
                    if (!(krefdate != null && fsutil.eq(krefdate, tdate))) {
                        krefdate = tdate;
                        Trace.debug(" -- Call btp019");
                        G_msg = "#1Call CashBal Date [" + tdate + "]";
                        dumpLog(G_msg);
                        Sub_JSH.setCustacct(Lr_JCBL.getCustacct());
                        Sub_JSH.setCustcode(Lr_JCBL.getCustcode());
                        // The final argument is "0" for the per-date postings, while the
                        // month-close call after the first pass passes "1".
                        sbtp019_1.mainpost_CashBalance(conn, refconn, tdate, "", "0");
                    }

                } else {
                    // Same day roll as the trade branch, so the move has run for every earlier day
                    // before this row touches the balance.
                    Trace.debug("-- Case deposit/withdraw trasaction");
                    if (tdate == null || fsutil.eq(tdate, _duedate)) {
                    } else {
                        while (fsutil.lt(tdate, _duedate)) {
                            Trace.debug("-- Move MCBL -> HMCBL --");
                            Date bankdate0 = FsUtility.utilDateToSQLDate(butil.getBankDate(tdate, 0));
                            Date tlastdate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(tdate));
                            if (fsutil.eq(tdate, bankdate0) || fsutil.eq(tdate, tlastdate) && "1".equals(G_MonthIntLastDate)) {
                                sbup260_movMCBLtoHMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), tdate);
                            }
                            tdate = fsutil.plusDate(tdate, 1);
                        }
                    }
                    tdate = _duedate;
                    // The balance update is skipped only when the row has no post date and its
                    // date is exactly _pdate.
                    if (Lr_JCBL.getPostdate() != null || !fsutil.eq(_duedate, _pdate)) {
                        // The returned table carries havestock and matmargamt. A null table leaves
                        // the values from the previous row in place, because both are method-level
                        // variables.
                        Hashtable ht = sbrp777_1.post_update_mcbl_cashbal(conn, Lr_JCBL, _pdate);
                        if (ht != null) {
                            _havestock = (String) ht.get("havestock");
                            _matmargamt = (BigDecimal) ht.get("matmargamt");
                        }
                        // A positive matmargamt while an EH row is kept stops the run through
                        // abort, after tracing the EH document and the ref it belongs to.
                        if ("EH".equals(keep_JCBL.getCbreftype()) && fsutil.gt(_matmargamt, G_zero)) {
                            Trace.debug("Error!! Please delete [" + keep_JCBL.getCbreftype() + keep_JCBL.getCbrefdate() + keep_JCBL.getCbrefno() + "] of [" + keep_JCBL.getReftype() + keep_JCBL.getRefdate() + keep_JCBL.getRefno() + "]" + " transaction because it caused the cash balance of the customer to be minus.");
                            abort();
                        }
                        Lr_JCBL.setHavestock(_havestock);
                        if (Lr_JCBL.getPostdate() == null) {
                            Lr_JCBL.setPostdate(tdate);
                        }
                    }
                    // The row is written back into jcbl under a new number from genjcblseqno,
                    // keyed on _pdate and the row's account.
                    Lr_JCBL.setSeqno(jcblib.genjcblseqno(conn, _pdate, Lr_JCBL.getAccount()));
                    Lr_JCBL.insert(conn);
                }
            }
        }
        rs_jcbl1.close();

        // Ends the first pass by rolling the cursor up to lastdate (exclusive) with the same rule.
        // When no row was replayed, tdate is null and this step is skipped.
        if (tdate != null) {
            while (fsutil.lt(tdate, lastdate)) {
                Trace.debug("-- Move MCBL -> HMCBL --");
                Date bankdate0 = FsUtility.utilDateToSQLDate(butil.getBankDate(tdate, 0));
                Date tlastdate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(tdate));
                if (fsutil.eq(tdate, bankdate0) || fsutil.eq(tdate, tlastdate) && "1".equals(G_MonthIntLastDate)) {
                    sbup260_movMCBLtoHMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), tdate);
                }
                tdate = fsutil.plusDate(tdate, 1);
            }
        }
        // Closes lastdate once, using only the first customer/account in tmp_jcbl: it recalculates
        // monthly interest through sbup240, runs p_cbaccountpgd, posts the cash balance with flag
        // "1", and runs the month-end move. When tmp_jcbl is empty none of this happens, and
        // _custacct and _custcode stay null for the query below.
        ResultSet rs_jcbl3 = C_SelTEMPJCBL3(conn);
        if (rs_jcbl3 != null && rs_jcbl3.next()) {
            _custacct = rs_jcbl3.getString("s_custacct");
            _custcode = rs_jcbl3.getString("s_custcode");
            _account = rs_jcbl3.getString("s_account");
            Trace.debug("-----------Process Recal CB Monthly Interest------------");
            // The _duedate passed here is the effective date of the last first-pass row, or null
            // when the first pass had no rows.
            sbup240.maincb_calinterest(conn, refconn, _custacct, _custcode, lastdate, PS.REPOST_TYPE, PS.REPOST_DATE, PS.REPOST_NO, _duedate);
            ex_pgd2(conn, _account, lastdate);
            Trace.debug("--------------------------------------------------------");
            Sub_JSH.setCustacct(Lr_JCBL.getCustacct());
            Sub_JSH.setCustcode(Lr_JCBL.getCustcode());
            sbtp019_1.mainpost_CashBalance(conn, refconn, lastdate, "", "1");
            Date _lastdate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(lastdate));
            // Only when lastdate is a month end: the move is dated lastdate itself when the flag
            // is "1", otherwise lastdate's bank date.
            if (fsutil.eq(lastdate, _lastdate)) {
                if ("1".equals(G_MonthIntLastDate)) {
                    sbup260_movMCBLtoHMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), lastdate);
                } else {
                    Date bankdate0 = FsUtility.utilDateToSQLDate(butil.getBankDate(lastdate, 0));
                    sbup260_movMCBLtoHMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), bankdate0);
                }
            }
        }
        rs_jcbl3.close();

        Lr_JCBL = new JCBLContent();
        rs_jcbl3 = null;
        // The '1'/'7' jcbl rows with cdrefdate equal to lastdate join tmp_jcbl only now, after the
        // close. As '7' is not P/Q/Y, they reach the second pass only if their s_duedate is after
        // lastdate.
        rs_jcbl3 = C_SelJCBL3(conn, _custacct, _custcode, lastdate);
        if (rs_jcbl3 != null) {
            while (rs_jcbl3.next()) {
                Lr_JCBL = new JCBLContent();
                Lr_JCBL.fetchResult(rs_jcbl3);
                Ex_InsTEMPJCBL1(conn, Lr_JCBL);
            }
        }
        rs_jcbl3.close();

        // Second pass over rows effective after lastdate. It uses the same trade and deposit
        // handling, and tdate and krefdate continue from the first pass, so the day roll carries
        // on without a gap.
        ResultSet rs_jcbl2 = C_SelTEMPJCBL2(conn, lastdate);
        if (rs_jcbl2 != null) {
            while (rs_jcbl2.next()) {
                Lr_JCBL = new JCBLContent();
                Lr_JCBL.fetchResult(rs_jcbl2);

                _duedate = rs_jcbl2.getDate("s_duedate");

                // Unlike the first pass, keep_JCBL is replaced only on EH rows, so an earlier EH
                // row stays kept for the later deposit rows of this pass.
                if ("EH".equals(Lr_JCBL.getCbreftype())) {
                    keep_JCBL = new JCBLContent();
                    keep_JCBL.fetchResult(rs_jcbl2);
                }
                if (!"7".equals(Lr_JCBL.getTranstype2()) && fsutil.lt(Lr_JCBL.getTranstype2(), "I")) {
                    if (tdate == null || fsutil.eq(tdate, _duedate)) {
                    } else {
                        while (fsutil.lt(tdate, _duedate)) {
                            Trace.debug("-- Move MCBL -> HMCBL --");
                            Date bankdate0 = FsUtility.utilDateToSQLDate(butil.getBankDate(tdate, 0));
                            Date tlastdate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(tdate));
                            if (fsutil.eq(tdate, bankdate0) || fsutil.eq(tdate, tlastdate) && "1".equals(G_MonthIntLastDate)) {
                                sbup260_movMCBLtoHMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), tdate);
                            }
                            tdate = fsutil.plusDate(tdate, 1);
                        }
                    }
                    tdate = _duedate;

                    if (!(krefdate != null && fsutil.eq(krefdate, tdate))) {
                        krefdate = tdate;
                        Trace.debug("-- Call  btp019");
                        dumpLog("#2Call CashBal Date [" + tdate + "]");
                        Sub_JSH.setCustacct(Lr_JCBL.getCustacct());
                        Sub_JSH.setCustcode(Lr_JCBL.getCustcode());
                        sbtp019_1.mainpost_CashBalance(conn, refconn, tdate, "", "0");
                    }

                } else {
                    // Traces the row's cb ref, cd ref number, the cursor, the effective date and
                    // _pdate before the roll.
                    Trace.debug("[" + Lr_JCBL.getCbreftype() + "]" + "[" + Lr_JCBL.getCbrefdate() + "]" + "[" + Lr_JCBL.getCdrefno() + "]" + "[" + tdate + "]" + "[" + _duedate + "]" + "[" + _pdate + "]");
                    if (tdate == null || fsutil.eq(tdate, _duedate)) {
                    } else {
                        while (fsutil.lt(tdate, _duedate)) {
                            Trace.debug("-- Move MCBL -> HMCBL --");
                            Date bankdate0 = FsUtility.utilDateToSQLDate(butil.getBankDate(tdate, 0));
                            Date tlastdate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(tdate));
                            if (fsutil.eq(tdate, bankdate0) || fsutil.eq(tdate, tlastdate) && "1".equals(G_MonthIntLastDate)) {
                                sbup260_movMCBLtoHMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), tdate);
                            }
                            tdate = fsutil.plusDate(tdate, 1);
                        }
                    }
                    tdate = _duedate;
                    if (Lr_JCBL.getPostdate() != null || !fsutil.eq(_duedate, _pdate)) {
                        Hashtable ht = sbrp777_1.post_update_mcbl_cashbal(conn, Lr_JCBL, _pdate);
                        if (ht != null) {
                            _havestock = (String) ht.get("havestock");
                            _matmargamt = (BigDecimal) ht.get("matmargamt");
                            // The abort check and the havestock/postdate updates run only when the
                            // table is non-null; a null table leaves the row as fetched.
                            if ("EH".equals(keep_JCBL.getCbreftype()) && fsutil.gt(_matmargamt, G_zero)) {
                                G_msg = "Error!! Please delete [" + keep_JCBL.getCbreftype() + bformat.formatDate(keep_JCBL.getCbrefdate(), "yyyyMMdd") + keep_JCBL.getCbrefno() + "] of [" + keep_JCBL.getReftype() + bformat.formatDate(keep_JCBL.getRefdate(), "yyyyMMdd") + keep_JCBL.getRefno() + "]" + " transaction because it caused the cash balance of the customer to be minus.";
                                dumpLog(G_msg);
                                abort();
                            } else {
                                Lr_JCBL.setHavestock(_havestock);
                                if (Lr_JCBL.getPostdate() == null) {
                                    Lr_JCBL.setPostdate(tdate);
                                }
                            }
                        }
                    }
                    // In this pass the new number is keyed on the row's own date tdate rather than
                    // on _pdate.
                    Lr_JCBL.setSeqno(jcblib.genjcblseqno(conn, tdate, Lr_JCBL.getAccount()));
                    Lr_JCBL.insert(conn);
                }
            }
        }
        rs_jcbl2.close();

        // Rolls the cursor on to _pdate (exclusive), so every day up to the posting date gets the
        // same move rule; the customer comes from the last fetched row.
        if (tdate != null) {
            while (fsutil.lt(tdate, _pdate)) {
                Trace.debug("-- Move MCBL -> HMCBL --");
                Date bankdate0 = FsUtility.utilDateToSQLDate(butil.getBankDate(tdate, 0));
                Date tlastdate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(tdate));
                if (fsutil.eq(tdate, bankdate0) || fsutil.eq(tdate, tlastdate) && "1".equals(G_MonthIntLastDate)) {
                    sbup260_movMCBLtoHMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), tdate);
                }
                tdate = fsutil.plusDate(tdate, 1);
            }
        }
        Trace.debug("........End fn.sbup260_post_list2MCBL");
    }


    /**
     * Zeroes the three remaining-amount columns of one jcdd detail, matched on its cd ref,
     * customer and ref key.
     */
    int Ex_UpdJCDD11(Connection conn, JCDDContent jcdd_rec) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" update jcdd set ");
        knsql.append("        (s_remainamt,s_dueremainamt,s_chqpassremainamt) = (0,0,0) ");
        knsql.append("  where s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno ");
        knsql.append("    and s_custacct  = ?custacct ");
        knsql.append("    and s_custcode  = ?custcode ");
        knsql.append("    and s_reftype   = ?reftype ");
        knsql.append("    and s_refdate   = ?refdate ");
        knsql.append("    and s_refno     = ?refno ");
        knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
        knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
        knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
        knsql.setParameter("custacct", jcdd_rec.getCustacct());
        knsql.setParameter("custcode", jcdd_rec.getCustcode());
        knsql.setParameter("reftype", jcdd_rec.getReftype());
        knsql.setParameter("refdate", jcdd_rec.getRefdate());
        knsql.setParameter("refno", jcdd_rec.getRefno());
        return knsql.executeUpdate(conn);
    }


    /**
     * Sets both post dates of one jcdm document to PS.KNDATE and zeroes its three remaining
     * amounts. The document is matched on its cd ref and customer.
     */
    int Ex_UpdJCDM11(Connection conn, JCDMContent jcdm_rec) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" update jcdm ");
        knsql.append("    set (s_postdate,s_cheqpostdate,s_remainamt,s_dueremainamt, s_chqpassremainamt) ");
        knsql.append("      = (?postdate,?cheqpostdate,0,0,0) ");
        knsql.append("  where s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno ");
        knsql.append("    and s_custacct  = ?custacct ");
        knsql.append("    and s_custcode  = ?custcode ");
        knsql.setParameter("postdate", PS.KNDATE);
        knsql.setParameter("cheqpostdate", PS.KNDATE);
        knsql.setParameter("cdreftype", jcdm_rec.getCdreftype());
        knsql.setParameter("cdrefdate", jcdm_rec.getCdrefdate());
        knsql.setParameter("cdrefno", jcdm_rec.getCdrefno());
        knsql.setParameter("custacct", jcdm_rec.getCustacct());
        knsql.setParameter("custcode", jcdm_rec.getCustcode());
        return knsql.executeUpdate(conn);
    }

    /**
     * Adds _amt to s_amt of the tmp_jcbl rows that match the record's customer, ref and cd-ref
     * key; a negative _amt lowers it.
     */
    int Ex_UpdTEMPJCBL1(Connection conn, BigDecimal _amt, JCBLContent tjcbl_rec) throws Exception {

        String tmp_jcbl = getTableName(conn, "tmp_jcbl");


        KnSQL knsql = new KnSQL(this);
        knsql.append(" update " + tmp_jcbl + " set (s_amt) = (s_amt+?amt) ");
        knsql.append("  where s_custacct  = ?custacct ");
        knsql.append("    and s_custcode  = ?custcode ");
        knsql.append("    and s_reftype   = ?reftype ");
        knsql.append("    and s_refdate   = ?refdate ");
        knsql.append("    and s_refno     = ?refno ");
        knsql.append("    and s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno ");
        knsql.setParameter("amt", _amt);
        knsql.setParameter("custacct", tjcbl_rec.getCustacct());
        knsql.setParameter("custcode", tjcbl_rec.getCustcode());
        knsql.setParameter("reftype", tjcbl_rec.getReftype());
        knsql.setParameter("refdate", tjcbl_rec.getRefdate());
        knsql.setParameter("refno", tjcbl_rec.getRefno());
        knsql.setParameter("cdreftype", tjcbl_rec.getCdreftype());
        knsql.setParameter("cdrefdate", tjcbl_rec.getCdrefdate());
        knsql.setParameter("cdrefno", tjcbl_rec.getCdrefno());
        return knsql.executeUpdate(conn);
    }


    /**
     * Finds the tmp_jcbl rows of one jcdd detail by its ref and cd-ref key; the customer columns
     * are not part of the filter.
     */
    protected ResultSet C_SelTEMPJCBL5(Connection conn, JCDDContent jcdd_rec) throws Exception {

        String tmp_jcbl = getTableName(conn, "tmp_jcbl");

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select * from " + tmp_jcbl + " ");
        knsql.append("  where s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno ");
        knsql.append("    and s_reftype   = ?reftype ");
        knsql.append("    and s_refdate   = ?refdate ");
        knsql.append("    and s_refno     = ?refno ");
        knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
        knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
        knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
        knsql.setParameter("reftype", jcdd_rec.getReftype());
        knsql.setParameter("refdate", jcdd_rec.getRefdate());
        knsql.setParameter("refno", jcdd_rec.getRefno());
        return knsql.executeQuery(conn);
    }

    /**
     * Returns true only when the account type is in PS.CASH_ACCTYPE and the customer has at least
     * one mcbl row. For any other account type the mcbl table is not queried at all.
     */
    public boolean check_contractacct(Connection conn, Connection refconn, String _custacct, String _custcode) throws Exception {
        boolean _result = false;

        if (butil.isInset(_custacct, PS.CASH_ACCTYPE)) {
            ResultSet rs_mcbl = C_SelMCBL1(conn, _custacct, _custcode);
            if (rs_mcbl.next()) {
                _result = true;
            }
            rs_mcbl.close();
        }
        return _result;
    }

    /**
     * Deletes the customer's hmcbl rows dated exactly _postdate. It takes java.util.Date, so
     * callers can pass a java.sql.Date, which is a subclass.
     */
    public int Ex_DelHMCBL1(Connection conn, String _custacct, String _custcode, java.util.Date _postdate) throws Exception {

        KnSQL knsql = new KnSQL(this);
        knsql.append(" delete hmcbl ");
        knsql.append("  where s_custacct = ?custacct ");
        knsql.append("    and s_custcode = ?custcode ");
        knsql.append("    and s_postdate = ?postdate ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("postdate", _postdate);
        return knsql.executeUpdate(conn);
    }


    @Override
    public String fetchVersion() {
        String ver = super.fetchVersion();
        ver = ver + SBUP260S1.class + "=$Revision: FS-20131218-103040 $\n";
        return ver;
    }


    /**
     * Stores PS, then creates the seven sub-units in a fixed order. Each is linked to this unit
     * through obtain, given the same program name, user and branch, and initialised with the same
     * connection and PS object. MONTHINTLASTDATE is loaded last.
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        PS = _ps;

        sbup240 = new SBUP240S1(getGlobal());
        sbup240.obtain(this);
        sbup240.setProgname(getProgname());
        sbup240.setUserid(getUserid());
        sbup240.setUserbranch(getUserbranch());
        sbup240.initial(conn, PS);
        sbtp016_1 = new SBTP016S1(getGlobal());
        sbtp016_1.obtain(this);
        sbtp016_1.setProgname(getProgname());
        sbtp016_1.setUserid(getUserid());
        sbtp016_1.setUserbranch(getUserbranch());
        sbtp016_1.initial(conn, PS);
        sbtp016_2 = new SBTP016S2(getGlobal());
        sbtp016_2.obtain(this);
        sbtp016_2.setProgname(getProgname());
        sbtp016_2.setUserid(getUserid());
        sbtp016_2.setUserbranch(getUserbranch());
        sbtp016_2.initial(conn, PS);
        sbtp019_2 = new SBTP019S2(getGlobal());
        sbtp019_2.obtain(this);
        sbtp019_2.setProgname(getProgname());
        sbtp019_2.setUserid(getUserid());
        sbtp019_2.setUserbranch(getUserbranch());
        sbtp019_2.initial(conn, PS);
        sbtp019_1 = new SBTP019S1(getGlobal());
        sbtp019_1.obtain(this);
        sbtp019_1.setProgname(getProgname());
        sbtp019_1.setUserid(getUserid());
        sbtp019_1.setUserbranch(getUserbranch());
        sbtp019_1.initial(conn, PS);
        sbrp777_1 = new SBRP777S1(getGlobal());
        sbrp777_1.obtain(this);
        sbrp777_1.setProgname(getProgname());
        sbrp777_1.setUserid(getUserid());
        sbrp777_1.setUserbranch(getUserbranch());
        sbrp777_1.initial(conn, PS);
        sbup020_1 = new SBUP020S1(getGlobal());
        sbup020_1.obtain(this);
        sbup020_1.setProgname(getProgname());
        sbup020_1.setUserid(getUserid());
        sbup020_1.setUserbranch(getUserbranch());
        sbup020_1.initial(conn, PS);
        prepareTCC2(conn);
    }

    public void mainreverse_cashbalance2(Connection conn, Connection refconn, String _cdreftype, Date _cdrefdate, String _cdrefno, Date _pdate) throws Exception {

        G_msg = "### Main Reverse Cash Balance Customer2 Part ###";
        dumpLog(G_msg);
        G_msg = "================================================";
        dumpLog(G_msg);
        G_msg = "# Delete JCDM Refer [" + _cdreftype + "-" + _cdrefdate + "-" + _cdrefno + "]";
        dumpLog(G_msg);
        // Clears the repost key and sets KN_REPOST to -1 for the run. KN_REPOST goes back to 0
        // only after the loop, so an exception inside the loop leaves -1 in PS.
        PS.KN_REPOST = -1;
        PS.REPOST_TYPE = null;
        PS.REPOST_DATE = null;
        PS.REPOST_NO = null;

        JCDMContent jcdm_rec = new JCDMContent();
        jcdm_rec.init(getGlobal());
        ResultSet rs_jcdm = null;
        rs_jcdm = C_SelJCDM5(conn, _cdreftype, _cdrefdate, _cdrefno);
        // Handles one jcdm row per iteration; each qualifying customer gets a full reverse,
        // rebuild, replay and drop cycle before the next row.
        while (rs_jcdm.next()) {

            jcdm_rec.fetchResult(rs_jcdm);

            if (check_contractacct(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode())) {
                // The reversal starts at _cdrefdate when the document is due on or after _pdate,
                // or on or after _cdrefdate; otherwise it starts at its earlier due date. Example:
                // due day 20, cdrefdate day 25 and _pdate day 28 start it at day 20. Both calls
                // take PS.KNDATE as their posting date.
                if (fsutil.ge(jcdm_rec.getDuedate(), _pdate) || fsutil.ge(jcdm_rec.getDuedate(), _cdrefdate)) {
                    sbup260_reverse_cashbalance(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode(), _cdrefdate, PS.KNDATE);
                    sbup260_updlist_cashbalance(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode(), _cdrefdate, PS.KNDATE);
                } else {
                    sbup260_reverse_cashbalance(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode(), jcdm_rec.getDuedate(), PS.KNDATE);
                    sbup260_updlist_cashbalance(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode(), jcdm_rec.getDuedate(), PS.KNDATE);
                }
                // The replay runs to the caller's _pdate, and then tmp_jcbl is dropped before the
                // next jcdm row is handled.
                sbup260_post_list2MCBL(conn, refconn, _pdate);
                Ex_DropJCBL(conn);
            }
        }
        rs_jcdm.close();

        PS.KN_REPOST = 0;
    }


    public void sbup260_reverse_cashbalance(Connection conn, Connection refconn, String _custacct, String _custcode, Date _rdate, Date _pdate) throws Exception {
        // Copies the affected movements into tmp_jcbl first, then stamps the same rows in jcbl
        // with the repost key.
        Ex_SelJCBL1(conn, _custacct, _custcode, _rdate, _pdate);
        // Only the month numbers of _rdate and _pdate are compared. When they match, Ex_UpdJCBL2
        // leaves the '7' rows unstamped.
        int rmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_rdate, "yyyyMMdd"));
        int pmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
        if (rmonth == pmonth) {
            Ex_UpdJCBL2(conn, PS.REPOST_TYPE, PS.REPOST_DATE, PS.REPOST_NO, _custacct, _custcode, _rdate);
        } else {
            Ex_UpdJCBL1(conn, PS.REPOST_TYPE, PS.REPOST_DATE, PS.REPOST_NO, _custacct, _custcode, _rdate);
        }
        // mcbl is emptied and then reloaded, through retain, from the newest hmcbl row dated
        // before _rdate.
        Ex_DelMCBL1(conn, _custacct, _custcode);

        MCBLContent mcbl_rec = new MCBLContent();
        mcbl_rec.init(getGlobal());
        HMCBLContent hmcbl_rec = new HMCBLContent();
        hmcbl_rec.init(getGlobal());
        ResultSet rs_hmcbl = null;
        rs_hmcbl = C_SelHMCBL1(conn, _rdate, _custacct, _custcode);
        if (rs_hmcbl.next()) {
            hmcbl_rec.fetchResult(rs_hmcbl);
            mcbl_rec.retain(hmcbl_rec);
            G_msg = "Mov HMCBL -> MCBL";
            dumpLog(G_msg);
            G_msg = "cash [" + hmcbl_rec.getCashbalance() + "] margin [" + hmcbl_rec.getMargbalance() + "]";
            dumpLog(G_msg);
            mcbl_rec.insert(conn);
        }
        rs_hmcbl.close();

        // An account that is still unset means no earlier hmcbl row was copied, so the hmcbl rows
        // from _rdate on are zeroed. Otherwise each of those rows is written back with the
        // balances it was read with.
        if (mcbl_rec.getAccount() == null) {
            rs_hmcbl = null;
            rs_hmcbl = C_SelHMCBL2(conn, _rdate, _custacct, _custcode);
            while (rs_hmcbl.next()) {
                hmcbl_rec.fetchResult(rs_hmcbl);
                hmcbl_rec.setImgbalance(G_zero);
                hmcbl_rec.setAdvbalance(G_zero);
                hmcbl_rec.setCashbalance(G_zero);
                hmcbl_rec.setAvailbalance(G_zero);
                hmcbl_rec.setMargbalance(G_zero);
                hmcbl_rec.setAvailmargbalance(G_zero);
                Ex_UpdHMCBL1(conn, hmcbl_rec);
            }
            rs_hmcbl.close();
        } else {
            rs_hmcbl = null;
            rs_hmcbl = C_SelHMCBL2(conn, _rdate, _custacct, _custcode);
            while (rs_hmcbl.next()) {
                hmcbl_rec.fetchResult(rs_hmcbl);
                Ex_UpdHMCBL1(conn, hmcbl_rec);
            }
            rs_hmcbl.close();
        }
        // Drops the hmcbl rows from _pdate on. The replay's day roll calls sbup260_movMCBLtoHMCBL
        // for the days it passes.
        Ex_DelHMCBL2(conn, _custacct, _custcode, _pdate);

        ResultSet rs_mcbl = null;
        // Re-reads mcbl so that the interest reversal gets the current account and market. If mcbl
        // is empty, the values left in mcbl_rec from the copied history row are used.
        rs_mcbl = C_SelMCBL1(conn, _custacct, _custcode);
        if (rs_mcbl != null && rs_mcbl.next()) {
            mcbl_rec.init(getGlobal());
            mcbl_rec.fetchResult(rs_mcbl);
        }
        rs_mcbl.close();
        // sbup240 reverses interest, given the account, the market, the posting and reversal dates
        // and the repost key held in PS.
        sbup240.maincb_revinterest(conn, refconn, _custacct, _custcode, mcbl_rec.getAccount(), mcbl_rec.getXchgmkt(), _pdate, _rdate, PS.REPOST_TYPE, PS.REPOST_DATE, PS.REPOST_NO);
    }


    public void sbup260_updlist_cashbalance(Connection conn, Connection refconn, String _custacct, String _custcode, Date _rdate, Date _pdate) throws Exception {

        // Logs the customer and the repost key before tmp_jcbl is adjusted.
        G_msg = "Account [" + _custacct + "-" + _custcode + "] Repost [" + PS.REPOST_TYPE + "-" + PS.REPOST_DATE + "-" + PS.REPOST_NO + "]";
        dumpLog(G_msg);
        JCDMContent jcdm_rec = new JCDMContent();
        jcdm_rec.init(getGlobal());
        JCDDContent jcdd_rec = new JCDDContent();
        jcdd_rec.init(getGlobal());
        // Strip step: for each document already carrying the repost key, its details are deleted
        // from tmp_jcbl and bup020_1_reverseSonOverdue is called for that document.
        ResultSet rs_jcdm = C_SelJCDM22(conn, _custacct, _custcode);
        while (rs_jcdm.next()) {
            jcdm_rec.fetchResult(rs_jcdm);
            ResultSet rs_jcdd = C_SelJCDD1(conn, _custacct, _custcode, jcdm_rec.getCdreftype(), jcdm_rec.getCdrefdate(), jcdm_rec.getCdrefno());
            while (rs_jcdd.next()) {
                jcdd_rec.fetchResult(rs_jcdd);
                G_msg = "JCDD REFER [" + jcdd_rec.getReftype() + "-" + jcdd_rec.getRefdate() + "-" + jcdd_rec.getRefno() + "] JCDD CDREFER [" + jcdd_rec.getCdreftype() + "-" + jcdd_rec.getCdrefdate() + "-" + jcdd_rec.getCdrefno() + "]";
                dumpLog(G_msg);
                Ex_DelTEMPJCBL1(conn, jcdd_rec);
            }
            rs_jcdd.close();
            sbup020_1.bup020_1_reverseSonOverdue(conn, jcdm_rec.getCdreftype(), jcdm_rec.getCdrefdate(), jcdm_rec.getCdrefno());
        }
        rs_jcdm.close();

        G_msg = "Account [" + _custacct + "-" + _custcode + "] Repost [" + PS.REPOST_TYPE + "-" + PS.REPOST_DATE + "-" + PS.REPOST_NO + "] [" + _pdate + "]";
        dumpLog(G_msg);

        rs_jcdm = null;
        // Rebuild step: documents with the repost key that are due by _pdate have every detail
        // re-added through sbup260_insert_to_list, followed by the same sbup020_1 call.
        rs_jcdm = C_SelJCDM3(conn, _custacct, _custcode, _pdate);
        while (rs_jcdm.next()) {
            jcdm_rec.fetchResult(rs_jcdm);
            ResultSet rs_jcdd = C_SelJCDD1(conn, _custacct, _custcode, jcdm_rec.getCdreftype(), jcdm_rec.getCdrefdate(), jcdm_rec.getCdrefno());
            while (rs_jcdd.next()) {
                jcdd_rec.fetchResult(rs_jcdd);
                G_msg = "JCDD REFER [" + jcdd_rec.getReftype() + "-" + jcdd_rec.getRefdate() + "-" + jcdd_rec.getRefno() + "] JCDD CDREFER [" + jcdd_rec.getCdreftype() + "-" + jcdd_rec.getCdrefdate() + "-" + jcdd_rec.getCdrefno() + "]";
                dumpLog(G_msg);
                sbup260_insert_to_list(conn, refconn, jcdd_rec);
            }
            rs_jcdd.close();
            sbup020_1.bup020_1_reverseSonOverdue(conn, jcdm_rec.getCdreftype(), jcdm_rec.getCdrefdate(), jcdm_rec.getCdrefno());
        }
        rs_jcdm.close();

        G_msg = "### Dump will post JCBL After Step ###";
        dumpLog(G_msg);
        // Log-only dump of the list rows due by _pdate; it changes nothing.
        ResultSet rs_jcbl = C_SelTEMPJCBL1(conn, _pdate);
        if (rs_jcbl != null) {
            while (rs_jcbl.next()) {
                JCBLContent Lr_jcbl = new JCBLContent();
                Lr_jcbl.fetchResult(rs_jcbl);
                G_msg = "Seqno [" + Lr_jcbl.getSeqno() + "] Account [" + Lr_jcbl.getAccount() + "]";
                dumpLog(G_msg);
                G_msg = "CB Refer [" + Lr_jcbl.getCbreftype() + "-" + Lr_jcbl.getCbrefdate() + "-" + Lr_jcbl.getCbrefno() + "]";
                dumpLog(G_msg);
            }
        }
        rs_jcbl.close();
    }
}
