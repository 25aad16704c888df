/*
 * Posts debit-note rows from jcdm that have no cheque post date into new mar rows, for accounts
 * whose TRADE receive pay type equals G_ATS_PAYTYPE. genarateMAR rebuilds the shared query through
 * prepareSQL and collects the matching rows. For each row it writes a before-image to ljcdm, loads
 * the account's receive info through alib, and fills a MARContent with bank codes picked by
 * fn_flag. It then inserts and logs that mar row, stamps s_cheqpostdate with the post date, and
 * writes an after-image log. PS, which genarateMAR and insertLogJCDM read, is assigned in initial.
 * The cdrefer setters split one reference string into the type, date and number that prepareSQL's
 * single-reference filter reads.
 */
package com.fs.sba.postlib;

import com.fs.bean.ExecuteData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.LJCDMContent;
import com.fs.dev.smart.db.MARContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.VTBANKBRANCHContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.Enumeration;

public class SBTP420S1 extends SBAPostUnit
{

    /**
     * initial replaces this with an instance built from the global bean. genarateMAR calls
     * loadRecPayInfo on it for every row and reads getReceiveInfo afterwards, so each read
     * reflects the account loaded last.
     */
    private AccountLibrary alib = new AccountLibrary();

    /**
     * Held by each instance. prepareSQL clears and rebuilds it, and genarateMAR
     * runs whatever it last held, so prepareSQL must run right before each collect.
     */
    private KnSQL G_knsql = new KnSQL();

    /**
     * Used three ways: as the s_paytype filter on jcdm, as the value the account's TRADE receive
     * pay type must equal, and as both paytype and oldpaytype of every mar row written.
     */
    private String G_ATS_PAYTYPE = "02";

    // -------------default constructor--------------//
    public SBTP420S1()
    {
        this(null);
    }

    public SBTP420S1(GlobalBean global)
    {
        super("SBTP420S1");
        setGlobalBean(global);
    }

    /**
     * Copies every field of jcdm_rec into a new log row and stamps it with the current timestamp,
     * user, branch, program and PS.KNDATE. It returns the result of insert. genarateMAR calls it
     * with one seqno per jcdm row, first with old flag "1" before any change and then with "0"
     * after the post date is set, so the two entries share the seqno and differ only by the flag.
     */
    private int insertLogJCDM(Connection conn, JCDMContent jcdm_rec, String _logaction, int _logseqno, String _logoldflag) throws Exception
    {
        LJCDMContent ljcdm_rec = new LJCDMContent();
        ljcdm_rec.init(getGlobal());
        ljcdm_rec.retain(jcdm_rec);
        ljcdm_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
        ljcdm_rec.setLoguserid(getUserid());
        ljcdm_rec.setLoguserbranch(getUserbranch());
        ljcdm_rec.setLogprogname(getProgname());
        ljcdm_rec.setLogeditdate(PS.KNDATE);
        ljcdm_rec.setLogaction(_logaction);
        ljcdm_rec.setLogoldflag(_logoldflag);
        ljcdm_rec.setLogseqno(_logseqno);
        return ljcdm_rec.insert(conn);
    }

    /**
     * The base filter keeps DN rows with a positive amount, the fixed pay type and no cheque post
     * date. Postflag "0" narrows the rows to the user's branch. Program SBTP400 with postflag "3"
     * narrows them to the single reference held in the cdref properties. Any other postflag leaves
     * only the base filter. A null postflag throws at equals.
     */
    private KnSQL prepareSQL(Connection conn) throws Exception
    {

        // G_knsql is an instance field, so without clear the clauses of an earlier call would pile
        // up in front of this one.
        G_knsql.clear();
        G_knsql.append("select * ");
        G_knsql.append("  from jcdm ");
        G_knsql.append(" where s_cheqpostdate is null ");
        G_knsql.append("   and s_cdreftype    = 'DN' ");
        G_knsql.append("   and s_amt > 0 ");
        G_knsql.append("   and s_paytype      = ?s_paytype ");

        if (getPostflag().equals("0"))
        {
            G_knsql.append(" and s_trxbranch = ?s_trxbranch ");
            G_knsql.setParameter("s_trxbranch", getUserbranch());
        }
        else if (getProgname().equals("SBTP400") && getPostflag().equals("3"))
        {
            G_knsql.append(" and s_cdreftype = ?s_cdreftype ");
            G_knsql.append(" and s_cdrefdate = ?s_cdrefdate ");
            G_knsql.append(" and s_cdrefno   = ?s_cdrefno ");
            G_knsql.setParameter("s_cdreftype", getCdreftype());
            G_knsql.setParameter("s_cdrefdate", getCdrefdate());
            G_knsql.setParameter("s_cdrefno", getCdrefno());
        }

        // Rows of the same customer come out together, ordered by customer code and then account.
        G_knsql.append(" order by s_custcode,s_custacct ");

        // The ?s_paytype placeholder sits in the base text, so it is bound after the branches and
        // applies in every case.
        G_knsql.setParameter("s_paytype", G_ATS_PAYTYPE);

        return G_knsql;
    }

    private void prepareTCC2(Connection conn) throws Exception
    {
    }

    /**
     * Keys the update on the reference type, date and number only. Once s_cheqpostdate is set, the
     * row no longer passes prepareSQL's "is null" test, so a later run does not post it again.
     */
    private void updateJCDM(Connection conn, JCDMContent jcdm_rec, Date _pdate) throws Exception
    {
        // update case only
        KnSQL knsql = new KnSQL(this);
        knsql.append("update jcdm ");
        knsql.append("   set s_cheqpostdate = ?s_cheqpostdate ");
        knsql.append(" where s_cdreftype    = ?s_cdreftype ");
        knsql.append("   and s_cdrefdate    = ?s_cdrefdate ");
        knsql.append("   and s_cdrefno      = ?s_cdrefno ");

        knsql.setParameter("s_cheqpostdate", _pdate);
        knsql.setParameter("s_cdreftype", jcdm_rec.getCdreftype());
        knsql.setParameter("s_cdrefdate", jcdm_rec.getCdrefdate());
        knsql.setParameter("s_cdrefno", jcdm_rec.getCdrefno());

        knsql.executeUpdate(conn);
    }

    // ====public function part====//
    @Override
    public String fetchVersion()
    {
        // Appends this class and its revision tag to the version text built by the parent.
        return new StringBuilder(String.valueOf(super.fetchVersion())).append(SBTP420S1.class).append("=$Revision: FS-20131218-103040 $\n").toString();
    }

    /**
     * fn_flag picks where the customer bank fields come from. "0" uses TRADE and requires a clear
     * bank code, "1" and "2" use X, and "3" uses INT. Any other value sets none of these fields
     * before the company bank lookup. A null fn_flag throws at the first equals.
     */
    public void genarateMAR(Connection conn, Date _pdate, String fn_flag) throws Exception
    {
        prepareTCC2(conn);
        // The return value is not needed, because the rebuilt query is picked up below.
        prepareSQL(conn);

        // -----local variable define-----//
        int ljcdm_logseqno = 1;
        String l_custacct = "", l_custcode = "", l_account = "", l_transtype1 = "", l_transtype2 = "";
        String l_bankcheqcode = null;
        String l_recievetype = "";

        ExecuteData edata = new ExecuteData();
        edata.setRelatable(this);
        edata.init(getGlobal());
        edata.setKnSQL(G_knsql);
        // collect runs whatever G_knsql holds, which is the query prepareSQL built just above.
        // With zero rows nothing is logged or written.
        int rows = edata.collect(conn);
        if (rows > 0)
        {
            @SuppressWarnings("rawtypes")
            Enumeration it = edata.childs();
            while (it != null && it.hasMoreElements())
            {
                ExecuteData arow = (ExecuteData) it.nextElement();
                JCDMContent jcdm_rec = new JCDMContent();
                jcdm_rec.init(getGlobal());
                jcdm_rec.retain(arow, false);
                // The sequence number is looked up once per row and reused for both log entries of
                // that row.
                ljcdm_logseqno = dblib.getMaxLogseqno(conn, "ljcdm");
                insertLogJCDM(conn, jcdm_rec, "U", ljcdm_logseqno, "1");

                l_custacct = jcdm_rec.getCustacct();
                l_transtype1 = jcdm_rec.getTranstype1();
                l_transtype2 = jcdm_rec.getTranstype2();
                // Margin accounts with second transaction type "4" are skipped when
                // PS.PayChqForNetOff is "0". They get no mar row and no post date, but their "1"
                // log entry has already been written. A null transtype2 throws here.
                if ((PS.PayChqForNetOff.equals("0")) && (l_transtype2.equals("4")) && butil.isInset(l_custacct, PS.MARGIN_ACCTYPE))
                    continue;
                l_custcode = jcdm_rec.getCustcode();
                l_account = jcdm_rec.getAccount();
                // Paytype
                // TRADE/IMG-自动划款
                alib.loadRecPayInfo(conn, l_account);
                l_recievetype = alib.getReceiveInfo("TRADE").getPaytype();
                // When the TRADE pay type differs, the row is left with a null s_cheqpostdate, so
                // prepareSQL selects it again on the next run. Only its "1" log entry is added
                // this time.
                if (fsutil.eq(l_recievetype, G_ATS_PAYTYPE))
                {
                    // ------record new mar data--------------//
                    MARContent mar_rec = new MARContent();
                    mar_rec.init(getGlobal());
                    mar_rec.init(getGlobal());
                    mar_rec.setCdreftype(jcdm_rec.getCdreftype());
                    mar_rec.setCdrefdate(jcdm_rec.getCdrefdate());
                    mar_rec.setCdrefno(jcdm_rec.getCdrefno());
                    // Each jcdm row yields exactly one mar row, always with sequence number 1.
                    mar_rec.setCdseqno(1);
                    mar_rec.setTranstype1(l_transtype1);
                    mar_rec.setTranstype2(l_transtype2);
                    mar_rec.setCusttype(jcdm_rec.getCusttype());
                    mar_rec.setCustacct(l_custacct);
                    mar_rec.setCustcode(l_custcode);
                    mar_rec.setAccount(l_account);
                    mar_rec.setPaytype(G_ATS_PAYTYPE);
                    mar_rec.setOldpaytype(G_ATS_PAYTYPE);

                    if (fn_flag.equals("0"))
                    {
                        // MAR-收款人/银行代码
                        // ClearBankcode VTTRXSET
                        l_bankcheqcode = alib.getReceiveInfo("TRADE").getClearbankcode();
                        if (l_bankcheqcode == null || l_bankcheqcode.equals(""))
                        {
                            dumpLog("Clearbankcode Error! Not Found in TAccpayment Acct[" + l_account + "] Trandtype[" + "TRADE" + "] "
                                    + l_bankcheqcode + "]");
                            abort();
                        }
                        mar_rec.setClearbankcode(l_bankcheqcode);
                        mar_rec.setCbankcode(alib.getReceiveInfo("TRADE").getBankcode());
                        mar_rec.setCbankbranchcode(alib.getReceiveInfo("TRADE").getBankbranchcode());
                        mar_rec.setCbankaccno(alib.getReceiveInfo("TRADE").getBankaccno());
                        mar_rec.setCrosstype(alib.getReceiveInfo("TRADE").getCrosstype());
                    }
                    // X-现金/支票
                    else if (butil.isInset(fn_flag, "1,2"))
                    {
                        // ClearBankcode VTTRXSET
                        mar_rec.setClearbankcode(alib.getReceiveInfo("X").getClearbankcode());
                        mar_rec.setCbankcode(alib.getReceiveInfo("X").getBankcode());
                        mar_rec.setCbankbranchcode(alib.getReceiveInfo("X").getBankbranchcode());
                        mar_rec.setCbankaccno(alib.getReceiveInfo("X").getBankaccno());
                        mar_rec.setCrosstype(alib.getReceiveInfo("X").getCrosstype());
                    }
                    // Posting Flag=3 INT-利息
                    else if (fn_flag.equals("3"))
                    {
                        // ClearBankcode VTTRXSET
                        mar_rec.setClearbankcode(alib.getReceiveInfo("INT").getClearbankcode());
                        mar_rec.setCbankcode(alib.getReceiveInfo("INT").getBankcode());
                        mar_rec.setCbankbranchcode(alib.getReceiveInfo("INT").getBankbranchcode());
                        mar_rec.setCbankaccno(alib.getReceiveInfo("INT").getBankaccno());
                        mar_rec.setCrosstype(alib.getReceiveInfo("INT").getCrosstype());
                    }
                    // Company Bank Code
                    VTBANKBRANCHContent vtbankb = alib.getVTBankBranch(conn, mar_rec.getClearbankcode());
                    mar_rec.setBbankcode(vtbankb.getBankcode());
                    mar_rec.setBbankbranchcode(vtbankb.getBankbranchcode());
                    mar_rec.setBbankaccno(vtbankb.getCompaccno());
                    // The settle date is the jcdm due date and the full jcdm amount is copied. The
                    // adjustment starts at zero, status and hold flag at "0", and the receive date
                    // is empty.
                    mar_rec.setSettledate(jcdm_rec.getDuedate());
                    mar_rec.setAmt(jcdm_rec.getAmt());
                    mar_rec.setAdjamt(BigDecimal.ZERO);
                    mar_rec.setStatus("0");
                    mar_rec.setHoldflag("0");
                    mar_rec.setReceivedate(null);

                    // TRXSET INFO
                    TRXContent trxdata = alib.getTrxInfo(conn, l_account, "1", _pdate);
                    mar_rec.setTrxbranch(trxdata.getTrxbranch());
                    mar_rec.setTrxsettleid(trxdata.getTrxsettleid());
                    mar_rec.setTrxmktid(jcdm_rec.getTrxmktid());
                    mar_rec.setTrxteamid(jcdm_rec.getTrxteamid());
                    // The mar row is inserted and logged with action "A" before jcdm is marked as
                    // posted.
                    mar_rec.insert(conn, null, null, null);
                    mar_rec.logging(conn, "A");

                    updateJCDM(conn, jcdm_rec, _pdate);
                    // The in-memory copy gets the same date as the database update, so the "0"
                    // after-image log records the posted date rather than the old null.
                    jcdm_rec.setCheqpostdate(_pdate);
                    insertLogJCDM(conn, jcdm_rec, "U", ljcdm_logseqno, "0");
                }
            } // while
        }

    }

    /**
     * The getters in this group read the reference properties that prepareSQL uses in its SBTP400
     * single-reference filter.
     */
    public Date getCdrefdate()
    {
        return getDateProperty("cdrefdate");
    }

    public String getCdrefer()
    {
        return getProperty("cdrefer");
    }

    public String getCdrefno()
    {
        return getProperty("cdrefno");
    }

    public String getCdreftype()
    {
        return getProperty("cdreftype");
    }

    public void initial(Connection conn, PostSystemValue _ps) throws Exception
    {
        // PS must be set here before genarateMAR runs, since that method and insertLogJCDM read
        // PS.KNDATE, PS.PayChqForNetOff and PS.MARGIN_ACCTYPE.
        PS = _ps;
        alib = new AccountLibrary(getGlobal());
        prepareTCC2(conn);
    }

    public void setCdrefdate(Date _cdrefdate)
    {
        setDateProperty("cdrefdate", _cdrefdate);
    }

    /**
     * The text is turned into a SQL date by butil.parseSQLDate and then stored through the Date
     * overload.
     */
    public void setCdrefdate(String cdrefdate)
    {
        setCdrefdate(butil.parseSQLDate(cdrefdate));
    }

    /**
     * Stores the whole string, then feeds its three parts through the individual setters, so the
     * date part goes through the String overload's parsing. The characters at index 2 and 11 end
     * up in no part.
     */
    public void setCdrefer(String _cdrefer)
    {
        setProperty("cdrefer", _cdrefer);
        // Fixed layout: type is at positions 0–1, date at 3–10 and number at 12–16. A string
        // shorter than 17 characters throws.
        setCdreftype(_cdrefer.substring(0, 2));
        setCdrefdate(_cdrefer.substring(3, 11));
        setCdrefno(_cdrefer.substring(12, 17));

    }

    public void setCdrefno(String _cdrefno)
    {
        setProperty("cdrefno", _cdrefno);
    }

    public void setCdreftype(String _cdreftype)
    {
        setProperty("cdreftype", _cdreftype);
    }

}
