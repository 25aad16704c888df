/*
 * Writes clearing records for flag values 3 or 4: it copies a jsh header and its open jsm rows
 * under a new "GC" reference and re-inserts the header with its out side adjusted. gen_clearredeem
 * loads the header keyed by the jcdd record, or logs the key and aborts. It re-inserts each jsm
 * row with contraflag '0' under one generated reference and adds a contra row. That row's match
 * fields come from the first open jsm row, which sbrp420_find_matchjsm fetches, rather than from
 * the header. gen_clearredeem reads PS, which initial assigns.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JSHContent;
import com.fs.dev.smart.db.JSMContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBRP420S1 extends SBAPostUnit {
    /**
     * Shared generator that supplies the numeric part of each GC reference.
     */
    private GenerateRefer grefer  = GenerateRefer.getInstance();
    /**
     * Zero used for the contra row's matprice and negativeunit.
     */
    private BigDecimal    G_ZERO  = BigDecimal.ZERO;

    /**
     * Holds the last not-found message, type-yyyyMMdd-number followed by " In Table JSH".
     */
    private String prg_msg1       = null;

    public SBRP420S1() {
    	this(null);
    }

    /**
     * Passes the program id up and keeps the bean that init(getGlobal()) calls read.
     */
    public SBRP420S1(GlobalBean global) {
        super("SBRP420S1");
        setGlobalBean(global);
    }

    //************************************************************************
    //* SQL Methods ...
    //************************************************************************

    private ResultSet C_SelJSH(Connection conn, JCDDContent jcdd_rec) 
                                                            throws Exception {
        // Selects the header by the jcdd record's date, number and type.
        KnSQL knsql = new KnSQL(this);
        knsql.append(" select * ");
        knsql.append("  from jsh ");
        knsql.append(" where s_refdate   = ?refdate ");
        knsql.append("   and s_refno     = ?refno ");
        knsql.append("   and s_reftype   = ?reftype ");
        knsql.setParameter("refdate"      , jcdd_rec.getRefdate());
        knsql.setParameter("refno"        , jcdd_rec.getRefno());
        knsql.setParameter("reftype"      , jcdd_rec.getReftype());

        return (knsql.executeQuery(conn));
    }
    private ResultSet C_SelJSM(Connection conn, JSHContent jsh_rec)
                                                            throws Exception {
        // Reads only open rows (contraflag '0'), so contra rows written here are excluded later.
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from jsm ");
        knsql.append(" where s_refdate    = ?refdate ");
        knsql.append("   and s_refno      = ?refno ");
        knsql.append("   and s_reftype    = ?reftype ");
        knsql.append("   and s_contraflag = '0' ");
        knsql.setParameter("refdate"      , jsh_rec.getRefdate());
        knsql.setParameter("refno"        , jsh_rec.getRefno());
        knsql.setParameter("reftype"      , jsh_rec.getReftype());

        return (knsql.executeQuery(conn));
    }
    
    //************************************************************************
    //* Support Methods ...
    //************************************************************************
    private void prepareTCC2(Connection conn) throws Exception {
    }

    //************************************************************************
    //* Option if any ...
    //************************************************************************
    @Override
    public String fetchVersion() {
        // Appends this class and its revision marker to the parent's version text.
        return (new StringBuilder(String.valueOf(super.fetchVersion()))
                            .append(SBRP420S1.class)
                            .append("=$Revision: FS-20131218-103040 $\n")
                            .toString());
    }
    
    /**
     * Inserts through conn without committing; the caller controls the transaction.
     */
    public void gen_clearredeem(Connection conn
                               ,JCDDContent jcdd_rec2
                               ,Date _pdate) throws Exception {
        // 1.清算資訊產生 GC.
        String       l_refno  = null;
        JSHContent   jsh_rec  = new JSHContent();
        
        jsh_rec.init(getGlobal());

        // Only the first matching header is used.
        ResultSet rs_jsh = C_SelJSH(conn,jcdd_rec2);
        if ((rs_jsh != null) && rs_jsh.next()) {
            jsh_rec.fetchResult(rs_jsh);            
            rs_jsh.close();
        } else {
            prg_msg1 = new StringBuilder(String.valueOf(jcdd_rec2.getReftype()))
                                      .append("-")
                                      .append(bformat
                                                 .formatDate(jcdd_rec2
                                                             .getRefdate()
                                                             ,"yyyyMMdd"))
                                      .append("-")
                                      .append(jcdd_rec2.getRefno())
                                      .append(" In Table JSH").toString();
            dumpLog(prg_msg1);
            // abort followed by return leaves the database untouched for a missing header.
            abort();
            rs_jsh.close();
            return;
        }

        //判斷是否產生清算(GC)
        if (!butil.isInset(PS.ClearRedeemFlag,"3,4")) {
            // Flags other than 3 or 4 stop here, after the header read.
            rs_jsh.close();
            return;
        }

        // 2.產生清算資料 GC.
        l_refno = new StringBuilder(String.valueOf(jsh_rec.getUserbranch().trim()))
                        .append(grefer.generateRefNo("###","GC"
                                                    , String.valueOf(_pdate))).toString();

        JSMContent jsm_rec = new JSMContent();
        jsm_rec.init(getGlobal());
        
        // Uses the original header key, so it must run before step 3 rewrites jsh_rec.
        ResultSet rs_jsm = C_SelJSM(conn, jsh_rec);
        while (rs_jsm.next()) {
            jsm_rec.fetchResult(rs_jsm);

            // Copies keep their source refdate and seqno; only type and number become GC and
            // l_refno.
            jsm_rec.setReftype("GC");
            jsm_rec.setRefno(l_refno);
            
            jsm_rec.insert(conn);
        }
        rs_jsm.close();

        //原始交易明細
        jsm_rec.retain(jsh_rec);
        jsm_rec.setReftype("GC");
        jsm_rec.setRefdate(_pdate);
        jsm_rec.setRefno(l_refno);
        jsm_rec.setSeqno(1);

        //保管單
        JSMContent jsm_rec2 = new JSMContent();
        jsm_rec2.init(getGlobal());
        // The returned record replaces the one just initialised; with no open row it carries only
        // init values.
        jsm_rec2 = sbrp420_find_matchjsm(conn,jsh_rec);
        
        // The match fields take the first open jsm row's key rather than the header's.
        jsm_rec.setMatreftype(jsm_rec2.getReftype());
        jsm_rec.setMatrefdate(jsm_rec2.getRefdate());
        jsm_rec.setMatrefno(jsm_rec2.getRefno());

        jsm_rec.setSreftype(null);
        jsm_rec.setSrefdate(null);
        jsm_rec.setSrefno(null);
        jsm_rec.setSseqno(0);
        jsm_rec.setMatprice(G_ZERO);        
        jsm_rec.setMatunit(jsh_rec.getUnit());
        jsm_rec.setNegativeunit(G_ZERO);
        // Flag "1" marks the contra row so C_SelJSM skips it.
        jsm_rec.setContraflag("1");

        jsm_rec.insert(conn);
        
        // 3.產生入庫單庫存資料. 
        jsh_rec.setInotherreferno( 
                    new StringBuilder(String.valueOf(jsh_rec.getReftype()))
                        .append(bformat.formatDate(jsh_rec.getRefdate(),"yyyyMMdd"))
                        .append(jsh_rec.getRefno()).toString());
        // inotherreferno, set just above, keeps the old key as type+yyyyMMdd+number before the
        // header is re-keyed.
        jsh_rec.setTxtype("T");
        jsh_rec.setGenflag("1");
        jsh_rec.setReftype("GC");
        jsh_rec.setRefdate(_pdate);
        jsh_rec.setRefno(l_refno);
        jsh_rec.setLpostflag("1");
        jsh_rec.setLpostdate(null);
        jsh_rec.setPpostdate(null);
        jsh_rec.setLconfirmflag("1");
        jsh_rec.setPconfirmflag("1");
        jsh_rec.setOutdmatchflag("1");
        jsh_rec.setOutpurpose("0C");
        jsh_rec.setRedeemdate(null);
        jsh_rec.setEditdate(_pdate);
        jsh_rec.setEdittime(BeanUtility.getCurrentTime());

        // Set for both flags, unlike the flag-dependent out-side fields below.
        jsh_rec.setRemainmethod("1"); //計算至繳款日
        
        //依據參數設定轉出到帳戶. 
        //Incustcode,Custcode must be set
        if (fsutil.eq(PS.ClearRedeemFlag,"3")) { //自行買賣備付
            // Flag 3 keeps the "0C" out purpose already set above.
            jsh_rec.setOutpurpose("0C");
        }
        //Incustcode,Custcode must be set
        if (fsutil.eq(PS.ClearRedeemFlag,"4")) { //轉自備款
            // Flag 4 switches to "07" and replaces the out account with the one found for custacct
            // "1" and the header's outcustcode.
            jsh_rec.setOutpurpose("07");
            jsh_rec.setOutcustacct("1");
            
            AccountLibrary alib = new AccountLibrary();
            jsh_rec.setOutaccount(alib.getVTAccountInfo(conn
                                                       ,jsh_rec.getOutcustacct()
                                                       ,jsh_rec.getOutcustcode())
                                      .getAccount());
        }

        // One new header per call, inserted after its jsm rows.
        jsh_rec.insert(conn);
        // Already closed after the fetch; closing a closed result set is a no-op.
        rs_jsh.close();
    }
    /**
     * Stores the posting values that gen_clearredeem reads; prepareTCC2 has an empty body.
     */
    public void initial(Connection conn,PostSystemValue _ps) throws Exception {
        PS = _ps;
        prepareTCC2(conn);
    }

    /**
     * Returns the first open jsm row of the header, or an initialised empty record when none
     * exists.
     */
    public JSMContent sbrp420_find_matchjsm(Connection conn
                                           ,JSHContent jsh_rec)
                                                            throws Exception {
        JSMContent jsm_rec = new JSMContent();
        jsm_rec.init(getGlobal());
        
        ResultSet rs_jsm = C_SelJSM(conn,jsh_rec);
        if ((rs_jsm != null) && rs_jsm.next()) {
            jsm_rec.fetchResult(rs_jsm);
        }
        // The result set is closed whether or not a row was found.
        if (rs_jsm != null) rs_jsm.close();
        return jsm_rec;
    }
}
