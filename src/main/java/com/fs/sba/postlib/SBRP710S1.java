/*
 * Posts one payment record (MAR): it lowers the JCDM master balance by the record amount, creates
 * a JRPM header through SBRP730S1 and then a JCQ record through SBRP720S1, and copies the JCQ
 * reference keys back onto the MAR record. It then spreads the amount over the JCDD detail rows
 * and writes one JRPD and one JRCQ row for each row it visits. initial must run before post_upddn,
 * because it sets PS, builds and initializes both helper units, and loads the two TCC2 flags.
 * Those flags decide whether the due-remainder columns are also reduced and which of the two
 * allocation modes is used.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.MARContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * SBRP710S1:Generate ATS.
 */
public class SBRP710S1 extends SBAPostUnit {

    /** prepared object */
    private SBRP720S1 sbrp720 = new SBRP720S1();
    /** prepared object */
    private SBRP730S1 sbrp730 = new SBRP730S1();
    /** message for dump log*/
    private String prg_msg1 = "";
    /** prepare a constant of BigDecimal type */
    private BigDecimal G_ZERO = BigDecimal.ZERO;
    /** for prepare TCC2 global keyvalue */
    private String G_CLRDUEATSEX = "1";
    /** TCC2 Global KeyValue GENJRPDALLREFER */
    private String G_GENJRPDALLREFER = "0";

    /**
     * Constructor
     */
    public SBRP710S1() {
        // Delegates with a null GlobalBean, so the global context must come from elsewhere before
        // posting.
        this(null);
    }

    /**
     * Constructor
     */
    public SBRP710S1(GlobalBean global) {
        // The name passed to the parent identifies this unit.
        super("SBRP710S1");
        setGlobalBean(global);
    }

    /**
     * Create SQL object about C_SelJCDD
     *
     * @param conn            database connection
     * @param mar_rec         MARContent
     */
    private ResultSet C_SelJCDD(Connection conn, MARContent mar_rec) throws Exception {
        KnSQL knsql = new KnSQL(this);

        knsql.append(" select * ");
        knsql.append("   from jcdd ");
        knsql.append("  where s_cdrefdate  = ?cdrefdate ");
        knsql.append("    and s_cdrefno    = ?cdrefno ");
        knsql.append("    and s_cdreftype  = ?cdreftype ");
        // Only detail rows that still have a balance are returned, lowest s_seqno first, so
        // allocation uses up detail rows in sequence order. The caller must close the returned
        // ResultSet.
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
    private ResultSet C_SelJCDD2(Connection conn, MARContent mar_rec) throws Exception {
        KnSQL knsql = new KnSQL(this);

        knsql.append(" select * ");
        knsql.append("   from jcdd ");
        knsql.append("  where s_cdrefdate  = ?cdrefdate ");
        knsql.append("    and s_cdrefno    = ?cdrefno ");
        knsql.append("    and s_cdreftype  = ?cdreftype ");
        // Unlike C_SelJCDD, there is no balance filter: every detail row is returned, ordered by
        // s_refno, so rows that are already cleared also get JRPD/JRCQ records in the all-refer
        // mode.
        knsql.append("  order by s_refno ");

        // 取單號
        knsql.setParameter("cdreftype", mar_rec.getCdreftype());
        knsql.setParameter("cdrefdate", mar_rec.getCdrefdate());
        knsql.setParameter("cdrefno", mar_rec.getCdrefno());

        return knsql.executeQuery(conn);
    }

    /**
     * Execute SQL statement of UpdateJCDD
     *
     * @param conn            database connection
     * @param ats_amount      ATS金額
     * @param jcdd_rec        JCDDContent
     */
    private void Ex_UpdJCDD(Connection conn, BigDecimal ats_amount, JCDDContent jcdd_rec) throws Exception {
        KnSQL knsql = new KnSQL(this);

        knsql.append("update jcdd ");
        knsql.append("   set s_remainamt = s_remainamt - ?remainamt ");
        // The flag is checked while the SQL is built, and the dueremainamt parameter is set only
        // when its clause is appended. With the flag off, only s_remainamt changes.
        if (G_CLRDUEATSEX.equals("1")) {
            knsql.append("       ,s_dueremainamt = s_dueremainamt - ?dueremainamt  ");
            knsql.setParameter("dueremainamt", ats_amount);
        }
        knsql.append(" where s_cdrefdate  = ?cdrefdate ");
        knsql.append("   and s_cdrefno    = ?cdrefno ");
        knsql.append("   and s_cdreftype  = ?cdreftype ");
        knsql.append("   and s_cdseqno    = ?cdseqno ");
        // This guard leaves a row with no remaining balance untouched, so a repeated or late
        // update cannot drive an already cleared row below zero.
        knsql.append("   and s_remainamt  > 0 ");

        knsql.setParameter("remainamt", ats_amount);
        knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
        knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
        knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
        knsql.setParameter("cdseqno", jcdd_rec.getCdseqno());
        knsql.executeUpdate(conn);
    }

    /**
     * Execute SQL statement of UpdateJCDM
     *
     * @param conn            database connection
     * @param mar_rec         MARContent
     */
    private void Ex_UpdJCDM(Connection conn, MARContent mar_rec) throws Exception {
        KnSQL knsql = new KnSQL(this);

        // 更新JCDM 檔
        knsql.append("update jcdm ");
        // The whole MAR amount is subtracted from the master in one statement, before any detail
        // allocation happens.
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
     * prepareTCC2
     *
     * @param conn            Connection
     */
    private void prepareTCC2(Connection conn) throws Exception {
        // prepare TCC2 global keyvalue CLRDUEATSEXPORTED
        G_CLRDUEATSEX = dblib.getTCC2String(conn, "CLRDUEATSEXPORTED", "ATSBANK", PS.KNDATE);
        // A missing or blank setting falls back to "1", which enables the dueremainamt subtraction
        // in both update methods.
        if (G_CLRDUEATSEX == null || fsutil.eq(G_CLRDUEATSEX, "")) {
            G_CLRDUEATSEX = "1";
        }
        // prepare TCC2 global keyvalue GENJRPDALLREFER
        G_GENJRPDALLREFER = dblib.getTCC2String(conn, "GENJRPDALLREFER", "ATSBANK", PS.KNDATE);
        // A missing or blank setting falls back to "0", which selects the allocate-until-zero loop
        // in post_upddn.
        if (G_GENJRPDALLREFER == null || fsutil.eq(G_GENJRPDALLREFER, "")) {
            G_GENJRPDALLREFER = "0";
        }
    }

    /**
     * fetch the content of version
     *
     * @return the version string
     */
    @Override
    public String fetchVersion() {
        // Adds this class's revision tag to the chain returned by the parent.
        return super.fetchVersion() + SBRP710S1.class.toString() + "=$Revision: FS-20131218-103040 $\n";
    }

    /**
     * initial
     *
     * @param conn    Connection
     * @param _ps     PostSystemValue
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        // 取PostSystemValue Object
        PS = _ps;

        // Load SBRP720S1 Post And Obtain it
        sbrp720 = new SBRP720S1(getGlobal());
        // Each helper shares this unit's context through obtain, takes over its program name, user
        // id and branch, and is initialized with the same connection and PS. The helpers must be
        // ready before post_upddn calls them.
        sbrp720.obtain(this);
        sbrp720.setProgname(getProgname());
        sbrp720.setUserid(getUserid());
        sbrp720.setUserbranch(getUserbranch());
        sbrp720.initial(conn, PS);

        // Load SBRP730S1 Post And Obtain it
        sbrp730 = new SBRP730S1(getGlobal());
        sbrp730.obtain(this);
        sbrp730.setProgname(getProgname());
        sbrp730.setUserid(getUserid());
        sbrp730.setUserbranch(getUserbranch());
        sbrp730.initial(conn, PS);

        // preparing for TCC2
        prepareTCC2(conn);
    }

    /**
     *
     * Post 付款單據,產生ATS資訊
     *
     * @param conn            database connection
     * @param mar_rec         MARContent
     * @param _pdate          Date
     * @return mar_rec        MARContent
     */
    public MARContent post_upddn(Connection conn, MARContent mar_rec, Date _pdate) throws Exception {
        // The JRPD sequence starts at 0. insertJRPD returns the value to pass into its next call,
        // so numbering continues across all detail rows of one posting.
        int _seqno = 0;

        // New JRPM、JCQ、JCDD Object
        JRPMContent jrpm_rec = new JRPMContent();
        // The JRPM and JCQ objects made here are replaced by the records the helpers return.
        // jcdd_rec is reused and refilled by fetchResult for each detail row.
        jrpm_rec.init(getGlobal());
        JCQContent jcq_rec = new JCQContent();
        jcq_rec.init(getGlobal());
        JCDDContent jcdd_rec = new JCDDContent();
        jcdd_rec.init(getGlobal());

        // initial
        BigDecimal ats_amount = mar_rec.getAmt();//應付款項金額
        // Holds the amount allocated to the current detail row. It is what gets written to JCDD,
        // JRPD and JRCQ.
        BigDecimal amount = G_ZERO;

        //UpdateJCDM
        Ex_UpdJCDM(conn, mar_rec);

        // Insert JRPM
        prg_msg1 = "Step #2 Create JRPM " + com.fs.bean.util.BeanUtility.getCurrentTimestamp();
        dumpLog(prg_msg1);
        // JRPM must be created before JCQ, because post_createjcq copies its rp reference keys
        // from jrpm_rec.
        jrpm_rec = sbrp730.post_createjrpm(conn, mar_rec, _pdate);
        // Insert JCQ

        jcq_rec = sbrp720.post_createjcq(conn, mar_rec, jrpm_rec);

        //回存至MARContent
        mar_rec.setRpreftype(jcq_rec.getRpreftype());
        // Together with the surrounding setters, this writes the new JCQ rp reference onto
        // mar_rec, so the caller gets the generated document keys in the returned record.
        mar_rec.setRprefdate(jcq_rec.getRprefdate());
        mar_rec.setRprefno(jcq_rec.getRprefno());

        //條件式
        if (!G_GENJRPDALLREFER.equals("1")) {
            //===============================================================================
            // 單據資料開始唸取 且 消抵款項 false
            //===============================================================================
            //應付款項金額不等於零繼續while
            while (fsutil.gt(ats_amount, G_ZERO)) {
                // jcdd
                ResultSet rs_jcdd = C_SelJCDD(conn, mar_rec);
                // The query is run again on every pass, so it sees the balance just reduced and
                // takes the first detail row that still has something left. Example: amount 100,
                // rows with 60 and 80 left. The first pass takes all 60 and leaves 40; the second
                // pass takes 40, leaving that row with 40.
                if (rs_jcdd != null && rs_jcdd.next()) {
                    // fetchResult holds the balance as read, before this pass's update. Later uses
                    // of getRemainamt in this pass therefore see the pre-update value.
                    jcdd_rec.fetchResult(rs_jcdd);//必需大於Zero

                    //判斷ATS與JCDDC之remainamt
                    if (fsutil.lt(ats_amount, jcdd_rec.getRemainamt())) {
                        //給AmountSet給ATS
                        amount = ats_amount;

                        // UpdateJCDD
                        Ex_UpdJCDD(conn, amount, jcdd_rec);

                        //Dump Message
                        prg_msg1 = "1)Update JCDD by MAR.seqno=" + mar_rec.getCdseqno() + " amount="
                                + bformat.formatDecimal(ats_amount, "###,###,##0.00");
                        dumpLog(prg_msg1);
                    } else {
                        // Set ATS AmountSet By JCDD remainamt
                        amount = jcdd_rec.getRemainamt();//可以根據此Field判斷是否沖銷完畢

                        // Update JCDD
                        Ex_UpdJCDD(conn, amount, jcdd_rec);

                        // Dump Message
                        prg_msg1 = "2)Update JCDD by MAR.seqno=" + mar_rec.getCdseqno() + " amount="
                                + bformat.formatDecimal(jcdd_rec.getRemainamt(), "###,###,##0.00");
                        dumpLog(prg_msg1);
                    }

                    //dump message
                    prg_msg1 = "Refer=" + jcdd_rec.getReftype() + "-" + bformat.formatDate(jcdd_rec.getRefdate(), "yyyyMMdd")
                            + "-" + jcdd_rec.getRefno() + "-" + jcdd_rec.getSeqno();
                    dumpLog(prg_msg1);

                    // Insert Detail Record To JRPD table
                    prg_msg1 = "Step #4 Create JRPD " + com.fs.bean.util.BeanUtility.getCurrentTimestamp();
                    dumpLog(prg_msg1);
                    // The returned sequence replaces _seqno, so the next detail row gets the
                    // following number.
                    _seqno = sbrp730.insertJRPD(conn, jrpm_rec, jcdd_rec, _seqno, amount);

                    // Insert Detail Record To JRCQ table
                    prg_msg1 = "Step #5 Create JRCQ " + com.fs.bean.util.BeanUtility.getCurrentTimestamp();
                    dumpLog(prg_msg1);
                    // The JRCQ row links the JCQ record to this detail row with the same allocated
                    // amount used for JRPD.
                    sbrp720.create_jrcq(conn, jcq_rec, jcdd_rec, amount);

                    //set ats_amount
                    ats_amount = ats_amount.subtract(amount);
                } else {
                    // Dump Message
                    prg_msg1 = "Error!! Not Found " + mar_rec.getCdreftype() + "-" + bformat.formatDate(mar_rec.getCdrefdate(), "yyyyMMdd")
                            + "-" + mar_rec.getCdrefno() + " In JCDD or Remain not enough to deduct";
                    // This branch is reached when amount is still left but no detail row has a
                    // positive balance. That happens when the JCDD balances add up to less than
                    // the MAR amount, or when no detail rows exist.
                    dumpLog(prg_msg1);

                    // abort System
                    abort();
                }
                // Each pass opens a new ResultSet, so each one is closed before the next query.
                rs_jcdd.close();
            }
            //===============================================================================
            // 單據資料開始唸取 且 消抵款項 false
            //===============================================================================
        } else {
            //===============================================================================
            // 單據資料開始唸取 且 消抵款項 true
            //===============================================================================

            // 消抵化後採全部展開方式
            //依應付款項金額判斷
            if (fsutil.gt(mar_rec.getAmt(), G_ZERO)) {

                //預先設定	ResultSet
                ResultSet rs_jcdd = C_SelJCDD2(conn, mar_rec);

                // JCDD
                while (rs_jcdd.next()) {
                    // move all data from rs_jcdd
                    jcdd_rec.fetchResult(rs_jcdd);

                    //預設0
                    amount = G_ZERO;

                    //如果ats_amount金額 且 JCDD.remainamt  皆大於Zero
                    if (fsutil.gt(ats_amount, G_ZERO) && fsutil.gt(jcdd_rec.getRemainamt(), G_ZERO)) {
                        // 判斷ATS與JCDD之金額多寡
                        if (fsutil.lt(ats_amount, jcdd_rec.getRemainamt())) {
                            // ATS EXPAMT 等於ats_amount
                            amount = ats_amount;

                            // Update JCDD
                            Ex_UpdJCDD(conn, amount, jcdd_rec);

                            //Dump Message
                            prg_msg1 = "3)Update JCDD by MAR.seqno=" + mar_rec.getCdseqno() + " amount="
                                    + bformat.formatDecimal(ats_amount, "###,###,##0.00");
                            dumpLog(prg_msg1);
                        } else {
                            // ATS EXPAMT 等於 JCDD REMAINAMT
                            amount = jcdd_rec.getRemainamt();

                            // Update JCDD
                            Ex_UpdJCDD(conn, amount, jcdd_rec);

                            //Dump Message
                            prg_msg1 = "4)Update JCDD by MAR.seqno=" + mar_rec.getCdseqno() + " amount="
                                    + bformat.formatDecimal(jcdd_rec.getRemainamt(), "###,###,##0.00");
                            dumpLog(prg_msg1);
                        }

                        // Dump Message
                        prg_msg1 = "Refer=" + jcdd_rec.getReftype() + "-" + bformat.formatDate(jcdd_rec.getRefdate(), "yyyyMMdd")
                                + "-" + jcdd_rec.getRefno() + "-" + jcdd_rec.getSeqno();
                        // Logs the reference of the detail row that was just reduced.
                        dumpLog(prg_msg1);

                        // ATS 應付款項金額- 此比JCDD的沖抵款項
                        ats_amount = ats_amount.subtract(amount);
                    }

                    //如果amount == 0  則給他jcdd.remainamt
                    if (fsutil.eq(amount, G_ZERO)) {
                        amount = jcdd_rec.getRemainamt();
                    }

                    // Insert Detail Record To JRPD table
                    prg_msg1 = "Step #4 Create JRPD " + com.fs.bean.util.BeanUtility.getCurrentTimestamp();
                    dumpLog(prg_msg1);
                    // Every row of C_SelJCDD2 gets a JRPD line, whether or not any amount was
                    // allocated to it.
                    _seqno = sbrp730.insertJRPD(conn, jrpm_rec, jcdd_rec, _seqno, amount);

                    // Insert Detail Record To JRCQ table
                    prg_msg1 = "Step #5 Create JRCQ " + com.fs.bean.util.BeanUtility.getCurrentTimestamp();
                    dumpLog(prg_msg1);
                    sbrp720.create_jrcq(conn, jcq_rec, jcdd_rec, amount);
                }
                // Closed once, after the single pass over all rows.
                rs_jcdd.close();
            }
            //===============================================================================
            // 單據資料開始唸取 且 消抵款項 true
            //===============================================================================
        }

        // The same MAR object that was passed in is returned, now holding the rp reference keys
        // set above.
        return mar_rec;
    }
}
