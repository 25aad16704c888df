/*
 * Creates jcq rows from an MCQ record when a jrpm row matches both its rp and cd references.
 * post_createjcq copies references, bank details, customer data and amounts into one JCQContent
 * and inserts it. When adjamt is non-zero, sbrp220_adj_for_custodian reuses the same record to
 * insert an offsetting row whose paytype depends on the customer's custodian flag. initial reads
 * two TCC2 switches into fields that default to "0", and find_ats_bankcode looks up an account's
 * payment information for a transaction type derived from transtype1.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.VTACCPAYMENTContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

public class SBRP220S1 extends SBAPostUnit
{
    private BigDecimal G_ZERO = BigDecimal.ZERO;
    /**
     * Switch read from the USECURRATS/ATSBANK setting; stays "0" until prepareTCC2 loads a
     * non-empty value.
     */
    private String G_UseCurrATS = "0";
    /**
     * Switch read from the USENEWATS/ATSBANK setting, with the same "0" default.
     */
    private String G_UseNewATS = "0";

    public SBRP220S1() 
    {
        this(null);
    }
    
    public SBRP220S1(GlobalBean global)
    {
        super("SBRP220S1");
        setGlobalBean(global);
    }

    /** cursor: C_SelJRPM */
    private ResultSet C_SelJRPM(Connection conn, MCQContent mcq_rec)
        throws Exception 
    {
        // Matches jrpm rows on both the three-part rp reference and the three-part cd reference;
        // post_createjcq only tests whether a first row exists.
        KnSQL knsql = new KnSQL(this);
        knsql.append ("select * ");
        knsql.append ("  from jrpm ");
        knsql.append (" where s_rprefdate = ?rprefdate ");
        knsql.append ("   and s_rprefno   = ?rprefno ");
        knsql.append ("   and s_rpreftype = ?rpreftype ");
        knsql.append ("   and s_cdrefdate = ?cdrefdate ");
        knsql.append ("   and s_cdrefno   = ?cdrefno ");
        knsql.append ("   and s_cdreftype = ?cdreftype ");
        knsql.setParameter ("rprefdate",  mcq_rec.getRprefdate());
        knsql.setParameter ("rprefno",    mcq_rec.getRprefno());
        knsql.setParameter ("rpreftype",  mcq_rec.getRpreftype());
        knsql.setParameter ("cdrefdate",  mcq_rec.getCdrefdate());
        knsql.setParameter ("cdrefno",    mcq_rec.getCdrefno());
        knsql.setParameter ("cdreftype",  mcq_rec.getCdreftype());

        return knsql.executeQuery(conn);
    }

    /** preparing tcc2 */
    private void prepareTCC2(Connection conn)
        throws Exception
    {
        // G_UseNewATS
        G_UseNewATS = dblib.getTCC2String(conn, "USENEWATS", "ATSBANK", PS.KNDATE);
        // Null or empty settings fall back to "0", so after this method neither field holds null
        // or empty.
        if (G_UseNewATS == null || fsutil.eq(G_UseNewATS, ""))
            G_UseNewATS = "0";

        // G_UseCurrATS
        G_UseCurrATS = dblib.getTCC2String(conn, "USECURRATS", "ATSBANK", PS.KNDATE);
        if (G_UseCurrATS == null || fsutil.eq(G_UseCurrATS, ""))
            G_UseCurrATS = "0";
    }

    /** insert custodian record */
    private void sbrp220_adj_for_custodian(Connection conn, 
        MCQContent mcq_rec, JCQContent jcq_rec)
        throws Exception
    {
        CustomerLibrary clib = new CustomerLibrary(getGlobal());
        String r_custodianflag = clib.getCustomerFullInfo(conn, mcq_rec.getCustcode()).getCustodianflag();
        // jcq_rec still holds every field of the row just inserted, so only the bank and
        // transaction fields are cleared and the amounts and paytype replaced; all other columns
        // repeat the first row.
        jcq_rec.setClearbankcode(null);
        jcq_rec.setBbankcode(null);
        jcq_rec.setBbankbranchcode(null);
        jcq_rec.setBbankaccno(null);
        jcq_rec.setTransactionno(null);
        jcq_rec.setCbankcode(null);
        jcq_rec.setCbankbranchcode(null);
        jcq_rec.setCbankaccno(null);
        // Negates adjamt: an adjamt of 50 gives totalamt and useamt of -50, and an adjamt of -20
        // gives 20.
        jcq_rec.setTotalamt(mcq_rec.getAdjamt().multiply(BigDecimal.ONE.negate()));
        jcq_rec.setUseamt(jcq_rec.getTotalamt());

        // Only a custodian customer (flag "1") with a negative adjamt gets paytype "10". A
        // positive adjamt, or any other flag including null, gives "09"; a zero adjamt never
        // reaches this method.
        if (r_custodianflag != null && r_custodianflag.equals("1"))
        {
            if (fsutil.gt(mcq_rec.getAdjamt(), G_ZERO))
            {
                jcq_rec.setPaytype("09");
            }
            else
            {
                jcq_rec.setPaytype("10");
            }
        }
        else
        {
            jcq_rec.setPaytype("09");
        }

        jcq_rec.insert(conn);
    }

    /** {@inheritDoc} */
    @Override
    public String fetchVersion()
    {
       return super.fetchVersion()
          +  SBRP220S1.class
          +  "=$Revision: FS-20131218-103040 $\n";
    }

    public VTACCPAYMENTContent find_ats_bankcode(Connection conn, MCQContent mcq_rec)
        throws Exception
    {
        String trxtype = null;
        // transtype1 "5" maps to type "X" and anything else to "TRADE"; a null transtype1 throws
        // NullPointerException from equals.
        if (mcq_rec.getTranstype1().equals("5"))
        {
            trxtype = "X";
        }
        else
        {
            trxtype = "TRADE";
        }

        AccountLibrary alib = new AccountLibrary(getGlobal());
        // Loads the account's payment details into alib, which getPaymentInfo then selects from by
        // trxtype.
        alib.loadRecPayInfo(conn, mcq_rec.getAccount());

        return alib.getPaymentInfo(trxtype);
    }

    public void initial(Connection conn, PostSystemValue _ps)
        throws Exception
    {
        // Only loads the two ATS switches.
        prepareTCC2(conn);
    }

    /** post 220 */
    public void post_createjcq(Connection conn, 
        MCQContent mcq_rec, Date _pdate)
        throws Exception
    {
        JCQContent jcq_rec = new JCQContent();
        jcq_rec.init(getGlobal());

        ResultSet rs_jrpm = C_SelJRPM(conn, mcq_rec);
        try
        {
        // A single if, not a loop: exactly one jcq row is made when any jrpm rows match, and none
        // when none match.
        if (rs_jrpm.next())
        {
        	jcq_rec.setRpreftype(mcq_rec.getRpreftype());
        	jcq_rec.setRprefdate(mcq_rec.getRprefdate());
        	jcq_rec.setRprefno(mcq_rec.getRprefno());
        	
            // Payin and rr references stay null on this row.
            jcq_rec.setPayinreftype(null);
            jcq_rec.setPayinrefdate(null);
            jcq_rec.setPayinrefno(null);
            jcq_rec.setRrreftype(null);
            jcq_rec.setRrrefdate(null);
            jcq_rec.setRrrefno(null);

        	jcq_rec.setPaytype(mcq_rec.getPaytype());
            jcq_rec.setTransactionno(mcq_rec.getTransactionno());
            jcq_rec.setClearbankcode(mcq_rec.getClearbankcode());
            jcq_rec.setBbankcode(mcq_rec.getBbankcode());
            jcq_rec.setBbankbranchcode(mcq_rec.getBbankbranchcode());
            jcq_rec.setBbankaccno(mcq_rec.getBbankaccno());
            jcq_rec.setCbankcode(mcq_rec.getCbankcode());
            jcq_rec.setCbankbranchcode(mcq_rec.getCbankbranchcode());
            jcq_rec.setCbankaccno(mcq_rec.getCbankaccno());

            jcq_rec.setCusttype(mcq_rec.getCusttype());
            jcq_rec.setCustacct(mcq_rec.getCustacct());
            jcq_rec.setCustcode(mcq_rec.getCustcode());
            jcq_rec.setAccount(mcq_rec.getAccount());
            jcq_rec.setSettledate(mcq_rec.getSettledate());
            // The effective date is the later of printdate and settledate, and a null printdate
            // falls back to settledate; for example, print on the 12th and settle on the 10th
            // gives the 12th. The clearing date then copies it.
            if (mcq_rec.getPrintdate() != null && fsutil.gt(mcq_rec.getPrintdate(), mcq_rec.getSettledate()))
            {
                jcq_rec.setEffdate(mcq_rec.getPrintdate());
            }
            else
            {
                jcq_rec.setEffdate(mcq_rec.getSettledate());
            }
            jcq_rec.setClearingdate(jcq_rec.getEffdate());
            jcq_rec.setReturndate(null);
            // Totals include the adjustment: amt 1000 with adjamt 50 gives 1050 for both totalamt
            // and useamt, and the adjustment row inserted below then carries -50.
            jcq_rec.setTotalamt(mcq_rec.getAmt().add(mcq_rec.getAdjamt()));
            jcq_rec.setUseamt(mcq_rec.getAmt().add(mcq_rec.getAdjamt()));
            // Inserted unposted, with postdate and edit stamps null.
            jcq_rec.setPostflag("0");
            jcq_rec.setPostdate(null);
            jcq_rec.setFailcond(null);
            jcq_rec.setSxrdate(null);
            jcq_rec.setSxrsharecode(null);
            jcq_rec.setCdreftype(mcq_rec.getCdreftype());
            jcq_rec.setCdrefdate(mcq_rec.getCdrefdate());
            jcq_rec.setCdrefno(mcq_rec.getCdrefno());
            // Uses a fixed user id rather than the caller's; the branch comes from this unit.
            jcq_rec.setUserid("9999999999");
            jcq_rec.setUserbranch(getUserbranch());
            jcq_rec.setEditdate(null);
            jcq_rec.setEdittime(null);

            jcq_rec.setTrxbranch(mcq_rec.getTrxbranch());
            jcq_rec.setTrxmktid(mcq_rec.getTrxmktid());
            jcq_rec.setTrxsettleid(mcq_rec.getTrxsettleid());
            jcq_rec.setTrxteamid(mcq_rec.getTrxteamid());


            jcq_rec.insert(conn);

            // A zero adjustment skips the second row.
            if (!fsutil.eq(mcq_rec.getAdjamt(), G_ZERO))
            {
                sbrp220_adj_for_custodian(conn, mcq_rec, jcq_rec);
            }
        } // found jrpm
        }
        finally
        {
            // Cleanup runs whether or not a row was found and even if an insert threw.
            Statement stmt_jrpm = rs_jrpm.getStatement();
            rs_jrpm.close();
            if (stmt_jrpm != null) stmt_jrpm.close();
        }
    }

}
