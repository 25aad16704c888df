package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.MARContent;
import com.fs.dev.smart.db.VTACCPAYMENTContent;
import com.fs.dev.smart.db.VTBANKBRANCHContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * SBRP720S1:Generate ATS.
 */
public class SBRP720S1 extends SBAPostUnit {

    // declare  Variable
    /** object of AccountLibrary*/
    private AccountLibrary alib = new AccountLibrary();
    /** message for dump log*/
    private String prg_msg1 = "";
    /** TCC2 Global KeyValue UseNewATS */
    private String G_UseNewATS = "0";
    /** TCC2 Global KeyValue UseCurrATS */
    private String G_UseCurrATS = "0";
    /** TCC2 Global KeyValue G_CLRDUEATSEX */
    private String G_CLRDUEATSEX = "0";
    /** TCC2 Global KeyValue [G_USEPOSTUSERID] */
    private String G_USEPOSTUSERID = "0";

    /**
     * Constructor
     */
    public SBRP720S1() {
        // No global bean is given, so setGlobalBean receives null.
        this(null);
    }

    /**
     * Constructor
     */
    public SBRP720S1(GlobalBean global) {
        super("SBRP720S1");
        setGlobalBean(global);
    }

    /**
     * prepareTCC2
     *
     * @param conn  Connection
     */
    private void prepareTCC2(Connection conn) throws Exception {
        // prepare TCC2 global keyvalue USENEWATS
        G_UseNewATS = dblib.getTCC2String(conn, "USENEWATS", "ATSBANK", PS.KNDATE);
        // Absent or empty keys fall back to "0". In this class, UseNewATS and UseCurrATS are only
        // written to the log.
        if (G_UseNewATS == null || fsutil.eq(G_UseNewATS, "")) {
            G_UseNewATS = "0";
        }
        // prepare TCC2 global keyvalue USECURRATS
        G_UseCurrATS = dblib.getTCC2String(conn, "USECURRATS", "ATSBANK", PS.KNDATE);
        if (G_UseCurrATS == null || fsutil.eq(G_UseCurrATS, "")) {
            G_UseCurrATS = "0";
        }
        // prepare TCC2 global keyvalue GENJRPDALLREFER
        G_CLRDUEATSEX = dblib.getTCC2String(conn, "GENJRPDALLREFER", "RECPAY", PS.KNDATE);
        if (G_CLRDUEATSEX == null || fsutil.eq(G_CLRDUEATSEX, "")) {
            G_CLRDUEATSEX = "0";
        }
        // prepare TCC2 global keyvalue USEPOSTUSERID
        G_USEPOSTUSERID = dblib.getTCC2String(conn, "USEPOSTUSERID", "RECPAY", PS.KNDATE);
        // With "1", the JCQ gets the fixed user id instead of the posting user.
        if (G_USEPOSTUSERID == null || fsutil.eq(G_USEPOSTUSERID, "")) {
            G_USEPOSTUSERID = "0";
        }

        prg_msg1 = "TCC2: UseNewATS[" + G_UseNewATS + "] UseCurrATS[" + G_UseCurrATS + "]";
        dumpLog(prg_msg1);
    }

    /**
     * Create SQL object about C_SelJCDD
     *
     * @param conn            database connection
     * @param mar_rec         MARContent
     */
    protected ResultSet C_SelJCDD(Connection conn, MARContent mar_rec) throws Exception {

        // Only lines still holding a remaining amount, ordered by s_seqno.
        KnSQL knsql = new KnSQL(this);

        knsql.append(" select * ");
        knsql.append("   from jcdd ");
        knsql.append("  where s_cdrefdate  = ?cdrefdate ");
        knsql.append("    and s_cdrefno    = ?cdrefno ");
        knsql.append("    and s_cdreftype  = ?cdreftype ");
        knsql.append("    and s_remainamt  > 0 ");
        knsql.append("  order by s_seqno ");

        // 取單號
        knsql.setParameter("cdreftype", mar_rec.getCdreftype());
        knsql.setParameter("cdrefdate", mar_rec.getCdrefdate());
        knsql.setParameter("cdrefno", mar_rec.getCdrefno());

        return knsql.executeQuery(conn);
    }

    /**
     * Create SQL object about C_SelJCDD2
     *
     * @param conn            database connection
     * @param mar_rec         MARContent
     */
    protected ResultSet C_SelJCDD2(Connection conn, MARContent mar_rec) throws Exception {

        // All lines of the document, including those at zero, ordered by s_refno.
        KnSQL knsql = new KnSQL(this);

        knsql.append(" select * ");
        knsql.append("   from jcdd ");
        knsql.append("  where s_cdrefdate  = ?cdrefdate ");
        knsql.append("    and s_cdrefno    = ?cdrefno ");
        knsql.append("    and s_cdreftype  = ?cdreftype ");
        knsql.append("  order by s_refno ");

        // 取單號
        knsql.setParameter("cdreftype", mar_rec.getCdreftype());
        knsql.setParameter("cdrefdate", mar_rec.getCdrefdate());
        knsql.setParameter("cdrefno", mar_rec.getCdrefno());

        return knsql.executeQuery(conn);
    }

    /**
     * Execute SQL statement of UpdateJCDM
     *
     * @param conn            database connection
     * @param mar_rec         MARContent
     */
    protected void Ex_UpdJCDM(Connection conn, MARContent mar_rec) throws Exception {
        // The full MAR amount comes off the header. The due remaining amount is reduced only when
        // the RECPAY GENJRPDALLREFER key is "1".
        KnSQL knsql = new KnSQL(this);

        // 更新JCDM 檔
        knsql.append("update jcdm ");
        knsql.append("   set s_remainamt = s_remainamt - ?remainamt ");
        if (G_CLRDUEATSEX.equals("1")) {
            knsql.append("       ,s_dueremainamt = s_dueremainamt - ?dueremainamt ");
            knsql.setParameter("dueremainamt", mar_rec.getAmt());
        }
        knsql.append(" where s_cdreftype = ?cdreftype ");
        knsql.append("   and s_cdrefdate = ?cdrefdate ");
        knsql.append("   and s_cdrefno   = ?cdrefno ");

        knsql.setParameter("remainamt", mar_rec.getAmt());
        knsql.setParameter("cdreftype", mar_rec.getCdreftype());
        knsql.setParameter("cdrefdate", mar_rec.getCdrefdate());
        knsql.setParameter("cdrefno", mar_rec.getCdrefno());
        knsql.executeUpdate(conn);
    }

    /**
     * fetch the content of version
     *
     * @return the version string
     */
    @Override
    public String fetchVersion() {
        // Appends this class's revision line after the lines from the superclass.
        return super.fetchVersion() + SBRP720S1.class.toString() + "=$Revision: FS-20131218-103040 $\n";
    }

    /**
     * Find ATS info from CustomerPaymentInfo
     *
     * @param mar_rec         MARContent
     * @return TACCPAYMENT
     */
    public VTACCPAYMENTContent find_ats_bankcode(Connection conn, MARContent mar_rec) throws Exception {

        // Transtype1 "5" selects payment info of type "X", and any other value selects "TRADE". A
        // null transtype1 throws NullPointerException.
        String trxtype = null;
        //ATS交易類別
        if (mar_rec.getTranstype1().equals("5")) {
            trxtype = "X";
        } else {
            trxtype = "TRADE";
        }
        // Open Customer Payment File
        alib.loadRecPayInfo(conn, mar_rec.getAccount());
        return alib.getPaymentInfo(trxtype);
    }

    /**
     * create JRCQContent table.
     *
     * @param conn              database connection
     * @param jcq_rec           JCQContent class
     * @param jcdd_rec          JCDDContent class
     * @param _amount           expamt(BigDecimal)
     */
    public void create_jrcq(Connection conn, JCQContent jcq_rec, JCDDContent jcdd_rec, BigDecimal _amount) throws Exception {

        // Starts from the JCQ fields, then replaces the reference keys with those of the JCDD line
        // being matched.
        JRCQContent jrcq_rec = new JRCQContent();
        jrcq_rec.init(getGlobal());
        jrcq_rec.retain(jcq_rec);

        // Update Ref File No.
        jrcq_rec.setReftype(jcdd_rec.getReftype());
        jrcq_rec.setRefdate(jcdd_rec.getRefdate());
        jrcq_rec.setRefno(jcdd_rec.getRefno());
        jrcq_rec.setSeqno(jcdd_rec.getSeqno());

        // Amount Data
        jrcq_rec.setMatamt(_amount);

        // Insert
        jrcq_rec.insert(conn);
    }

    /**
     * initial
     *
     * @param conn      database connection
     * @param _ps       PostSystemValue class
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        // 取PostSystemValue Object
        PS = _ps;
        // 初始化AccountLibrary實體
        alib = new AccountLibrary(getGlobal());
        // Prepare Global Keys From MasterFile
        prepareTCC2(conn);

    }

    /**
     *
     * Post Create JCQContent
     *
     * @param conn      database connection
     * @param mar_rec   MARContent class
     * @param jrpm_rec  JRPMContent class
     */
    public JCQContent post_createjcq(Connection conn, MARContent mar_rec, JRPMContent jrpm_rec) throws Exception {

        // New JCQ Objects
        JCQContent jcq_rec = new JCQContent();
        jcq_rec.init(getGlobal());
        jcq_rec.retain(mar_rec);
        // The rp keys come from the JRPM, so the JRPM has to be created before this call.
        jcq_rec.setRpreftype(jrpm_rec.getRpreftype());
        jcq_rec.setRprefdate(jrpm_rec.getRprefdate());
        jcq_rec.setRprefno(jrpm_rec.getRprefno());

        //採取原「付款單抬頭」資訊都存入JCQContent
        VTACCPAYMENTContent taccpayment = find_ats_bankcode(conn, mar_rec);

        jcq_rec.setClearbankcode(taccpayment.getClearbankcode());
        jcq_rec.setCbankcode(taccpayment.getBankcode());
        jcq_rec.setCbankbranchcode(taccpayment.getBankbranchcode());
        jcq_rec.setCbankaccno(taccpayment.getBankaccno());

        // 依清算銀行代號取銀行分行資料
        VTBANKBRANCHContent tbankb = alib.getVTBankBranch(conn, jcq_rec.getClearbankcode());

        jcq_rec.setBbankcode(tbankb.getBankcode());
        jcq_rec.setBbankbranchcode(tbankb.getBankbranchcode());
        jcq_rec.setBbankaccno(tbankb.getCompaccno());

        // 是否為現在列印ATS
        if (mar_rec.getPrintdate() != null && fsutil.gt(mar_rec.getPrintdate(), mar_rec.getSettledate())) {
            jcq_rec.setEffdate(mar_rec.getPrintdate());
        } else {
            jcq_rec.setEffdate(mar_rec.getSettledate());
        }

        //Transpost Clearingdate = Effdate
        jcq_rec.setClearingdate(jcq_rec.getEffdate());

        // Both totals are amt plus adjamt. Example: amt 1000 and adjamt -50 gives 950 for each.
        jcq_rec.setTotalamt(mar_rec.getAmt().add(mar_rec.getAdjamt()));
        jcq_rec.setUseamt(mar_rec.getAmt().add(mar_rec.getAdjamt()));

        // JCQ.POSTFLAG 需顯示是否執行過 JCDD 消帳
        if (G_CLRDUEATSEX.equals("1")) {
            jcq_rec.setPostflag("1");  // 若有執行
        } else {
            jcq_rec.setPostflag("0");  // 若無執行
        }

        // 依TCC2 USEPOSTUSERID 決定使用者代號
        if (G_USEPOSTUSERID.equals("1")) {
            jcq_rec.setUserid("9999999999");
        } else {
            jcq_rec.setUserid(getUserid());
        }
        jcq_rec.setUserbranch(getUserbranch());

        jcq_rec.insert(conn);
        return jcq_rec;
    }
}
