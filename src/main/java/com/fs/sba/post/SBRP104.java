/*
 * Splits mcq payment rows against confirmed jadvw rows. Each eligible mcq row of the customer is
 * deleted and reinserted as up to three rows: a fee part, a net withdraw part and the remainder,
 * with log rows written to lmcq and ljadvw. post() sets defaults and calls prepareTCC2, which
 * loads the disallowed pay types and creates the two work tables that sbrp104_1_SplitPayment
 * needs. Each split row's reference is queued in temp_refmcq. brp104_1_insertJCM reads that queue
 * to rebuild jcm rows against open jcdd balances, and the queue is emptied after every jadvw row.
 * Log sequence numbers and timestamps are kept in fields across calls.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JADVWContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCMContent;
import com.fs.dev.smart.db.LJADVWContent;
import com.fs.dev.smart.db.LMCQContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A poster whose fields carry run state between its methods, so the methods below depend on being
 * called in the order that post() and sbrp104_1_SplitPayment use.
 */
public class SBRP104 extends SBAPost
{
    /**
     * Scratch message text reused by several methods just before each log call.
     */
    private String prg_msg1;
    /**
     * Reset from the highest lmcq log sequence at the start of each sbrp104_1_SplitPayment call,
     * then raised by one for each tmp_mcq reference row, whether or not that row is split. The
     * before row and all after rows of one reference therefore share one number.
     */
    private int G_logseqno; 
    /**
     * Filled in prepareTCC2; mcq rows whose pay type is in this set are never split.
     */
    private String G_unusepaytype;
    /**
     * Set once in prepareTCC2, so every lmcq row written in a run carries the same log time, even
     * across repost passes.
     */
    private Timestamp G_logtime;
    /**
     * Remark suffixes appended to the fee part and the net withdraw part, in that order.
     */
    private String G_remark1;
    private String G_remark2;
    /**
     * Refreshed after the mcq loop of each jadvw row, so both ljadvw rows of that jadvw row share
     * one log time.
     */
    private Timestamp G_ljadvwtime;
    /**
     * Re-read from ljadvw only when the jadvw reference key changes, so consecutive split rows of
     * one reference share one log sequence.
     */
    private int G_ljadvwseqno;
    private BigDecimal G_ZERO = BigDecimal.ZERO;

    public SBRP104()
    {
        super("SBRP104");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBRP104");
    }
    
    /**
     * With any argument, runs mainpost on a single connection rather than a pool; with none,
     * prints usage. Any throwable ends the process with status 1, and an SQLException also prints
     * its error code. A normal return or the usage path exits with 0.
     */
    public static void main(String args[])
    {
        try
        {
            if(args.length > 0)
            {
                SBRP104 poster = new SBRP104();
                poster.setConnectionPool(false);
                poster.mainpost(args);
            }
            else
                usage();
        }
        catch(SQLException ex)
        {
            ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + ex.getErrorCode());
            System.exit(1);
        }
        catch(Throwable ex)
        {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
        System.exit(0);
    }

    public static void usage()
    {
        usage(com.fs.sba.post.SBRP104.class);
        usageInfo();
    }

    /**
     * Adds the repost flag option to the shared option list; post() treats a missing or empty flag
     * as 0.
     */
    public static void usageInfo()
    {
        JPoster.usageInfo();
        System.out.println("\t-repostflag [0=Normal, 1=Repost]");
    }

    /**
     * Rebuilds jcm for every distinct reference queued in temp_refmcq. The old jcm rows of the
     * reference are deleted first, so its own earlier matches do not count against jcdd
     * availability. Then each of its mcq rows, in cdseqno order, is spread over the open jcdd
     * rows. Rows inserted for one mcq row are seen by later C_SelJCMMCQ calls, so later mcq rows
     * only get what is left.
     */
    public void brp104_1_insertJCM(Connection conn, JADVWContent jadvw_rec) throws Exception
    {
        String _cdreftype = "";
        Date   _cdrefdate = null;
        String _cdrefno = "";
        int    _cdseqno = 0;
        BigDecimal _amt = G_ZERO;

        ResultSet rs_reftmp = C_SelTMPREFMCQ(conn);
        // The same reference can be queued once per split row, but the distinct select yields it
        // only once, so its jcm rows are rebuilt a single time.
        while(rs_reftmp.next())
        {
            _cdreftype = rs_reftmp.getString("s_cdreftype");
            _cdrefdate = rs_reftmp.getDate("s_cdrefdate");
            _cdrefno   = rs_reftmp.getString("s_cdrefno");
            Ex_DelJCM(conn, _cdreftype, _cdrefdate, _cdrefno);
            MCQContent mcq_rec = new MCQContent();
            mcq_rec.init(getGlobal());
            // Reads every mcq row of the reference with no pay type filter, so the fee, withdraw
            // and remainder rows just inserted are all matched.
            ResultSet rs_mcq = C_SelMCQ(conn, _cdreftype, _cdrefdate, _cdrefno);
            while(rs_mcq.next())
            {
                _cdseqno = rs_mcq.getInt("s_cdseqno");
                _amt     = rs_mcq.getBigDecimal("s_amt");
        
                mcq_rec.setCdreftype(_cdreftype);
                mcq_rec.setCdrefdate(_cdrefdate);
                mcq_rec.setCdrefno(_cdrefno);
                mcq_rec.setCdseqno(_cdseqno);
                mcq_rec.setAmt(_amt);
        
                JCMContent jcm_rec = new JCMContent();
                jcm_rec.init(getGlobal());
                jcm_rec.setCdreftype(mcq_rec.getCdreftype());
                jcm_rec.setCdrefdate(mcq_rec.getCdrefdate());
                jcm_rec.setCdrefno(mcq_rec.getCdrefno());
                jcm_rec.setCdseqno(mcq_rec.getCdseqno());
                // jcm_rec is reused for each jcdd row; only the fields set below change between
                // inserts.
                jcm_rec.setXchgmkt(jadvw_rec.getXchgmkt());
    
                // match the MCQ amount against the open JCDD balances
                JCDDContent jcdd_rec = new JCDDContent();
                jcdd_rec.init(getGlobal());
                ResultSet rs_jcdd = C_SelJCDD(conn, mcq_rec);
                while(rs_jcdd.next())
                {
                    jcdd_rec.fetchResult(rs_jcdd);
                    // Stops only when the remaining amount is below zero. At exactly zero the loop
                    // goes on, but the payamt worked out below is then zero or less and no row is
                    // inserted.
                    if(fsutil.lt(mcq_rec.getAmt(), G_ZERO)) break;
                    
                    BigDecimal _matchamt = G_ZERO;
                    _matchamt = C_SelJCMMCQ(conn, jcdd_rec);
                    // A sum over no jcm rows comes back as SQL NULL, which reaches here as null
                    // and is treated as nothing matched yet.
                    if(_matchamt == null) _matchamt = G_ZERO;

                    jcm_rec.setReftype(jcdd_rec.getReftype());
                    jcm_rec.setRefdate(jcdd_rec.getRefdate());
                    jcm_rec.setRefno(jcdd_rec.getRefno());
                    jcm_rec.setSeqno(jcdd_rec.getSeqno());
                
                    // payamt is the smaller of the amount left and the jcdd remainder not yet
                    // matched. Example: amount 100, first jcdd row remain 60 with 0 matched gives
                    // 60 and leaves 40. A second row with remain 80 and 30 matched has 50
                    // available, so it gets 40 and leaves 0.
                    if(fsutil.gt(mcq_rec.getAmt(),(jcdd_rec.getRemainamt().subtract(_matchamt))))
                        jcm_rec.setPayamt(jcdd_rec.getRemainamt().subtract(_matchamt));
                    else
                        jcm_rec.setPayamt(mcq_rec.getAmt());
                    
                    // Only positive matches become jcm rows, but the subtraction below runs on
                    // every pass.
                    if(fsutil.gt(jcm_rec.getPayamt(),G_ZERO)) jcm_rec.insert(conn);
                    mcq_rec.setAmt(mcq_rec.getAmt().subtract(jcm_rec.getPayamt()));
                }
                rs_jcdd.close();
            }
            rs_mcq.close();
        }
        rs_reftmp.close();
    }

    /**
     * The branch follows the repostflag property, not an argument of sbrp104_1_SplitPayment, so
     * post() must already have defaulted it or the equals call fails on null. Normal mode takes
     * unposted rows dated the posting date whose order date equals their ref date. Repost mode
     * filters by order date and account with no postdate test, so rows posted before are picked up
     * again.
     */
    public ResultSet C_SelJADVW(Connection conn,Date _postdate, String _account) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();

        knsql.append(" select * ");
        knsql.append("   from jadvw ");
        knsql.append("  where s_confirmflag = '1' ");
        if(getRepostflag().equals("0"))
        {
            knsql.append(" and s_postdate is null ");
            knsql.append(" and s_refdate   = ?s_refdate ");
            knsql.append(" and s_orderdate = s_refdate ");
            knsql.setParameter("s_refdate",_postdate);
        }
        else
        {
            knsql.append(" and s_orderdate = ?s_orderdate ");
            knsql.append(" and s_account   = ?s_account ");
            knsql.setParameter("s_orderdate",_postdate);
            knsql.setParameter("s_account",_account);
        }
        // Rows sharing a refno come out together, which keeps the ljadvw sequence reuse in
        // sbrp104_1_SplitPayment working.
        knsql.append(" order by s_refno,s_duedate ");
        return knsql.executeQuery(conn);
    }

    /**
     * Open jcdd items of one mcq reference, only those with remainamt above zero, in the order
     * that decides which items are paid first.
     */
    public ResultSet C_SelJCDD(Connection conn, MCQContent mcq_rec) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();

        knsql.append(" select * ");
        knsql.append("   from jcdd ");
        knsql.append("  where s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno ");
        knsql.append("    and s_remainamt > 0 ");
        knsql.append("  order by s_refno,s_seqno ");

        knsql.setParameter("cdreftype",mcq_rec.getCdreftype());
        knsql.setParameter("cdrefdate",mcq_rec.getCdrefdate());
        knsql.setParameter("cdrefno",mcq_rec.getCdrefno());

        return knsql.executeQuery(conn);
    }

    /**
     * Distinct cdrefdate and account pairs of CN references from the given repost number on the
     * posting date. transtype2 is compared as text.
     */
    public ResultSet C_SelJCDM(Connection conn,String _repostno) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();

        knsql.append(" select distinct s_cdrefdate,s_account ");
        knsql.append("   from jcdm ");
        knsql.append("  where s_repostdate = ?repostdate ");
        knsql.append("    and s_repostno = ?repostno ");
        knsql.append("    and s_reposttype = 'RP' ");
        knsql.append("    and s_cdreftype = 'CN' ");
        knsql.append("    and s_transtype2 < '6' ");
        knsql.append(" order by 1 ,2 ");

        knsql.setParameter("repostdate",getPostdate());
        knsql.setParameter("repostno",_repostno);

        return knsql.executeQuery(conn);
    }

    /**
     * Total already paid to one jcdd item, summed over all jcm rows with its key; returns null
     * when no such rows exist.
     */
    public BigDecimal C_SelJCMMCQ(Connection conn,JCDDContent jcdd_rec) throws Exception
    {
        BigDecimal result = BigDecimal.ZERO;

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();
        knsql.append(" select sum(s_payamt) r_payamt");
        knsql.append("   from jcm ");
        knsql.append("  where s_reftype   = ?reftype ");
        knsql.append("    and s_refdate   = ?refdate ");
        knsql.append("    and s_refno     = ?refno ");
        knsql.append("    and s_seqno     = ?seqno ");
        knsql.setParameter("reftype",jcdd_rec.getReftype());
        knsql.setParameter("refdate",jcdd_rec.getRefdate());
        knsql.setParameter("refno",jcdd_rec.getRefno());
        knsql.setParameter("seqno",jcdd_rec.getSeqno());

        log(knsql.getSQL());

        ResultSet rs = knsql.executeQuery(conn);
        // Aggregate queries return one row even when nothing matches, so result is overwritten
        // with that row's value, null included.
        if(rs.next()) result = rs.getBigDecimal("r_payamt");
        rs.close();
        return result;
    }

    /**
     * All mcq rows of one reference in cdseqno order, used by the jcm rebuild.
     */
    public ResultSet C_SelMCQ(Connection conn,String _cdreftype,Date _cdrefdate,String _cdrefno) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();

        knsql.append(" select s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_amt ");
        knsql.append("   from mcq ");
        knsql.append("  where s_cdreftype     = ?cdreftype ");
        knsql.append("    and s_cdrefdate     = ?cdrefdate ");
        knsql.append("    and s_cdrefno       = ?cdrefno ");
        knsql.append("  order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno ");

        knsql.setParameter("cdreftype",_cdreftype);
        knsql.setParameter("cdrefdate",_cdrefdate);
        knsql.setParameter("cdrefno",_cdrefno);

        return knsql.executeQuery(conn);
    }

    /**
     * Reads the tmp_mcq snapshot taken in prepareTCC2, so rows inserted or deleted later in the
     * run do not change what this returns. The jadvw order date is matched to cdrefdate and its
     * due date to settledate.
     */
    public ResultSet C_SelMCQ1(Connection conn,JADVWContent jadvw_rec) throws Exception
    {
        String tabname = getTableName(conn,"tmp_mcq");

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();
	
        knsql.append(" select distinct s_cdreftype,s_cdrefdate,s_cdrefno,s_paytype ");
        knsql.append("   from " + tabname + " ");
        knsql.append("  where s_custacct     = ?custacct ");
        knsql.append("    and s_custcode     = ?custcode ");
        knsql.append("    and s_cdrefdate    = ?cdrefdate ");
        knsql.append("    and s_settledate   = ?settledate ");
        knsql.append("  order by s_cdreftype,s_cdrefdate,s_cdrefno ");

        knsql.setParameter("custacct",jadvw_rec.getCustacct());
        knsql.setParameter("custcode",jadvw_rec.getCustcode());
        knsql.setParameter("cdrefdate",jadvw_rec.getOrderdate());
        knsql.setParameter("settledate",jadvw_rec.getDuedate());

        return knsql.executeQuery(conn);
    }

    /**
     * Re-reads the live mcq row for a snapshot reference. sbrp104_1_SplitPayment uses only the
     * first row, and finds nothing once an earlier split has deleted the original.
     */
    public ResultSet C_SelMCQ2(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _paytype, Date _duedate) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();

        knsql.append(" select * ");
        knsql.append("   from mcq ");
        knsql.append("  where s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate  = ?cdrefdate ");
        knsql.append("    and s_cdrefno    = ?cdrefno ");
        knsql.append("    and s_paytype    = ?paytype ");
        knsql.append("    and s_settledate   = ?settledate ");
        knsql.append("    and ((s_transtype1 = '1' and s_transtype2 <= '6') ");
        knsql.append("     or (s_transtype1  = '6' and s_transtype2 <= '4')) ");
        knsql.append("  order by s_cdreftype,s_cdrefdate,s_cdrefno ");
        
        knsql.setParameter("cdreftype",_cdreftype);
        knsql.setParameter("cdrefdate",_cdrefdate);
        knsql.setParameter("cdrefno",_cdrefno);
        knsql.setParameter("paytype",_paytype);
        knsql.setParameter("settledate",_duedate);

        return knsql.executeQuery(conn);
    }

    /**
     * Repost numbers in rtr for the posting date whose number equals the trn run number of type RP
     * for that date. The equals comparison needs the subquery to return at most one row.
     */
    public ResultSet C_SelRTR(Connection conn) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();
        knsql.append(" select distinct s_repostno ");
        knsql.append("   from rtr ");
        knsql.append("  where s_repostdate = ?repostdate ");
        knsql.append("    and s_repostno = (select s_runno from trn ");
        knsql.append("                       where s_runtype = 'RP' ");
        knsql.append("                         and s_rundate = ?rundate ) ");

        knsql.setParameter("repostdate",getPostdate());
        knsql.setParameter("rundate",getPostdate());

        return knsql.executeQuery(conn);
    }

    /**
     * No parameters are bound here, so the query relies only on the table having been filled by
     * Ex_InsTMPREFMCQ.
     */
    public ResultSet C_SelTMPREFMCQ(Connection conn) throws Exception
    {
        String tabname = getTableName(conn,"temp_refmcq");

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.append(" select distinct s_cdreftype,s_cdrefdate,s_cdrefno ");
        knsql.append("   from " + tabname + " ");
        return knsql.executeQuery(conn);
    }

    /**
     * Creates an empty work table with mcq's four key columns by selecting with an always false
     * condition. Informix takes the into temp clause at the end; other databases get select into
     * before from.
     */
    public int create_temp_refmcq(Connection conn) throws Exception
    {
        boolean informix = KN0001.isINFORMIX(conn);
        String tabname = getTableName(conn,"temp_refmcq");

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();
        knsql.append(" select s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno ");
        if(!informix) knsql.append("into " + tabname + " ");
        knsql.append("   from mcq ");
        knsql.append("  where 1 <> 1 ");
        if(informix) knsql.append(" into temp " + tabname + " with no log");
        return knsql.executeUpdate(conn);
    }

    /**
     * Takes the snapshot that C_SelMCQ1 scans: mcq rows with pay type 02 or 60 and the same
     * transtype filter used in C_SelMCQ2.
     */
    public int create_tmp_mcq(Connection conn) throws Exception
    {
        boolean informix = KN0001.isINFORMIX(conn);
        String tabname = getTableName(conn,"tmp_mcq");

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();
        knsql.append(" select s_custacct,s_custcode,s_cdreftype,s_cdrefdate,s_cdrefno, ");
        knsql.append("        s_settledate,s_paytype ");
        if(!informix) knsql.append("into " + tabname + " ");
        knsql.append("   from mcq ");
        knsql.append("  where s_paytype in ('02','60') ");
        knsql.append("    and ((s_transtype1 = '1' and s_transtype2 <= '6') or ");
        knsql.append("         (s_transtype1 = '6' and s_transtype2 <= '4')) ");
        if(informix) knsql.append(" into temp " + tabname + " with no log");
        return knsql.executeUpdate(conn);
    }

    /**
     * Removes every jcm row of one reference, across all its cdseqno values.
     */
    public int Ex_DelJCM(Connection conn,String _cdreftype,Date _cdrefdate,String _cdrefno) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
	
        knsql.append(" delete jcm ");
        knsql.append("  where s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno ");

        knsql.setParameter("cdreftype",_cdreftype);
        knsql.setParameter("cdrefdate",_cdrefdate);
        knsql.setParameter("cdrefno",_cdrefno);

        return knsql.executeUpdate(conn);
    }

    /**
     * Deletes exactly one mcq row, keyed by reference, pay type and cdseqno.
     */
    public int Ex_DelMCQ(Connection conn, MCQContent mcq_rec) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.clear();

        knsql.append(" delete mcq ");
        knsql.append("  where s_cdreftype = ?cdreftype ");
        knsql.append("    and s_cdrefdate = ?cdrefdate ");
        knsql.append("    and s_cdrefno   = ?cdrefno ");
        knsql.append("    and s_paytype   = ?paytype ");
        knsql.append("    and s_cdseqno   = ?cdseqno ");

        knsql.setParameter("cdreftype",mcq_rec.getCdreftype());
        knsql.setParameter("cdrefdate",mcq_rec.getCdrefdate());
        knsql.setParameter("cdrefno",mcq_rec.getCdrefno());
        knsql.setParameter("paytype",mcq_rec.getPaytype());
        knsql.setParameter("cdseqno",mcq_rec.getCdseqno());

        return knsql.executeUpdate(conn);
    }

    /**
     * Empties the queue after each jadvw row, so the next jcm rebuild covers only that row's
     * references.
     */
    public int Ex_DelTMPREFMCQ(Connection conn) throws Exception
    {
        String tabname = getTableName(conn,"temp_refmcq");

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.clearParameters();
        knsql.append(" delete from " + tabname + " ");
        return knsql.executeUpdate(conn);
    }

    /**
     * Positional insert, so the value order must stay the column order of create_temp_refmcq:
     * cdreftype, cdrefdate, cdrefno, cdseqno.
     */
    public int Ex_InsTMPREFMCQ(Connection conn, MCQContent mcq_rec) throws Exception
    {
        String tabname = getTableName(conn,"temp_refmcq");

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.append(" insert into " + tabname + " ");
        knsql.append(" values(?cdreftype,?cdrefdate,?cdrefno,?cdseqno) ");
        knsql.setParameter("cdreftype",mcq_rec.getCdreftype());
        knsql.setParameter("cdrefdate",mcq_rec.getCdrefdate());
        knsql.setParameter("cdrefno",mcq_rec.getCdrefno());
        knsql.setParameter("cdseqno",mcq_rec.getCdseqno());
        return knsql.executeUpdate(conn);
    }

    /**
     * Writes the postdate already set on the record. In normal mode this takes the row out of
     * later runs, since C_SelJADVW then wants postdate to be null.
     */
    public int Ex_UpdJADVW(Connection conn,JADVWContent jadvw_rec) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        knsql.clear();

        knsql.append(" update jadvw set s_postdate = ?postdate ");
        knsql.append("  where s_reftype   = ?reftype ");
        knsql.append("    and s_refdate   = ?refdate ");
        knsql.append("    and s_refno     = ?refno ");
        knsql.append("    and s_orderdate = ?orderdate ");
        knsql.append("    and s_duedate   = ?duedate ");

        knsql.setParameter("postdate",jadvw_rec.getPostdate());
        knsql.setParameter("reftype",jadvw_rec.getReftype());
        knsql.setParameter("refdate",jadvw_rec.getRefdate());
        knsql.setParameter("refno",jadvw_rec.getRefno());
        knsql.setParameter("orderdate",jadvw_rec.getOrderdate());
        knsql.setParameter("duedate",jadvw_rec.getDuedate());
    
        return knsql.executeUpdate(conn);
    }

    @Override
    public String fetchVersion()
    {
        return super.fetchVersion() + com.fs.sba.post.SBRP104.class + "=$Revision: 1.1 $\n";
    }

    public String getInformation()
    {
        return "Post of SBRP104";
    }

    /**
     * Null until post() or a caller sets it.
     */
    public String getRepostflag()
    {
        return getProperty("repostflag");
    }

    /**
     * Defaults must be set before prepareTCC2 and the split, because C_SelJADVW reads the flag. A
     * normal run passes an empty account, which C_SelJADVW ignores in that mode. Returns 1
     * whenever it completes; failures come out as exceptions.
     */
    public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception
    {
        log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

        if(getPostdate() == null) setPostdate(PS.KNDATE.toString());
        if(getRepostflag() == null || getRepostflag().length() == 0) setRepostflag("0");

        prepareTCC2(conn);
        if(fsutil.eq(getRepostflag(),"0"))
            sbrp104_1_SplitPayment(conn, getPostdate(), getRepostflag(), "");
        else
            sbrp104_1_mainrepost(conn);

        log("End for Process.");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

        return(1);
    }

    /**
     * Must run before any split: it fills the disallowed pay type list and the log time, and
     * creates tmp_mcq and temp_refmcq.
     */
    public void prepareTCC2(Connection conn) throws Exception
    {
        G_unusepaytype = dblib.getTCC2String(conn,"PAYTYPENOTALLOW","ADVWD",PS.KNDATE);
        G_logtime = BeanUtility.getCurrentTimestamp();
        G_remark1 = " Split for Advance Withdraw Fee";
        G_remark2 = " Split for Advance Withdraw Amt";

        create_tmp_mcq(conn);
        create_temp_refmcq(conn);
    }

    /**
     * Highest cdseqno of the reference across all pay types. With no matching rows, max still
     * returns one row holding NULL, which getInt reads as 0, so the abort branch runs only when no
     * row comes back at all.
     */
    public int sbrp104_1_getMaxCDseqno(Connection conn, MCQContent mcq_rec) throws Exception
    {
        int result = 0;
        KnSQL knsql = new KnSQL(this);
        knsql.append(" select max(s_cdseqno) maxcdseqno");
        knsql.append("   from mcq ");
        knsql.append("  where s_cdrefdate = ?s_cdrefdate ");
        knsql.append("    and s_cdrefno   = ?s_cdrefno ");
        knsql.append("    and s_cdreftype = ?s_cdreftype ");
        knsql.setParameter("s_cdrefdate",mcq_rec.getCdrefdate());
        knsql.setParameter("s_cdrefno",mcq_rec.getCdrefno());
        knsql.setParameter("s_cdreftype",mcq_rec.getCdreftype());

        ResultSet rs = knsql.executeQuery(conn);
        if(rs != null && rs.next())
            result = rs.getInt("maxcdseqno");
        else
        {
            prg_msg1 = "Error!! can not find MCQ Cdrefer=" + mcq_rec.getCdreftype() + "-" + bformat.formatDate(mcq_rec.getCdrefdate(),"yyyyMMdd") + "-" + mcq_rec.getCdrefno();
            log(prg_msg1);
            abort();
        }
        rs.close();
        return result;
    }

    /**
     * Copies the jadvw record into an ljadvw log row with a fixed user id, action U, the per-row
     * log time and the caller's sequence and flag.
     */
    public void sbrp104_1_insertLJADVW(Connection conn, JADVWContent jadvw_rec, int _logseqno, String _logoldflag) throws Exception    
    {
        LJADVWContent ljadvw_rec = new LJADVWContent();
        ljadvw_rec.init(getGlobal());
        ljadvw_rec.retain(jadvw_rec);
        ljadvw_rec.setLoguserid("9999999999");
        ljadvw_rec.setLoguserbranch(getUserbranch());
        ljadvw_rec.setLogsysdate(G_ljadvwtime);
        ljadvw_rec.setLogprogname(getProgram());
        ljadvw_rec.setLogeditdate(PS.KNDATE);
        ljadvw_rec.setLogaction("U");
        ljadvw_rec.setLogseqno(_logseqno);
        ljadvw_rec.setLogoldflag(_logoldflag);
        ljadvw_rec.insert(conn);
    }

    /**
     * Same log copy for mcq into lmcq, stamped with the run-wide log time.
     */
    public void sbrp104_1_insertLMCQ(Connection conn,MCQContent mcq_rec,int _logseqno,String _logoldflag) throws Exception
    {
        LMCQContent lmcq_rec = new LMCQContent();
        lmcq_rec.init(getGlobal());
        lmcq_rec.retain(mcq_rec);
        lmcq_rec.setLoguserid("9999999999");
        lmcq_rec.setLoguserbranch(getUserbranch());
        lmcq_rec.setLogsysdate(G_logtime);
        lmcq_rec.setLogprogname(getProgram());
        lmcq_rec.setLogeditdate(PS.KNDATE);
        lmcq_rec.setLogaction("U");
        lmcq_rec.setLogseqno(_logseqno);
        lmcq_rec.setLogoldflag(_logoldflag);
        lmcq_rec.insert(conn);
    }
    
    /**
     * For each repost number, runs the split once per distinct cdrefdate and account pair. The rtr
     * and jcdm result sets stay open while the split runs its own queries on the same connection.
     */
    public void sbrp104_1_mainrepost(Connection conn) throws Exception
    {
        prg_msg1 = "Start Repost " + getPostdate() + " Advance DEP/WD " + BeanUtility.getCurrentTimestamp();
        log(prg_msg1);
        String _repostno = null;
        Date   _cdrefdate = null;
        String _account = "";

        ResultSet rs_rtr = C_SelRTR(conn);
        while(rs_rtr.next())
        {
            _repostno = rs_rtr.getString("s_repostno");
            ResultSet rs_jcdm = C_SelJCDM(conn,_repostno);
            while(rs_jcdm.next())
            {
                _cdrefdate = rs_jcdm.getDate("s_cdrefdate");
                _account   = rs_jcdm.getString("s_account");
                prg_msg1 = "REFDATE=" + _cdrefdate + " " + _account;
                log(prg_msg1);
                sbrp104_1_SplitPayment(conn,_cdrefdate,"1",_account);
            }
            rs_jcdm.close();
        }
        rs_rtr.close();
        prg_msg1 = "End Repost " + getPostdate() + " Advance DEP/WD, " + BeanUtility.getCurrentTime();
        log(prg_msg1);
    }

    /**
     * For each jadvw row, fee plus VAT and the net withdraw amount are taken in turn from the
     * customer's mcq rows until both reach zero. Example: original row amt 1000, cdseqno 1, pay
     * type 02; fee 30 plus VAT 2; netwd 500; txtype W. keep3 is a 09 row of 32 with cdseqno 1.
     * keep1 is an 01 row of 500 with cdseqno 2. keep2 is a 02 row of 468 with cdseqno 3. Then the
     * loop breaks.
     */
    public void sbrp104_1_SplitPayment(Connection conn, Date _postdate, String _repostflag, String _account) throws Exception
    {
        prg_msg1 = "Start Process Post Split for Advance Withdraw.. ";
        log(prg_msg1);
        G_logseqno = dblib.getMaxLogseqno(conn,"lmcq");
        String logoldflag = null;
        String keep_reftype = null;
        Date   keep_refdate = null;
        String keep_refno = null;
        String _feerec = "0";
        String _wdrec = "0";
        String _cdreftype = "";
        Date   _cdrefdate = null;
        String _cdrefno = "";
        String _paytype = "";
        
        JADVWContent jadvw_rec = new JADVWContent();
        jadvw_rec.init(getGlobal());
        JADVWContent jadvw_keep = new JADVWContent();
        jadvw_keep.init(getGlobal());

        ResultSet rs_jadvw = C_SelJADVW(conn,_postdate,_account);
        while(rs_jadvw.next())
        {
            // jadvw_rec is the working copy whose amounts are used up below. jadvw_keep keeps the
            // fetched values and is the row later stamped and updated.
            jadvw_rec.fetchResult(rs_jadvw);
            jadvw_keep.fetchResult(rs_jadvw);
            _feerec = "0";
            _wdrec = "0";
        
            // Folds VAT into the fee on the working copy only, so the fee part takes fee plus VAT.
            jadvw_rec.setFeeamt(jadvw_rec.getFeeamt().add(jadvw_rec.getVatamt()));
            ResultSet rs_mcq = C_SelMCQ1(conn,jadvw_rec);
            while(rs_mcq.next())
            {
                _cdreftype = rs_mcq.getString("s_cdreftype");
                _cdrefdate = rs_mcq.getDate("s_cdrefdate");
                _cdrefno = rs_mcq.getString("s_cdrefno");
                _paytype = rs_mcq.getString("s_paytype");
            
                // Raised per snapshot reference even when that reference is skipped, so log
                // sequences can have gaps.
                G_logseqno++;
                MCQContent mcq_ref = new MCQContent();
                mcq_ref.init(getGlobal());
                MCQContent mcq_rec = new MCQContent();
                mcq_rec.init(getGlobal());
                MCQContent mcq_keep3 = new MCQContent();
                mcq_keep3.init(getGlobal());
                MCQContent mcq_keep1 = new MCQContent();
                mcq_keep1.init(getGlobal());
                MCQContent mcq_keep2 = new MCQContent();
                mcq_keep2.init(getGlobal());

                ResultSet rs_mcq2 = C_SelMCQ2(conn,_cdreftype,_cdrefdate,_cdrefno,_paytype,jadvw_rec.getDuedate());
                // Five copies of the same row: mcq_rec stays as the original, keep3 becomes the
                // fee part, keep1 the withdraw part and keep2 the remainder.
                if(rs_mcq2.next())
                {
                    mcq_rec.fetchResult(rs_mcq2);
                    mcq_keep3.fetchResult(rs_mcq2);
                    mcq_keep1.fetchResult(rs_mcq2);
                    mcq_keep2.fetchResult(rs_mcq2);
                    mcq_ref.fetchResult(rs_mcq2);
                    rs_mcq2.close();
                
                    // Splitting goes on only while some fee or withdraw amount is still owed.
                    if(fsutil.gt(((jadvw_rec.getFeeamt()).add(jadvw_rec.getNetwdamt())),G_ZERO))
                    {
                        // Rows whose pay type is disallowed or that already have a printdate are
                        // left untouched.
                        if(!butil.isInset(mcq_rec.getPaytype(),G_unusepaytype) && mcq_rec.getPrintdate() == null)
                        {
                            _feerec = "0";
                            _wdrec = "0";
                            logoldflag = "1";
                            // Flag 1 marks the log row of the original; the rows written after the
                            // delete carry flag 0.
                            sbrp104_1_insertLMCQ(conn,mcq_rec,G_logseqno,logoldflag);
                            logoldflag = "0";
                            // The original goes before its split rows come in: the delete matches
                            // by reference, the original pay type, which the remainder keeps, and
                            // the cdseqno, which the fee part keeps.
                            Ex_DelMCQ(conn,mcq_rec);
                        
                            if(fsutil.gt(jadvw_rec.getFeeamt(),G_ZERO))
                            {
                                mcq_keep3.setPaytype("09");
                                // If the row cannot cover the fee, keep3 keeps the full original
                                // amount and the rest of the fee moves on. Example: row 20 against
                                // fee 32 gives a 09 row of 20 and leaves fee 12 for the next
                                // reference.
                                if(fsutil.ge(mcq_rec.getAmt(),jadvw_rec.getFeeamt()))
                                {
                                    mcq_keep3.setAmt(jadvw_rec.getFeeamt());
                                    mcq_keep3.setRemark(mcq_rec.getRemark() + G_remark1);
                                    jadvw_rec.setFeeamt(G_ZERO);
                                }
                                else
                                {
                                    jadvw_rec.setFeeamt(jadvw_rec.getFeeamt().subtract(mcq_rec.getAmt()));
                                    mcq_keep3.setRemark(mcq_rec.getRemark() + G_remark1);
                                }
                            
                                _feerec = "1";
                                // The fee and withdraw parts settle on the jadvw ref date; the
                                // remainder keeps the original settledate.
                                mcq_keep3.setSettledate(jadvw_rec.getRefdate());
                            
                                // Whatever the fee part took is removed from both the withdraw
                                // base and the remainder. With the whole row used as fee, both
                                // become 0, so no withdraw or remainder row follows.
                                mcq_keep1.setAmt(mcq_keep1.getAmt().subtract(mcq_keep3.getAmt()));
                                mcq_keep2.setAmt(mcq_keep1.getAmt());

                                prg_msg1 = "cdseqno=" + mcq_keep3.getCdseqno() + " amt=" + mcq_keep3.getAmt() + " pay=" + mcq_keep3.getPaytype() + " remark=" + mcq_keep3.getRemark();
                                log(prg_msg1);
                                mcq_keep3.insert(conn);
                                sbrp104_1_insertLMCQ(conn,mcq_keep3,G_logseqno,logoldflag);
                                Ex_InsTMPREFMCQ(conn,mcq_keep3);
                            }
                        
                            // keep3 reuses the original cdseqno. keep1 therefore needs a new
                            // number, and keep3 is in by now, so max + 1 does not collide with it.
                            if(_feerec.equals("1"))
                            {
                                //get next cdseqno
                                int newseq = sbrp104_1_getMaxCDseqno(conn,mcq_rec);
                                newseq = newseq + 1 ;
                                mcq_keep1.setCdseqno(newseq);
                            }
 
                            // With no fee part, keep1 keeps the original cdseqno, since the
                            // renumbering above is skipped.
                            if(fsutil.gt(jadvw_rec.getNetwdamt(),G_ZERO) && fsutil.gt(mcq_keep1.getAmt(),G_ZERO))
                            {
                                if(jadvw_rec.getTxtype().equals("W"))
                                    mcq_keep1.setPaytype("01");
                                else
                                    mcq_keep1.setPaytype("63");
                                    
                                // The withdraw part is the smaller of keep1's amount and the net
                                // withdraw still owed; any shortfall stays on the working copy for
                                // the next reference.
                                if(fsutil.ge(mcq_keep1.getAmt(),jadvw_rec.getNetwdamt()))
                                {
                                    mcq_keep1.setAmt(jadvw_rec.getNetwdamt());
                                    mcq_keep1.setRemark(mcq_keep1.getRemark() + G_remark2);
                                    jadvw_rec.setNetwdamt(G_ZERO);
                                }
                                else
                                {
                                    jadvw_rec.setNetwdamt(jadvw_rec.getNetwdamt().subtract(mcq_keep1.getAmt()));
                                    mcq_keep1.setRemark(mcq_keep1.getRemark()+G_remark2);
                                }
                                _wdrec = "1";
                                // The remainder is what is left after both parts.
                                mcq_keep2.setAmt(mcq_keep2.getAmt().subtract(mcq_keep1.getAmt()));
                                prg_msg1 = "cdseqno=" + mcq_rec.getCdseqno() + " amt=" + mcq_rec.getAmt() + " pay=" + mcq_rec.getPaytype() + " remark=" + mcq_rec.getRemark();
                                log(prg_msg1);
                                mcq_keep1.setSettledate(jadvw_rec.getRefdate());
                                mcq_keep1.insert(conn);
                                sbrp104_1_insertLMCQ(conn,mcq_keep1,G_logseqno,logoldflag);
                                Ex_InsTMPREFMCQ(conn,mcq_keep1);
                            }
                        
                            if(_feerec.equals("1") || _wdrec.equals("1"))
                            {
                                // keep3 or keep1 holds the original cdseqno, and any keep1 has
                                // already been inserted, so the max now includes it and keep2 gets
                                // the next number. With original cdseqno 1, this gives keep3 = 1,
                                // keep1 = 2 and keep2 = 3.
                                int newseq = sbrp104_1_getMaxCDseqno(conn,mcq_rec);
                                newseq = newseq + 1 ;
                                mcq_keep2.setCdseqno(newseq);
                            }
            
                            // A zero remainder is not inserted, even though it was given a new
                            // cdseqno above.
                            if(fsutil.gt(mcq_keep2.getAmt(),G_ZERO))
                            {
                                prg_msg1 = "cdseqno=" + mcq_keep2.getCdseqno() + " amt=" + mcq_keep2.getAmt() + " pay=" + mcq_keep2.getPaytype() + " remark=" + mcq_keep2.getRemark();
                                log(prg_msg1);
                                mcq_keep2.insert(conn);
                                sbrp104_1_insertLMCQ(conn,mcq_keep2,G_logseqno,logoldflag);
                                Ex_InsTMPREFMCQ(conn,mcq_keep2);
                            }
                        }
                    }
                    // Ends the reference loop for this jadvw row once fee and withdraw are fully
                    // covered; the rest of the snapshot references are not read.
                    if(fsutil.le(jadvw_rec.getFeeamt().add(jadvw_rec.getNetwdamt()),G_ZERO)) break;
                }
                rs_mcq2.close();
            }
            rs_mcq.close();
            G_ljadvwtime = BeanUtility.getCurrentTimestamp();
            log("RCC6"+_feerec);

            // Only jadvw rows that produced a split are logged and stamped; the others keep a null
            // postdate.
            if(_feerec.equals("1") || _wdrec.equals("1"))
            {
                logoldflag = "1";
                // keep_* start as null, so the first split row always reads a fresh ljadvw
                // sequence.
                if(keep_reftype == null || keep_refdate == null || keep_refno == null ||
                   !fsutil.eq(jadvw_keep.getReftype(),keep_reftype) ||
                   !fsutil.eq(jadvw_keep.getRefdate(),keep_refdate) ||
                   !fsutil.eq(jadvw_keep.getRefno(),keep_refno))
                {
                    G_ljadvwseqno = dblib.getMaxLogseqno(conn,"ljadvw");
                    keep_reftype  = jadvw_keep.getReftype();
                    keep_refdate  = jadvw_keep.getRefdate();
                    keep_refno    = jadvw_keep.getRefno();
                }
                // The working copy, with its reduced amounts, is logged with flag 1; the stamped
                // copy follows with flag 0 after the update.
                sbrp104_1_insertLJADVW(conn,jadvw_rec,G_ljadvwseqno,logoldflag);
                logoldflag = "0";
                // Stamped with the same KNDATE value that post() uses as the default posting date,
                // not with the date argument of this method.
                jadvw_keep.setPostdate(PS.KNDATE);
                Ex_UpdJADVW(conn,jadvw_keep);
                sbrp104_1_insertLJADVW(conn,jadvw_keep,G_ljadvwseqno,logoldflag);
            }
            // Called for every jadvw row; when nothing was split the queue is empty and no jcm
            // work is done.
            brp104_1_insertJCM(conn,jadvw_keep);
            Ex_DelTMPREFMCQ(conn);
        }
        rs_jadvw.close();
    }

    public void setRepostflag(String _repostflag)
    {
        setProperty("repostflag", _repostflag);
    }
}
