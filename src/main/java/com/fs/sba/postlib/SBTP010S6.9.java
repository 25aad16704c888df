package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.JCCDContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CompanyLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;

public class SBTP010S6 extends SBAPostUnit {

    private SBTP010S1 sbtp010_1 = null;
    private String G_msg = "";
    private BigDecimal G_zero = BigDecimal.ZERO;
    private BigDecimal G_VatRate = G_zero;
    private String G_Vatflag = "";
    private String G_text = "";
    private String G_Split = "N";
    private boolean G_AllTransODD = false;
    private String G_ADJFIXCOMM = "0";
    private String G_AdjMaxPerDay = "0";
    private String G_AllOddLotNotCalMPD = "0";
    private String G_Account = "x";
    private java.sql.Date G_Date = null;
    private boolean G_Result = false;
    /**
     * Set once in initial(), so later work can check whether TFSS and TONM exist without querying
     * again.
     */
    private boolean G_hasTFSS = false;
    private boolean G_hasTONM = false;

    //==================================================================================================================
    // sbtp010_6_GenJCCD2()
    private void sbtp010_6_GenJCCD2 ( Connection conn, String _account, String _custcode ) throws Exception {
        JCCDContent jccd_rec = new JCCDContent();
        jccd_rec.init(getGlobal());
        BigDecimal l_tradevol = G_zero;
        int l_orderno = 0;
        ResultSet Lr_JCCD2 = null;

        // Each outer JCCD row is written once for every row C_SelJCCD5 returns for the account.
        // The same record object is reused and overwritten each time.
        ResultSet rs_jccd = C_SelJCCD3(conn,_account);
        while(rs_jccd.next()){
            jccd_rec.fetchResult(rs_jccd);
            Lr_JCCD2 = C_SelJCCD5(conn,_account);
            while( Lr_JCCD2.next()){
                l_orderno = Lr_JCCD2.getInt("s_orderno");
                // Trade volume is re-read per order only for volume method "O". Otherwise the
                // record keeps the volume it already carried.
                if ( fsutil.eq(jccd_rec.getCalvolmethod(),"O")){
                    l_tradevol = C_SelJTR6(conn,jccd_rec.getCustcode(),l_orderno);
                    jccd_rec.setTradevolume(l_tradevol);
                }
                jccd_rec.setOrderno(l_orderno);
                jccd_rec.setCommfromvol(Lr_JCCD2.getBigDecimal("s_commfromvol"));
                jccd_rec.setCommtovol(Lr_JCCD2.getBigDecimal("s_commtovol"));
                jccd_rec.setCommrate(Lr_JCCD2.getBigDecimal("s_commrate"));
                jccd_rec.setCalvolume(Lr_JCCD2.getBigDecimal("s_calvolume"));
                jccd_rec.setCommamt(Lr_JCCD2.getBigDecimal("s_commamt"));
                jccd_rec.setMinperord(Lr_JCCD2.getBigDecimal("s_minperord"));
                jccd_rec.insert(conn);
            }
            Lr_JCCD2.close();
        }
        rs_jccd.close();
        // The staging rows are removed only after all inserts from them are done.
        Ex_DelJCCD2(conn);
    }

    //==================================================================================================================
    // sbtp010_6_getTFSSRate()
    private BigDecimal sbtp010_6_getTFSSRate ( Connection conn, String _account, String _sharecode
            , String _servicetype, BigDecimal _shcommrate ) throws Exception {
        // Zero is returned when no TFSS row covers the posting date for this share and service
        // type.
        BigDecimal result = G_zero;
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_commrate ");
        knsql.append("  from tfss ");
        knsql.append(" where s_sharecode   = ?s_sharecode ");
        knsql.append("   and s_servicetype = ?s_servicetype ");
        knsql.append("   and s_effdate    <= ?s_effdate ");
        knsql.append("   and s_enddate    >= ?s_enddate ");
        knsql.setParameter("s_sharecode", _sharecode);
        knsql.setParameter("s_servicetype", _servicetype);
        knsql.setParameter("s_effdate", PS.KNDATE);
        knsql.setParameter("s_enddate", PS.KNDATE);

        ResultSet rs = knsql.executeQuery(conn);
        if(rs != null && rs.next() ){
            result = rs.getBigDecimal("s_commrate");
        } //if rs != null
        rs.close();
        return result;
    }

    //==================================================================================================================
    // sbtp010_6_isExistInTONM()
    // The result is cached for the last account and date asked for.
    private boolean sbtp010_6_isExistInTONM ( Connection conn, String _account, java.sql.Date _pdate ) throws Exception {
        int cntdata = 0;
        // The TONM count is re-run only when the account or the date differs from the previous
        // call. Otherwise the stored G_Result is returned. G_Account starts as "x" and G_Date as
        // null, so the first call always queries.
        if (!fsutil.eq(G_Account,_account) || !fsutil.eq(G_Date,_pdate)) {
            KnSQL knsql = new KnSQL(this);
            knsql.append("select count(s_account) cnt ");
            knsql.append("  from tonm ");
            knsql.append(" where s_effdate <= ?pdate ");
            knsql.append("   and s_enddate >= ?pdate ");
            knsql.append("   and s_account  = ?s_account ");
            knsql.setParameter("pdate", _pdate);
            knsql.setParameter("s_account", _account);
            ResultSet rs = knsql.executeQuery(conn);
            if (rs != null && rs.next()) {
                cntdata = rs.getInt("cnt");
            }
            // Any matching row at all counts as present. Zero rows, or no result row, gives false.
            if (cntdata == 0) {
                G_Result = false;
            } else {
                G_Result = true;
            }
            G_Account = _account;
            G_Date = _pdate;
        }
        return G_Result;
    }

    //==================================================================================================================
    // sbtp010_6_optimization()
    private void sbtp010_6_optimization ( Connection conn, Connection refconn, String _xchgmkt ) throws Exception {

        // Create tables
        String tmp_jtr = getTableName(conn,"tmp_jtr");
        String splitaccount = getTableName(conn,"splitaccount");
        String temptable2 = getTableName(conn,"temptable2");
        String CountOrder = getTableName(conn,"CountOrder");
        String OrdAdjMinComm = getTableName(conn,"OrdAdjMinComm");

        boolean informix = KN0001.isINFORMIX(conn);
        KnSQL knsql = new KnSQL(this);

        // Informix takes "into temp ... with no log" after the WHERE clause. Other databases take
        // "into <table>" before FROM. Every temp-table select in this method follows the same
        // two-branch pattern.
        knsql.append("select * ");
        if (!informix) {
            knsql.append("into " + tmp_jtr + " ");
        }
        knsql.append("  from jtr ");
        knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
        if(informix){
            knsql.append(" into temp " + tmp_jtr + " with no log");
        }
        knsql.setParameter("s_xchgmkt", _xchgmkt);
        knsql.executeUpdate(conn);
        knsql.clear();

        // These indexes serve the later lookups by account or broker, with service type or order
        // number.
        knsql.append("create index iindx1 on " + tmp_jtr + "(s_account, s_servicetype) ");
        knsql.executeUpdate(conn);
        knsql.clear();
        knsql.append("create index iindx2 on " + tmp_jtr + "(s_brokerno,s_servicetype) ");
        knsql.executeUpdate(conn);
        knsql.clear();
        knsql.append("create index iindx3 on " + tmp_jtr + "(s_account, s_orderno) ");
        knsql.executeUpdate(conn);
        knsql.clear();
        knsql.append("create index iindx4 on " + tmp_jtr + "(s_brokerno, s_orderno) ");
        knsql.executeUpdate(conn);
        knsql.clear();

        knsql.append("select distinct a.s_orderno,b.v_custtype,a.s_account,a.s_custcode, ");
        knsql.append("       a.s_servicetype, " + getDBPrefix() + "fn_get_cmethod(a.s_account,s_servicetype,?pdate) s_method1, ");
        knsql.append("       " + getDBPrefix() + "fn_get_cpkt(a.s_account,s_servicetype,?pdate) s_package ");
        if (!informix) {
            knsql.append("  into " + splitaccount + " ");
        }
        knsql.append("  from " + tmp_jtr + " a, vtcust b ");
        knsql.append(" where a.s_custcode = b.v_custcode ");
        // With post flag "0" only the user's own transaction branch is gathered. Any other flag
        // takes all branches.
        if (fsutil.eq(getPostflag(),"0")){
            knsql.append(" and a.s_trxbranch = ?s_trxbranch ");
            knsql.setParameter("s_trxbranch",getUserbranch());
        }
        if(informix){
            knsql.append(" into temp " + splitaccount + " with no log");
        }
        knsql.setParameter("pdate", PS.KNDATE);
        knsql.executeUpdate(conn);
        knsql.clear();

        knsql.append("select s_orderno,count(*) s_recno ");
        if (!informix) {
            knsql.append("into " + CountOrder + " ");
        }
        knsql.append("  from " + splitaccount + " ");
        knsql.append(" group by s_orderno ");
        if(informix){
            knsql.append(" into temp " + CountOrder + " with no log");
        }
        knsql.executeUpdate(conn);
        knsql.clear();

        knsql.append("select s_orderno,s_method1,s_package,count(distinct s_account) s_acctnum ");
        if (!informix) {
            knsql.append("into " + temptable2 + " ");
        }
        knsql.append(" from " + splitaccount + " ");
        // Methods A, C and M are left out, and only groups with more than one row count as split
        // orders.
        knsql.append(" where s_method1 not in ('A','C','M') ");
        knsql.append(" group by s_orderno,s_method1,s_package ");
        knsql.append("having (count(*) > 1) ");
        if(informix){
            knsql.append(" into temp " + temptable2 + " with no log");
        }
        knsql.executeUpdate(conn);
        knsql.clear();

        knsql.append("select distinct s_orderno,s_method1,s_package ");
        if (!informix) {
            knsql.append("into " + OrdAdjMinComm + " ");
        }
        knsql.append("  from " + splitaccount + " ");
        knsql.append(" where s_orderno in ");
        knsql.append("      (select s_orderno from " + temptable2 + " ");
        // An order is kept when the distinct-account count of one method/package group equals that
        // order's row count in CountOrder. That means every row of the order lies in that single
        // group and each row is a different account. Both sides are built as text so they can be
        // compared in one IN list.
        knsql.append("        where rtrim(s_orderno) + ltrim(s_acctnum) in ");
        knsql.append("             (select rtrim(s_orderno) + ltrim(cast(s_recno as varchar)) ");
        knsql.append("                from " + CountOrder + ")) ");
        if(informix){
            knsql.append("  into temp " + OrdAdjMinComm + " with no log");
        }
        knsql.executeUpdate(conn);

        TemporaryTable t = createTemporaryTable("OrdAdjMinComm2");
        t.addSchema("s_orderno", Types.INTEGER);
        t.addSchema("s_refno", Types.CHAR, 5);
        t.addSchema("s_account", Types.CHAR, 15);
        t.addSchema("s_custcode", Types.CHAR, 8);
        t.addSchema("s_servicetype", Types.CHAR, 1);
        t.addSchema("s_method1", Types.CHAR, 1);
        t.addSchema("s_package", Types.CHAR, 3);
        t.addSchema("s_minperord", Types.DECIMAL, 20, 2);
        t.addSchema("s_minperday", Types.DECIMAL, 20, 2);
        t.addSchema("s_commrate", Types.DECIMAL, 9, 6);
        t.addSchema("s_calvolmethod", Types.CHAR, 1);
        t.addSchema("s_calratemethod", Types.CHAR, 1);
        t.addSchema("s_calcustmethod", Types.CHAR, 1);
        // The name returned by create() is the one used in SQL below, not the requested name.
        String OrdAdjMinComm2 = t.create(conn);

        knsql.clear();
        knsql.append("insert into " + OrdAdjMinComm2 + " ");
        knsql.append("select a.s_orderno,b.s_refno,b.s_account,b.s_custcode, ");
        knsql.append("       b.s_servicetype,a.s_method1,a.s_package, ");
        // Rates and minimums start at zero and the method codes at 'z'. They are placeholders to
        // be filled in after insertion.
        knsql.append("       0 s_minperord,0 s_minperday,0 s_commrate, ");
        knsql.append("       'z' s_calvolmethod,'z' s_calratemethod, ");
        knsql.append("       'z' s_calcustmethod ");
        knsql.append("  from " + OrdAdjMinComm + " a," + tmp_jtr + " b ");
        knsql.append(" where a.s_orderno = b.s_orderno ");
        knsql.executeUpdate(conn);

        t = createTemporaryTable("TempJCCD2");
        t.addSchema("s_account", Types.CHAR,25);
        t.addSchema("s_orderno", Types.INTEGER);
        t.addSchema("s_commfromvol", Types.DECIMAL,20,2);
        t.addSchema("s_commtovol", Types.DECIMAL,20,2);
        t.addSchema("s_commrate", Types.DECIMAL,9,6);
        t.addSchema("s_calvolume", Types.DECIMAL,20,2);
        t.addSchema("s_commamt", Types.DECIMAL,20,2);
        t.create(conn);

        t = createTemporaryTable("TempJCCD3");
        t.addSchema("s_account", Types.CHAR,25);
        t.addSchema("s_orderno", Types.INTEGER);
        t.addSchema("s_commfromvol", Types.DECIMAL,20,2);
        t.addSchema("s_commtovol", Types.DECIMAL,20,2);
        t.addSchema("s_commrate", Types.DECIMAL,9,6);
        t.addSchema("s_calvolume", Types.DECIMAL,20,2);
        t.addSchema("s_commamt", Types.DECIMAL,20,2);
        t.addSchema("s_minperord", Types.DECIMAL,20,2);
        t.create(conn);
    }

    //==================================================================================================================
    // sbtp010_6_optimization_ODDLOT()
    private void sbtp010_6_optimization_ODDLOT ( Connection conn ) {

        G_hasTFSS = dblib.isTableExists(conn, "tfss");
        G_hasTONM = dblib.isTableExists(conn, "tonm");

        // A missing or empty setting becomes "0", so later checks compare against "0" or "1" and
        // never against null.
        G_ADJFIXCOMM = dblib.getTCC2String( conn, "ADJFIXCOMM", "TRADE", PS.KNDATE );
        if ( G_ADJFIXCOMM == null || fsutil.eq(G_ADJFIXCOMM,"") ) {
            G_ADJFIXCOMM = "0";
        } //if ADJFIXCOMM is null

        G_AdjMaxPerDay = dblib.getTCC2String( conn, "MAXMINPERDAY", "TRADE", PS.KNDATE );
        if ( G_AdjMaxPerDay == null || fsutil.eq(G_AdjMaxPerDay,"") ) {
            G_AdjMaxPerDay = "0";
        } //if AdjMaxPerDay is null

        G_AllOddLotNotCalMPD = dblib.getTCC2String ( conn, "ALLODDNOTCALMINDAY", "TRADE", PS.KNDATE);
        if ((G_AllOddLotNotCalMPD == null) || (fsutil.eq(G_AllOddLotNotCalMPD,""))) {
            G_AllOddLotNotCalMPD = "0";
        } //if AllOddLotNotCalMPD is null
    }

    //==================================================================================================================
    // cal_FloatingCommCust()
    public void cal_FloatingCommCust ( Connection conn, Connection refconn, String _xchgmkt ) throws Exception {

        BigDecimal l_vatrate = G_VatRate;
        String     l_vatflag = "";
        String     l_account = "";
        String     l_custcode = "";
        String     l_servicetype = "";
        String     l_calcomm = "";
        // l_vatrate is taken again after the refresh, so the earlier copy from G_VatRate is never
        // used.
        G_VatRate = sbtp010_6_find_vat_rate(conn, PS.KNDATE);
        G_text = "Account";
        G_Split = "N";
        String bufcustcode = " ";
        String bufaccount = " ";
        String bufcalcomm = " ";
        l_vatrate = G_VatRate;
        G_AllTransODD = false;

        // Create optimization tables
        sbtp010_6_optimization(conn, refconn, _xchgmkt);

        // Get Last log id
        int jccd_logseqno = dblib.getMaxLogseqno(conn,"ljccd");
        // Every existing JCCD row is logged as "D" under one log sequence number before the table
        // is cleared.
        ResultSet rs_jccd = C_SelJCCD3(conn,null);
        while (rs_jccd.next()){
            JCCDContent jccd_rec = new JCCDContent();
            jccd_rec.init(getGlobal());
            jccd_rec.fetchResult(rs_jccd);
            insertLogJCCD(conn, jccd_rec, "D", jccd_logseqno, "1");
        }
        rs_jccd.close();
        Ex_DelJCCD(conn);

        // The split-order calculation runs only when fixed-commission adjustment is off ("0").
        if (fsutil.eq(G_ADJFIXCOMM,"0")){
            sbtp010_6_CalCommSplit(conn,refconn,_xchgmkt);
        } //if G_ADJFIXCOMM is 0
        ResultSet rs_jtr = C_SelJTR1(conn,_xchgmkt,PS.KNDATE);
        while (rs_jtr.next()){
            l_account = rs_jtr.getString("s_account");
            l_custcode = rs_jtr.getString("s_custcode");
            l_servicetype = rs_jtr.getString("s_servicetype");
            l_calcomm = rs_jtr.getString("s_calcomm");
            CustomerLibrary custlib = new CustomerLibrary(getGlobal(),l_custcode);
            // The VAT flag is looked up only when the customer code changes from the previous row.
            // Consecutive rows for one customer reuse it.
            if ( !fsutil.eq(bufcustcode,l_custcode) ){
                l_vatflag = custlib.getCustomerFlagString(conn,"EQUITYTRADE","VATFLAG",null);
                G_Vatflag = l_vatflag;
                bufcustcode = l_custcode;
            }
            // A mixed-method account is processed once. Later consecutive "M" rows for the same
            // account are skipped.
            if ( fsutil.eq(bufaccount,l_account) && fsutil.eq(bufcalcomm,"M") && fsutil.eq(l_calcomm,"M") ) {
                continue;
            }
            bufaccount = l_account;
            bufcalcomm = l_calcomm;
            // This is recomputed for every processed row, before any calculation that may read it.
            G_AllTransODD = sbtp010_6_AllTransactionsAreOddLot( conn, l_account );
            if ( fsutil.eq(l_calcomm,"M") ) { // Mixed
                cal_Comm_Mixed(conn,refconn,l_account,l_custcode,l_vatflag,l_vatrate,_xchgmkt);
            } else
            if ( fsutil.eq(l_calcomm,"A") ) { // Fix Amount per order
                cal_Comm_Fix_amt(conn,l_account,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
            } else
            if ( fsutil.eq(l_calcomm,"F") ) { // Fix rate
                // With ADJFIXCOMM other than "0", fixed-rate accounts go through the daily
                // adjustment instead.
                if (fsutil.eq(G_ADJFIXCOMM,"0")){ // Normal Case
                    cal_Comm_Fix_rate(conn,l_account,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
                } else { // Adjust Fix Comm Case
                    cal_Comm_Fix_DAY(conn,l_account,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
                }
            } else
            if ( fsutil.eq(l_calcomm,"S") ) { // Share
                cal_Comm_Share(conn,l_account,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
            } else
            if ( fsutil.eq(l_calcomm,"V") ) { // Volume
                cal_Comm_Volume(conn,refconn,l_account,l_custcode,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
            } else if ( l_calcomm == null ){
                G_msg = "* Error * "+G_text+" ["+l_account+"]"
                        +" servicetype ["+l_servicetype+"] is not found in TACR.";
                dumpLog(G_msg);
                abort();
            }
        }
        rs_jtr.close();
    }

    @Override
    public String fetchVersion() {
        return super.fetchVersion() + SBTP010S6.class + "=$Revision: FS-20131218-103040 $\n";
    }

    /**
     * PS must be set first. The helper's initial() and the settings read below both use PS.KNDATE.
     */
    public void initial( Connection conn, PostSystemValue _ps ) throws Exception {
        PS = _ps;
        sbtp010_1 = new SBTP010S1(getGlobal());
        sbtp010_1.obtain(this);
        sbtp010_1.setProgname(getProgname());
        sbtp010_1.setPostflag(getPostflag());
        sbtp010_1.setUserid(getUserid());
        sbtp010_1.setUserbranch(getUserbranch());
        sbtp010_1.initial(conn, _ps);
        sbtp010_6_optimization_ODDLOT(conn);
        prepareTCC2(conn);
    }

    //==================================================================================================================
    // mainAdjCommFixRate()
    public void mainAdjCommFixRate( Connection conn, String _xchgmkt ) throws Exception {
        // The per-day maximum adjustment runs only when MAXMINPERDAY is "1". The JTR update below
        // runs either way.
        if ( fsutil.eq(G_AdjMaxPerDay, "1") ){
            sbtp010_6_AdjCommFixRate( conn, _xchgmkt );
        } //if ( G_AdjMaxPerDay )
        Ex_UpdJTR5( conn, _xchgmkt );
    }

    //==================================================================================================================
    // sbtp010_6_insertJCCD ()
    public void sbtp010_6_insertJCCD ( Connection conn, Connection refconn
            , String _account, String _custcode, String _servicetype, String _calvolmethod
            , String _calratemethod, String _calcustmethod, BigDecimal _minperord
            , BigDecimal _minperday, String _xchgmkt ) throws Exception {

        JCCDContent jccd_rec = new JCCDContent();
        jccd_rec.init(getGlobal());
        jccd_rec.setTradedate(PS.KNDATE);
        jccd_rec.setXchgmkt("1");
        jccd_rec.setAccount(_account);
        jccd_rec.setCustcode(_custcode);
        // When G_Split is not "N", _account holds a numeric key, not an account. It is parsed with
        // Integer.parseInt and fails with NumberFormatException if it is not numeric.
        if ( fsutil.eq(G_Split,"N") ) {
            String l_custacct = sbtp010_6_findcustacct(conn,refconn,_account);
            jccd_rec.setCustacct(l_custacct);
            jccd_rec.setPackagetype(C_SelCPKT(conn,_account,_servicetype,PS.KNDATE));
        } else {
            jccd_rec.setCustacct("0");
            jccd_rec.setPackagetype(C_SelCPKT2(conn,Integer.parseInt(_account)));
        } //if G_Split is N
        // The summary row uses order number 0 and zero volumes and amounts. The rate is -1 rather
        // than zero.
        jccd_rec.setOrderno(0);
        jccd_rec.setCalvolmethod(_calvolmethod);
        jccd_rec.setCalratemethod(_calratemethod);
        jccd_rec.setCalcustmethod(_calcustmethod);
        jccd_rec.setMinperord(_minperord);
        jccd_rec.setMinperday(_minperday);
        jccd_rec.setCommfromvol(G_zero);
        jccd_rec.setCommtovol(G_zero);
        jccd_rec.setTradevolume(G_zero);
        jccd_rec.setCalvolume(G_zero);
        jccd_rec.setCommrate(BigDecimal.ONE.negate());
        jccd_rec.setCommamt(G_zero);
        if ( fsutil.eq(G_Split, "N") ) {
            AccountLibrary alib = new AccountLibrary(getGlobal());
            TRXContent edata = alib.getTrxInfo(conn,_account,_xchgmkt);
            jccd_rec.setTrxbranch( edata.getTrxbranch() );
            jccd_rec.setTrxmktid( edata.getTrxmktid() );
            jccd_rec.setTrxteamid( edata.getTrxteamid() );
            jccd_rec.setTrxsettleid( edata.getTrxsettleid() );
        } else {
            // Split rows belong to no single account, so the head office branch and "-1"
            // identifiers are used.
            jccd_rec.setTrxbranch(CompanyLibrary.getHeadOffice(conn));
            jccd_rec.setTrxmktid("-1"); //N/A
            jccd_rec.setTrxteamid("-1"); //N/A
            jccd_rec.setTrxsettleid("-1"); //N/A
        }
        jccd_rec.insert(conn);
        // The insert is logged as an add ("A") right after it is written.
        jccd_rec.logging(conn,"A"); //Add
    }
}
