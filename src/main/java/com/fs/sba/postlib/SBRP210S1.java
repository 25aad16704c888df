/*
 * Posts settlement amounts against the jcdd detail rows and the jcdm header of one cd reference
 * held in an MCQContent. post_updcn first reads the jcm rows for that reference and its sequence
 * number, and for each one it subtracts the row's payamt from the matching jcdd row and from jcdm.
 * When no jcm row exists, KN_FAST picks the path: at "1" remainamt is set to zero in both tables
 * for the whole reference; otherwise the MCQ amount is spread over the jcdd rows and the total is
 * taken off jcdm. initial builds an SBRP220S1 helper that carries this unit's global bean, program
 * name, user id and branch.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCMContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

public class SBRP210S1 extends SBAPostUnit
{
    /**
     * Shared zero used as the start of the running sums and in comparisons; BigDecimal is
     * immutable, so add and subtract return new values and never change it.
     */
    private BigDecimal G_ZERO = BigDecimal.ZERO;
    /**
     * Placeholder helper built with a null global bean; initial replaces it with an instance that
     * shares this unit's context.
     */
    private SBRP220S1 sbrp220 = new SBRP220S1();
    /**
     * Chooses the no-jcm path in post_updcn: "1" zeroes remainamt, any other value runs the amount
     * allocation loop. Nothing in this class reassigns it.
     */
    private String KN_FAST = "1";

    public SBRP210S1() 
    {
        this(null);
    }
    
    public SBRP210S1(GlobalBean global)
    {
        super("SBRP210S1");
        setGlobalBean(global);
    }
    
    /** cursor: C_SelJCDD1 */
    private ResultSet C_SelJCDD1(Connection conn, MCQContent Lr_MCQ)
        throws Exception
    {
        // Selects every jcdd row for the three-part cd reference of the MCQ record. There is no
        // ORDER BY, so the allocation loop meets rows in whatever order the database returns them.
        KnSQL knsql = new KnSQL(this);
        knsql.append ("select * ");
        knsql.append ("  from jcdd ");
        knsql.append (" where s_cdreftype = ?cdreftype ");
        knsql.append ("   and s_cdrefdate = ?cdrefdate ");
        knsql.append ("   and s_cdrefno   = ?cdrefno ");
        knsql.setParameter ("cdreftype", Lr_MCQ.getCdreftype());
        knsql.setParameter ("cdrefdate", Lr_MCQ.getCdrefdate());
        knsql.setParameter ("cdrefno",   Lr_MCQ.getCdrefno());

        return knsql.executeQuery(conn);
    }

    /** cursor: C_SelJCM1 */
    private ResultSet C_SelJCM1(Connection conn, MCQContent Lr_MCQ) 
        throws Exception
    {
        // Also filters on the cd sequence number and returns only the key columns and payamt that
        // post_updcn needs to drive its updates.
        KnSQL knsql = new KnSQL(this);
        knsql.append ("select s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_reftype,s_refdate,s_refno,s_seqno,s_payamt,s_xchgmkt ");
        knsql.append ("  from jcm ");
        knsql.append (" where s_cdreftype = ?cdreftype ");
        knsql.append ("   and s_cdrefdate = ?cdrefdate ");
        knsql.append ("   and s_cdrefno   = ?cdrefno ");
        knsql.append ("   and s_cdseqno   = ?cdseqno ");
        knsql.setParameter ("cdreftype", Lr_MCQ.getCdreftype());
        knsql.setParameter ("cdrefdate", Lr_MCQ.getCdrefdate());
        knsql.setParameter ("cdrefno",   Lr_MCQ.getCdrefno());
        knsql.setParameter ("cdseqno",   Lr_MCQ.getCdseqno());

        return knsql.executeQuery(conn);
    }

    /** execution block to perform update jcdd1 */
    private void Ex_UpdJCDD1(Connection conn, JCMContent jcm_rec, MCQContent Lr_MCQ)
        throws Exception
    {
        // Takes one jcm row's payamt off the jcdd detail row that matches both the MCQ cd
        // reference and the jcm row's own reftype, refdate, refno and seqno; s_cdseqno is not part
        // of this key.
        KnSQL knsql = new KnSQL(this);
        knsql.append ("update jcdd ");
        knsql.append ("   set s_remainamt = s_remainamt - ?remainamt ");
        knsql.append (" where s_cdreftype = ?cdreftype  ");
        knsql.append ("   and s_cdrefdate = ?cdrefdate  ");
        knsql.append ("   and s_cdrefno   = ?cdrefno  ");
        knsql.append ("   and s_reftype   = ?reftype  ");
        knsql.append ("   and s_refdate   = ?refdate  ");
        knsql.append ("   and s_refno     = ?refno  ");
        knsql.append ("   and s_seqno     = ?seqno  ");
        knsql.setParameter ("remainamt", jcm_rec.getPayamt());
        knsql.setParameter ("cdreftype", Lr_MCQ.getCdreftype());
        knsql.setParameter ("cdrefdate", Lr_MCQ.getCdrefdate());
        knsql.setParameter ("cdrefno",   Lr_MCQ.getCdrefno());
        knsql.setParameter ("reftype",   jcm_rec.getReftype());
        knsql.setParameter ("refdate",   jcm_rec.getRefdate());
        knsql.setParameter ("refno",     jcm_rec.getRefno());
        knsql.setParameter ("seqno",     jcm_rec.getSeqno());

        knsql.executeUpdate(conn);
    }

    /** execution block to perform update jcdd2 */
    private void Ex_UpdJCDD2(Connection conn, MCQContent Lr_MCQ) 
        throws Exception
    {
        // Sets remainamt to 0 on every jcdd row of the MCQ cd reference, whatever its current
        // value.
        KnSQL knsql = new KnSQL(this);
        knsql.append ("update jcdd ");
        knsql.append ("   set s_remainamt = 0 ");
        knsql.append (" where s_cdreftype = ?cdreftype  ");
        knsql.append ("   and s_cdrefdate = ?cdrefdate  ");
        knsql.append ("   and s_cdrefno   = ?cdrefno  ");
        knsql.setParameter ("cdreftype", Lr_MCQ.getCdreftype());
        knsql.setParameter ("cdrefdate", Lr_MCQ.getCdrefdate());
        knsql.setParameter ("cdrefno",   Lr_MCQ.getCdrefno());

        knsql.executeUpdate(conn);
    }

    /** execution block to perform update jcdd3 */
    private void Ex_UpdJCDD3(Connection conn, JCDDContent jcdd_rec)
        throws Exception
    {
        // Subtracts whatever remainamt jcdd_rec holds at call time, with all parameters taken from
        // jcdd_rec; post_updcn calls it after lowering that field by the allocated share.
        KnSQL knsql = new KnSQL(this);
        knsql.append ("update jcdd ");
        knsql.append ("   set s_remainamt = s_remainamt - ?remainamt ");
        knsql.append (" where s_cdreftype = ?cdreftype  ");
        knsql.append ("   and s_cdrefdate = ?cdrefdate  ");
        knsql.append ("   and s_cdrefno   = ?cdrefno  ");
        knsql.append ("   and s_cdseqno   = ?cdseqno  ");
        knsql.setParameter ("remainamt", jcdd_rec.getRemainamt());
        knsql.setParameter ("cdrefdate", jcdd_rec.getCdrefdate());
        knsql.setParameter ("cdrefno",   jcdd_rec.getCdrefno());
        knsql.setParameter ("cdseqno",   jcdd_rec.getCdseqno());

        knsql.executeUpdate(conn);
    }

    /** execution block to perform update jcdm1 */
    private void Ex_UpdJCDM1(Connection conn, JCMContent jcm_rec, MCQContent Lr_MCQ)
        throws Exception
    {
        // Header counterpart of Ex_UpdJCDD1: lowers jcdm remainamt for the whole cd reference by
        // jcm_rec's payamt, which on the allocation path is the running total yamt.
        KnSQL knsql = new KnSQL(this);
        knsql.append ("update jcdm ");
        knsql.append ("   set s_remainamt = s_remainamt - ?remainamt ");
        knsql.append (" where s_cdreftype = ?cdreftype  ");
        knsql.append ("   and s_cdrefdate = ?cdrefdate  ");
        knsql.append ("   and s_cdrefno   = ?cdrefno  ");
        knsql.setParameter ("remainamt", jcm_rec.getPayamt());
        knsql.setParameter ("cdreftype", Lr_MCQ.getCdreftype());
        knsql.setParameter ("cdrefdate", Lr_MCQ.getCdrefdate());
        knsql.setParameter ("cdrefno",   Lr_MCQ.getCdrefno());

        knsql.executeUpdate(conn);
    }

    /** execution block to perform update jcdm2 */
    private void Ex_UpdJCDM2(Connection conn, MCQContent Lr_MCQ)
        throws Exception
    {
        // Zeroes the jcdm header remainamt for the MCQ cd reference, paired with Ex_UpdJCDD2.
        KnSQL knsql = new KnSQL(this);
        knsql.append ("update jcdm ");
        knsql.append ("   set s_remainamt = 0 ");
        knsql.append (" where s_cdreftype = ?cdreftype  ");
        knsql.append ("   and s_cdrefdate = ?cdrefdate  ");
        knsql.append ("   and s_cdrefno   = ?cdrefno  ");
        knsql.setParameter ("cdreftype", Lr_MCQ.getCdreftype());
        knsql.setParameter ("cdrefdate", Lr_MCQ.getCdrefdate());
        knsql.setParameter ("cdrefno",   Lr_MCQ.getCdrefno());
        knsql.executeUpdate(conn);
    }

    private void prepareTCC2(Connection conn)
        throws Exception
    {
        // nothing now
    }

    /** {@inheritDoc} */
    @Override
    public String fetchVersion()
    {
       // Appends this class's name and revision tag to the parent's version text, one line per
       // unit.
       return super.fetchVersion()
          +  SBRP210S1.class
          +  "=$Revision: FS-20131218-103040 $\n";
    }

    public void initial(Connection conn, PostSystemValue _ps)
        throws Exception
    {
        // Swaps in a helper that shares this unit's GlobalBean, then copies program, user and
        // branch before the helper's own initial loads its settings.
        sbrp220 = new SBRP220S1(getGlobal());
        sbrp220.obtain(this);
        sbrp220.setProgname(getProgname());
        sbrp220.setUserid(getUserid());
        sbrp220.setUserbranch(getUserbranch());
        sbrp220.initial(conn, PS);

        // Empty, so initial ends once the helper is set up.
        prepareTCC2(conn);
    }

    /** post 210 */
    public void post_updcn(Connection conn, 
        MCQContent Lr_MCQ, Date _pdate)
        throws Exception
    {
    
        // load rs as jcm_rec for C_SelJCM1 cursor
    
        JCMContent jcm_rec = new JCMContent();
        // One JCMContent is reused for every fetched row. On the no-jcm path it also carries the
        // allocated total to Ex_UpdJCDM1.
        jcm_rec.init(getGlobal());
        ResultSet rs_jcm = C_SelJCM1(conn, Lr_MCQ);
        
        BigDecimal xamt;
        BigDecimal yamt = G_ZERO;
        BigDecimal zamt = G_ZERO;
        // Set by the first fetched jcm row; the fallback below runs only when it stays false.
        boolean found_jcm = false;
    
        try
        {
            while (rs_jcm.next())
            {
                jcm_rec.fetchResult(rs_jcm);
                found_jcm = true;

                // Every jcm row updates both tables, so N jcm rows cause N detail updates and N
                // header updates.
                Ex_UpdJCDD1(conn, jcm_rec, Lr_MCQ);
                Ex_UpdJCDM1(conn, jcm_rec, Lr_MCQ);
            }
        }
        finally
        {
            // The statement is fetched before the result set is closed, and the finally block
            // releases both even when an update throws.
            Statement st_jcm = rs_jcm.getStatement();
            rs_jcm.close();
            if (st_jcm != null) st_jcm.close();
        }

        if (!found_jcm)
        {
            if (!KN_FAST.equals("1"))
            {
                // Allocation walk: xamt is the amount still to place, zamt is the current row's
                // share (the smaller of its remainamt and xamt), and yamt is the running total.
                // With amt 100 and rows of 60 and 70: the first row gets zamt 60, leaving xamt 40
                // and yamt 60; the second gets zamt 40, its remainamt becomes 30, xamt 0 and yamt
                // 100.
                xamt = Lr_MCQ.getAmt();
                yamt = G_ZERO;
                zamt = G_ZERO;

                // load rs as jcdd_rec for C_SelJCDD1 cursor
            
                JCDDContent jcdd_rec = new JCDDContent();
                jcdd_rec.init(getGlobal());
                ResultSet rs_jcdd = C_SelJCDD1(conn, Lr_MCQ);
            
                while (rs_jcdd.next())
                {
                    jcdd_rec.fetchResult(rs_jcdd);

                    // A tie goes to the else branch, which yields the same value; once xamt
                    // reaches 0, every later row gets zamt 0.
                    if (fsutil.gt(jcdd_rec.getRemainamt(), xamt))
                    {
                        zamt = xamt;
                    }
                    else
                    {
                        zamt = jcdd_rec.getRemainamt();
                    }

                    yamt = yamt.add(zamt);
                    // Only the final yamt matters, because jcm_rec is read once, by Ex_UpdJCDM1
                    // after the loop.
                    jcm_rec.setPayamt(yamt);
                    jcdd_rec.setRemainamt(jcdd_rec.getRemainamt().subtract(zamt));
                    Ex_UpdJCDD3(conn,jcdd_rec);

                    xamt = xamt.subtract(zamt);
                    fsutil.ge(xamt, G_ZERO);
                }
                rs_jcdd.close();

                // One header update for the whole allocated sum.
                Ex_UpdJCDM1(conn,jcm_rec,Lr_MCQ);
            }
            else
            {
                // Fast path: detail and header are cleared in full instead of being reduced by an
                // amount.
                Ex_UpdJCDD2(conn,Lr_MCQ);
                Ex_UpdJCDM2(conn,Lr_MCQ);
            }
        } // not found jcm
    }

}
