/*
 * Generates cheque (MCQ) records from JCDM rows of reference type CN that have no cheque post date
 * yet. genarateMCQ stores its flag as the run mode and has prepareSQL rebuild the shared G_knsql
 * select. It then walks the collected rows: each row is logged, some rows are skipped, and a row
 * whose reference already has an MCQ row only gets its post date stamped. Every other row gets a
 * new MCQ record whose pay type, hold flag and bank fields are filled by get_cheqstatus and
 * customer_paymentflag; the record is inserted and the JCDM row updated. initial assigns PS, which
 * these methods read, and rebuilds alib; missing payment data stops the run through dumpLog and
 * abort.
 */
package com.fs.sba.postlib;

import com.fs.bean.ExecuteData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.LJCDMContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.VTBANKBRANCHContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Enumeration;

/**
 * 產生支票資料 (JCDM -> MCQ)
 */
public class SBTP410S1 extends SBAPostUnit {

    /**
     * Starts as a no-argument AccountLibrary and is replaced in initial by one built from the
     * global bean. get_cheqstatus loads one account's payment and receive info into it, and
     * customer_paymentflag then reads that info, so the load must come first for each record.
     */
    private AccountLibrary   alib              = new AccountLibrary();
    /**
     * Held by each instance. prepareSQL clears and rebuilds it on each
     * genarateMCQ call, and edata then runs whatever this builder holds.
     */
    private KnSQL     G_knsql           = new KnSQL();
    
    /**
     * Set from the fn_flag argument of genarateMCQ and read by customer_paymentflag. Mode "0"
     * selects the TRADE payment and receive info, "1" or "2" the X info, and "3" the INT info; any
     * other value only logs a message before the bank checks run.
     */
    private String PRG_RUNMODE="";

    /**
     * default constructor, and construct a field (global) belongs to relatable class.
     */
    public SBTP410S1() {
        // Passes null, so the object starts without a global bean until one is set.
        this(null);
    }


    /**
     * default constructor, and construct a field (global) belongs to relatable class.
     *
     * @param global
     */
    public SBTP410S1(GlobalBean global) {
        // Registers the program name with the parent unit before the global bean is attached.
        super("SBTP410S1");
        setGlobalBean(global);
    }

    // end of default constructor

    private String chk_accounthold(Connection conn, String _account, Date _pdate) throws Exception {
        // Counts jcah rows for the account on exactly the given effective date and returns the
        // count as text. For example, no rows give "0" and two rows give "2". The caller stores
        // this value as the hold flag, so any non-zero count becomes a non-"0" flag.
        String    result = "0";
        KnSQL     knsql  = new KnSQL(this);
        ResultSet rs     = null;

        knsql.append("select count(s_account) cnt ");
        knsql.append("  from jcah ");
        knsql.append(" where s_account   = ?s_account ");
        knsql.append("   and s_effective = ?s_effective ");
        knsql.setParameter("s_account", _account);
        knsql.setParameter("s_effective", _pdate);
        // The ?name markers are bound by name through the setParameter calls before the query
        // runs.
        rs = knsql.executeQuery(conn);

        // A count query without grouping returns one row, so the result only stays "0" when no
        // result set comes back.
        if ((rs != null) && rs.next()) {
            result = String.valueOf(rs.getInt("cnt"));
        }

        rs.close();

        return result;
    }

    /**
     * Fills the MCQ record's payment fields in several steps. It picks the old pay type from the
     * loaded INT, X or TRADE payment info by transaction type. It sets the hold flag from fn_flag,
     * or from chk_accounthold when fn_flag is "0". It sets the pay type, forced to "06" when
     * abn_flag is 1, and copies clearing and receiving bank data for the current PRG_RUNMODE.
     * Finally it looks up the clearing bank's branch. It aborts when the old pay type, clear bank
     * code or bank account name is empty.
     */
    private MCQContent customer_paymentflag(Connection conn, MCQContent mcq_rec, String fn_flag,
            int abn_flag, Date _pdate)
            throws Exception {
        String l_holdpayment, l_account, l_transtype1, l_transtype2;
        String _msg     = "";
        String l_paytype = "";

        l_account = mcq_rec.getAccount();
        l_transtype1 = mcq_rec.getTranstype1();
        l_transtype2 = mcq_rec.getTranstype2();

        // ----------------------------------------------------------------------
        // 依交易類別取得付款憑證類別
        // ----------------------------------------------------------------------
        if ((butil.isInset(l_transtype1, "2,3,6") && l_transtype2.equals("4"))
             || (butil.isInset(l_transtype1, "1,8") && l_transtype2.equals("7"))) {
             // Branch order matters here. Types 2, 3 and 6 with sub-type 4, and types 1 and 8 with
             // sub-type 7, take the INT pay type; type 1/7 lands here before the TRADE branch
             // could catch it. Type 5 uses X, type L/1 uses INT, and every other type except 8
             // uses TRADE. Type 8 with a sub-type other than 7 matches no branch, so no pay type
             // is looked up.
             l_paytype = alib.getPaymentInfo("INT").getPaytype();
             mcq_rec.setOldpaytype(l_paytype);
             _msg    = "Not found IntPaymenttype of Account [" + l_account + "]";
         } else if (l_transtype1.equals("5")) {
            l_paytype = alib.getPaymentInfo("X").getPaytype();
            mcq_rec.setOldpaytype(l_paytype);
            _msg    = "Not found XPaymenttype of Account [" + l_account + "]";
        } else if (!butil.isInset(l_transtype1, "5,8") && !(l_transtype1.equals("L") && l_transtype2.equals("1"))) {
            l_paytype = alib.getPaymentInfo("TRADE").getPaytype();
            mcq_rec.setOldpaytype(l_paytype);
            _msg    = "Not found Paymenttype of Account [" + l_account + "]";
        } else if ((l_transtype1.equals("L") && l_transtype2.equals("1"))) {
             l_paytype = alib.getPaymentInfo("INT").getPaytype();
             mcq_rec.setOldpaytype(l_paytype);
             _msg    = "Not found IntPaymenttype of Account [" + l_account + "]";
         }

        // ----------------------------------------------------------------------
        // 如果找不到付款方式，顯示錯誤訊息
        // ----------------------------------------------------------------------
        if ((mcq_rec.getOldpaytype() == null) || mcq_rec.getOldpaytype().equals("")) {
            // Logs the message set by the branch that ran, naming the account, before abort stops
            // the run.
            dumpLog(_msg);
            abort();
        } else {
            mcq_rec.setOldpaytype(l_paytype);
        }

        mcq_rec.setStatus("0");
        // The hold flag starts as fn_flag and is replaced only when fn_flag is "0", so a forced
        // "1" from the caller is kept even when jcah has no row. For example, fn_flag "0" with two
        // jcah rows gives hold flag "2".
        mcq_rec.setHoldflag(fn_flag);
        l_holdpayment = fn_flag;
        if (l_holdpayment.equals("0")) {
        	l_holdpayment = chk_accounthold(conn, l_account, _pdate);
	         mcq_rec.setHoldflag(l_holdpayment);
        }
       

        // get_cheqstatus passes abn_flag 1 for sub-types 2 to 6 of type 1, and that forces pay
        // type "06" whatever the old pay type is. Type 5/1 also gets "06" when the account is
        // closed on the date. Every other record pays by its old pay type.
        if (abn_flag==1) {
            mcq_rec.setPaytype("06");
        } else if (l_transtype1.equals("5") && l_transtype2.equals("1")) {
            if (alib.isAccountClosed(conn, l_account, _pdate)) {
                mcq_rec.setPaytype("06");
            } else {
                mcq_rec.setPaytype(mcq_rec.getOldpaytype());
            }
        } else {
            mcq_rec.setPaytype(mcq_rec.getOldpaytype());
        }
        mcq_rec.setStatus("0");
        
         // Bank data comes from the info set chosen by PRG_RUNMODE, not by the transaction type
         // that chose the old pay type. A type 5 record processed in mode 0 therefore takes its
         // banks from TRADE.
         if(PRG_RUNMODE.equals("0"))
         {
	        mcq_rec.setClearbankcode(alib.getPaymentInfo("TRADE").getClearbankcode());
	        mcq_rec.setCbankcode(alib.getReceiveInfo("TRADE").getBankcode());
	        mcq_rec.setCbankbranchcode(alib.getReceiveInfo("TRADE").getBankbranchcode());
	        mcq_rec.setCbankaccno(alib.getReceiveInfo("TRADE").getBankaccno());
	        mcq_rec.setBankaccname(alib.getPaymentInfo("TRADE").getBankaccname());
	        mcq_rec.setCrosstype(alib.getPaymentInfo("TRADE").getCrosstype());
	        
	        // -------------------------------------------------------------
	        // 異常沖帳且原付款方式為02時, 以額外銀行代碼作為清算銀行
	        // -------------------------------------------------------------
	        if (abn_flag==1 && mcq_rec.getOldpaytype().equals("02")) {
	            // With abn_flag 1 and old pay type "02", the TRADE extra bank code replaces the
	            // clearing bank code, but only when it is non-null.
	            String bcheqcode = alib.getPaymentInfo("TRADE").getBankcodeextra();
	            if (bcheqcode!=null) {
	             mcq_rec.setClearbankcode(bcheqcode);
	            }
	         }
	       }
	       else if(butil.isInset(PRG_RUNMODE,"1,2"))
	       {
	        mcq_rec.setClearbankcode(alib.getPaymentInfo("X").getClearbankcode());
	        mcq_rec.setCbankcode(alib.getReceiveInfo("X").getBankcode());
	        mcq_rec.setCbankbranchcode(alib.getReceiveInfo("X").getBankbranchcode());
	        mcq_rec.setCbankaccno(alib.getReceiveInfo("X").getBankaccno());
	        mcq_rec.setBankaccname(alib.getPaymentInfo("X").getBankaccname());
	        mcq_rec.setCrosstype(alib.getPaymentInfo("X").getCrosstype());
	       }
	        else if(PRG_RUNMODE.equals("3"))
	       {
	        mcq_rec.setClearbankcode(alib.getPaymentInfo("INT").getClearbankcode());
	         // -------------------------------------------------------------
	         // 異常沖帳且原付款方式為02時, 以額外銀行代碼作為清算銀行
	         // -------------------------------------------------------------
	         if (abn_flag==1 && mcq_rec.getOldpaytype().equals("02")) {
	          // Even in mode 3, the override code is read from TRADE payment info, while every
	          // other bank field here comes from INT.
	          String bcheqcode = alib.getPaymentInfo("TRADE").getBankcodeextra();
	          if (bcheqcode!=null) {
	           mcq_rec.setClearbankcode(bcheqcode);
	          }
	         }
	        mcq_rec.setCbankcode(alib.getReceiveInfo("INT").getBankcode());
	        mcq_rec.setCbankbranchcode(alib.getReceiveInfo("INT").getBankbranchcode());
	        mcq_rec.setCbankaccno(alib.getReceiveInfo("INT").getBankaccno());
	        mcq_rec.setBankaccname(alib.getPaymentInfo("INT").getBankaccname());
	        mcq_rec.setCrosstype(alib.getPaymentInfo("INT").getCrosstype());
	      }
	     else
	     {
	       // Unknown modes only log a message, so the bank fields keep whatever the record already
	       // held and the checks below decide whether the run stops.
	       dumpLog("Unknown PRG-RUNMODE["+PRG_RUNMODE+"]");
	     }
	     // Both checks run for every mode, so a mode whose info lacks a clear bank code or bank
	     // account name ends the run through abort.
	     if (mcq_rec.getClearbankcode()==null ||
	          mcq_rec.getClearbankcode().equals("")) {
	          dumpLog("Not found Clearbankcode of Account["+l_account.trim()+"]");
	          abort();
	     }
	     if (mcq_rec.getBankaccname()==null ||
	          mcq_rec.getBankaccname().equals("")) {
	          dumpLog("Not found Bankaccname of Account["+l_account.trim()+"]");
	          abort();
	     }
        
        // The clearing bank code, possibly replaced by the extra code above, selects a bank branch
        // row. That row's bank code, branch code and company account number fill the bbankcode,
        // bbankbranchcode and bbankaccno fields.
        VTBANKBRANCHContent vtbankb = alib.getVTBankBranch(conn,mcq_rec.getClearbankcode());
        mcq_rec.setBbankcode(vtbankb.getBankcode());
        mcq_rec.setBbankbranchcode(vtbankb.getBankbranchcode());
        mcq_rec.setBbankaccno(vtbankb.getCompaccno());
        
        // Returns the same record it was given, changed in place.
        return mcq_rec;
    }

    //end of customer_paymentflag(...)

    private MCQContent get_cheqstatus(Connection conn, String _transtype1, String _transtype2,
                                    MCQContent mcq_rec, Date _pdate)
            throws Exception {
        // Chooses the hold flag and abn_flag passed to customer_paymentflag by transaction type
        // and sub-type. A type pair that matches no branch below returns the record unchanged.
        // genarateMCQ aborts afterwards if the pay type is still null or empty.
        String l_account, l_holdpay;


        l_account = mcq_rec.getAccount();
        // The getPaymentInfo and getReceiveInfo calls here and in customer_paymentflag take no
        // account argument, so they rely on the info this call loads for the record's account.
        alib.loadRecPayInfo(conn, l_account);

        // The TRADE hold setting is the default hold flag; type 5 replaces it with the X setting
        // further down.
        l_holdpay = alib.getPaymentInfo("TRADE").getHoldpayment();

        if (_transtype1.equals("1")) {

            // -------------------------------------------------------------
            // 收款部份
            // -------------------------------------------------------------
            if (butil.isInset(_transtype2, "0,1,7,8")) {
                // Sub-types 0, 1, 7 and 8 of type 1 pass the account's hold flag with abn_flag 0.
                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 0, _pdate);
            } else if (_transtype2.equals("2")) {
                // For sub-types 2 to 5, an account hold flag of "0" defers to the matching switch:
                // PS.HoldShortSell, HoldSameDay, HoldYesterday or HoldTwoDayBefore. A switch of
                // "0" keeps the flag at "0", and any other value forces "1". A non-"0" account
                // flag is passed through unchanged. All of these calls use abn_flag 1.
                if (l_holdpay.equals("0")){
	               if (PS.HoldShortSell.equals("0")) {
                        mcq_rec = customer_paymentflag(conn, mcq_rec, "0", 1, _pdate);
	                } else {
	                     mcq_rec = customer_paymentflag(conn, mcq_rec, "1", 1, _pdate);
	                }
	            }else {
	                mcq_rec = customer_paymentflag(conn, mcq_rec,  l_holdpay, 1, _pdate);
	            }
            } else if (_transtype2.equals("3")) {
                if (l_holdpay.equals("0")){
	                if (PS.HoldSameDay.equals("0")) {
                         mcq_rec = customer_paymentflag(conn, mcq_rec, "0", 1, _pdate);  
	                } else {
	                        mcq_rec = customer_paymentflag(conn, mcq_rec, "1", 1, _pdate);  
	                }
	            }else {
	                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 1, _pdate);
	            }
            } else if (_transtype2.equals("4")) {
	             if (l_holdpay.equals("0")){
	                if (PS.HoldYesterday.equals("0")) {
	                    mcq_rec = customer_paymentflag(conn, mcq_rec, "0", 1, _pdate);
	                } else {
	                     mcq_rec = customer_paymentflag(conn, mcq_rec, "1", 1, _pdate);
	                }
                }else {
	                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 1, _pdate);
	            }
            } else if (_transtype2.equals("5")) {
	            if (l_holdpay.equals("0")){
	                if (PS.HoldTwoDayBefore.equals("0")) {
	                     mcq_rec = customer_paymentflag(conn, mcq_rec, "0", 1, _pdate);
	                } else {
	                     mcq_rec = customer_paymentflag(conn, mcq_rec, "1", 1, _pdate);
	                }
                }else {
	               mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 1, _pdate);
            }
            } else if (_transtype2.equals("6")) {
                if (l_holdpay.equals("0")){
	                // Sub-type 6 reads its switch through dblib.getTCC2String for HOLDTHREEDAYBF
	                // and HOLDCHEQ on the posting date instead of from PS. A null value counts as
	                // non-"0" and forces hold flag "1".
	                String _HOLDTHREEDAYBF = dblib.getTCC2String(conn,"HOLDTHREEDAYBF","HOLDCHEQ",_pdate);
	                if (_HOLDTHREEDAYBF!=null &&
	                        _HOLDTHREEDAYBF.equals("0")) {
	                      mcq_rec = customer_paymentflag(conn, mcq_rec, "0", 1, _pdate);
	                } else {
	                     mcq_rec = customer_paymentflag(conn, mcq_rec, "1", 1, _pdate);
	                }
	            }else {
	                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 1, _pdate);
	            }
             }
        } else if (_transtype1.equals("2")) {

            // -------------------------------------------------------------
            // 代收部份
            // -------------------------------------------------------------
            if (butil.isInset(_transtype2, "2,4,8")) {
                // Types 2, 3, 4 and 6 build payment data only for their listed sub-types; any
                // other sub-type falls through with the record unchanged.
                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 0, _pdate);
            }
        } else if (_transtype1.equals("3")) {

            // -------------------------------------------------------------
            // 清算部份
            // -------------------------------------------------------------
            if (butil.isInset(_transtype2, "1,2,4,8")) {
                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 0, _pdate);
            }
        } else if (_transtype1.equals("4")) {

            // -------------------------------------------------------------
            // 付款部份
            // -------------------------------------------------------------
            if (butil.isInset(_transtype2, "1,2,8")) {
                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 0, _pdate);
            }
        } else if (_transtype1.equals("5")) {

            // -------------------------------------------------------------
            //  給付股款部份: 使用X的暫停付款設定
            // -------------------------------------------------------------
            l_holdpay = alib.getPaymentInfo("X").getHoldpayment();

            // Sub-types 1 to 4 of type 5 all use the X hold flag with abn_flag 0, because both
            // branches take the same action.
            if (butil.isInset(_transtype2, "1,2,3")) {
                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 0, _pdate);
            }
            else if (_transtype2.equals("4")) {
                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 0, _pdate);
            }
        } else if (_transtype1.equals("6")) {

            // -------------------------------------------------------------
            //  其它沖償部份
            // -------------------------------------------------------------
            if (butil.isInset(_transtype2, "0,1,2,3,4,8")) {
                mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay, 0, _pdate);
            }
        } 
        else if (butil.isInset(_transtype1, "8,L"))
        {
              
            // Types 8 and L accept any sub-type.
            mcq_rec = customer_paymentflag(conn, mcq_rec, l_holdpay,0,_pdate);
        }

        return mcq_rec;
    }

    /**
     * Returns true when any mcq row already carries the given reference type, date and number.
     * genarateMCQ uses this check so that a second cheque is not created for the same JCDM
     * reference.
     */
    private boolean hasAccount(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno)
            throws Exception {
        boolean   result = false;
        KnSQL     knsql  = new KnSQL(this);
        ResultSet rs     = null;

        knsql.append("select s_account ");
        knsql.append("  from mcq ");
        knsql.append(" where s_cdreftype = ?s_cdreftype ");
        knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
        knsql.append("   and s_cdrefno   = ?s_cdrefno ");
        knsql.setParameter("s_cdreftype", _cdreftype);
        knsql.setParameter("s_cdrefdate", _cdrefdate);
        knsql.setParameter("s_cdrefno", _cdrefno);
        rs = knsql.executeQuery(conn);

        if ((rs != null) && rs.next()) {
            result = true;
        }

        rs.close();

        return result;
    }

    /**
     * Writes one ljcdm row that copies the JCDM record as it stands now. The row is stamped with
     * the current time, user, branch, program name, PS.KNDATE as the edit date, the action, the
     * old-flag marker and the sequence number. genarateMCQ logs with old flag "1" before a change
     * and "0" after it, under one shared sequence number.
     */
    private int insertLogJCDM(Connection conn, JCDMContent jcdm_rec, String _logaction,
                              int _logseqno, String _logoldflag)
            throws Exception {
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
     * Rebuilds the shared G_knsql select. It picks unposted CN rows with a positive amount and a
     * sub-type below 'I', whose pay type is not "60" unless the customer account passes the
     * ALLCASH or CBMARGIN function. Post flag "0" limits the rows to the user's branch. Program
     * SBTP400 with post flag "3" limits them to the single reference from getCdreftype,
     * getCdrefdate and getCdrefno.
     */
    private KnSQL prepareSQL(Connection conn) throws Exception {

        // -------------------------------------------------------------
        // 取得尚未產生支票的CN資料
        // -------------------------------------------------------------
        G_knsql.clear();
        G_knsql.append("select * ");
        G_knsql.append("  from jcdm ");
        G_knsql.append(" where s_cheqpostdate is null ");
        G_knsql.append("   and s_cdreftype = 'CN' ");
        G_knsql.append("   and (s_paytype <> '60' ");
        G_knsql.append("    or (" + getDBPrefix() + "fn_is_custacct('ALLCASH',s_custacct) = 1 ");
        G_knsql.append("   and s_paytype   = '60') ");
        G_knsql.append("    or (" + getDBPrefix() + "fn_is_custacct('CBMARGIN',s_custacct) = 1 ");
        G_knsql.append("   and s_paytype   = '60')) ");
        // This is a string comparison, so single-character sub-types "0" to "9" and "A" to "H"
        // pass, while "I" and later letters do not.
        G_knsql.append("   and s_transtype2 < 'I' ");
        G_knsql.append("   and s_amt        > 0 ");

        if (getPostflag().equals("0")) {

            // -------------------------------------------------------------
            // 只處理使用者所屬分行
            // -------------------------------------------------------------
            G_knsql.append(" and s_trxbranch = ?s_trxbranch ");
            G_knsql.setParameter("s_trxbranch", getUserbranch());
        } else if (getProgname().equals("SBTP400") && getPostflag().equals("3")) {
            G_knsql.append(" and s_cdreftype = ?s_cdreftype ");
            G_knsql.append(" and s_cdrefdate = ?s_cdrefdate ");
            G_knsql.append(" and s_cdrefno   = ?s_cdrefno ");
            G_knsql.setParameter("s_cdreftype", getCdreftype());
            G_knsql.setParameter("s_cdrefdate", getCdrefdate());
            G_knsql.setParameter("s_cdrefno", getCdrefno());
        }

        // Ordering by customer code and then customer account processes each customer's rows
        // together.
        G_knsql.append(" order by s_custcode, s_custacct");
        G_knsql.setParameter("s_xchgmkt", PS.FUTURES_XCHGMKT);

        // genarateMCQ ignores this return value and hands the G_knsql field itself to ExecuteData.
        return G_knsql;
    }

    private void prepareTCC2(Connection conn) throws Exception {

    }

    /**
     * Stamps the cheque post date on the JCDM row that matches the record's reference. When
     * _updpaytype is "1", it also writes the pay type and old pay type. Otherwise _paytype and
     * _oldpaytype are not used, which is why the already-issued path passes null for both.
     */
    private void updateJCDM(Connection conn, JCDMContent jcdm_rec, Date _pdate, String _paytype,
                            String _oldpaytype, String _updpaytype)
            throws Exception {
        KnSQL knsql = new KnSQL(this);

        knsql.append("update jcdm ");
        knsql.append("   set s_cheqpostdate = ?s_cheqpostdate ");

        if (_updpaytype.equals("1")) {
            // The trailing comma joins the next assignment, giving "set s_cheqpostdate = ?,
            // s_paytype = ?, s_oldpaytype = ?".
            knsql.append("  ,s_paytype      = ?s_paytype, ");
            knsql.append("   s_oldpaytype   = ?s_oldpaytype ");
            knsql.setParameter("s_paytype", _paytype);
            knsql.setParameter("s_oldpaytype", _oldpaytype);
        }

        knsql.append(" where s_cdreftype    = ?s_cdreftype ");
        knsql.append("   and s_cdrefdate    = ?s_cdrefdate ");
        knsql.append("   and s_cdrefno      = ?s_cdrefno ");
        knsql.setParameter("s_cheqpostdate", _pdate);
        knsql.setParameter("s_cdreftype", jcdm_rec.getCdreftype());
        knsql.setParameter("s_cdrefdate", jcdm_rec.getCdrefdate());
        knsql.setParameter("s_cdrefno", jcdm_rec.getCdrefno());
        knsql.executeUpdate(conn);
    }

    /**
     * version information.
     *
     * @return the information of this software module.
     */
    @Override
    public String fetchVersion() {
        // Appends this class and its revision tag, ending in a newline, to the parent's version
        // text.
        StringBuilder version = new StringBuilder();

        version.append(super.fetchVersion()).append(SBTP410S1.class).append("=$Revision: FS-20131218-103040 $\n");

        return version.toString();
    }

    /**
     * Main pass of the class. For each collected JCDM row it logs a before-image and may skip the
     * row. If an MCQ row already exists for the reference, it only stamps the post date; otherwise
     * it builds, inserts and logs a new MCQ record and updates the JCDM row. _pdate serves as the
     * post date, the print date, and the date for the hold, closed-account and trader lookups.
     */
    public void genarateMCQ(Connection conn, Date _pdate,String fn_flag)  throws Exception 
    {

        // Must be set before get_cheqstatus runs, because customer_paymentflag reads it for every
        // record.
        PRG_RUNMODE=fn_flag;
        prepareSQL(conn);

        int        ljcdm_logseqno = 1;
        String     _msg           = "", l_custacct = "",
                   l_account     = "", l_transtype1 = "", l_transtype2 = "";
        String l_cdreftype  = "", l_cdrefno = "", 
        l_xchgmkt    = "",l_paytype   = "";
        Date   l_cdrefdate  = null;
        ExecuteData edata = new ExecuteData();

        edata.setRelatable(this);
        edata.init(getGlobal());
        // ExecuteData runs the select held in G_knsql as just rebuilt by prepareSQL; collect
        // returns the row count, and each row is then read back through childs.
        edata.setKnSQL(G_knsql);

        int rows = edata.collect(conn);

        if (rows > 0) {
            ExecuteData arow;
            Enumeration it = edata.childs();

            while ((it != null) && it.hasMoreElements()) {
                arow = (ExecuteData) it.nextElement();

                JCDMContent jcdm_rec = new JCDMContent();

                jcdm_rec.init(getGlobal());
                jcdm_rec.retain(arow, false);
                // A new sequence number is fetched for each row and shared by that row's
                // before-image and after-image log entries.
                ljcdm_logseqno = dblib.getMaxLogseqno(conn, "ljcdm");
                // The before-image is written even for rows that the next check skips, so a
                // skipped row leaves one log entry with old flag "1" and no after-image.
                insertLogJCDM(conn, jcdm_rec, "U", ljcdm_logseqno, "1");
                l_custacct   = jcdm_rec.getCustacct();
                l_transtype1 = jcdm_rec.getTranstype1();
                l_transtype2 = jcdm_rec.getTranstype2();

                // -------------------------------------------------------------
                // 是否產生交割款支票開關
                // -------------------------------------------------------------
                if (PS.PayChqForNetOff.equals("0") && l_transtype2.equals("4") &&
                        butil.isInset(l_custacct, PS.MARGIN_ACCTYPE)) {
                    // When PS.PayChqForNetOff is "0", sub-type 4 rows whose customer account is in
                    // PS.MARGIN_ACCTYPE get no cheque. They keep a null post date, so the next run
                    // selects them again.
                    continue;
                }

                // 產生支票
                l_cdreftype  = jcdm_rec.getCdreftype();
                // The reference type, date and number are the key for both the existing-cheque
                // check and the JCDM update.
                l_cdrefdate  = jcdm_rec.getCdrefdate();
                l_cdrefno    = jcdm_rec.getCdrefno();
                l_account    = jcdm_rec.getAccount();
                l_xchgmkt    = jcdm_rec.getXchgmkt();
                l_paytype    = jcdm_rec.getPaytype();

                // -------------------------------------------------------------
                // 檢查是否已產生支票
                // -------------------------------------------------------------
                if (hasAccount(conn, l_cdreftype, l_cdrefdate, l_cdrefno)) {

                    // -------------------------------------------------------------
                    // 已產生支票
                    // -------------------------------------------------------------
                    updateJCDM(conn, jcdm_rec, _pdate, null, null, "0");
                    // Keeps the in-memory copy in step with the row, so the after-image logged
                    // next shows the new post date.
                    jcdm_rec.setCheqpostdate(_pdate);
                    insertLogJCDM(conn, jcdm_rec, "U", ljcdm_logseqno, "0");

                    continue;
                }

                // -------------------------------------------------------------
                // 尚未產生支票: 產生支票
                // -------------------------------------------------------------
                MCQContent mcq_rec = new MCQContent();

                // Each cheque is built with sequence number 1, zero adjustment amount and no
                // receive date, and its settle date takes the JCDM due date.
                mcq_rec.init(getGlobal());
                mcq_rec.setCdreftype(l_cdreftype);
                mcq_rec.setCdrefdate(l_cdrefdate);
                mcq_rec.setCdrefno(l_cdrefno);
                mcq_rec.setCdseqno(1);
                mcq_rec.setTranstype1(jcdm_rec.getTranstype1());
                mcq_rec.setTranstype2(l_transtype2);
                mcq_rec.setCusttype(jcdm_rec.getCusttype());
                mcq_rec.setCustacct(l_custacct);
                mcq_rec.setCustcode(jcdm_rec.getCustcode());
                mcq_rec.setAccount(l_account);
                mcq_rec.setSettledate(jcdm_rec.getDuedate());
                mcq_rec.setAmt(jcdm_rec.getAmt());
                mcq_rec.setAdjamt(BigDecimal.ZERO);
                mcq_rec.setReceivedate(null);


                // ---------------------------------------------
                // 取得營業員資訊
                // ---------------------------------------------
                TRXContent trxdata = alib.getTrxInfo(conn,l_account,"1",_pdate);
                // Branch and settle id come from the account's trader info for the posting date,
                // while the market and team ids are copied from the JCDM row.
                mcq_rec.setTrxbranch(trxdata.getTrxbranch());
                mcq_rec.setTrxsettleid(trxdata.getTrxsettleid());
                mcq_rec.setTrxmktid(jcdm_rec.getTrxmktid());
                mcq_rec.setTrxteamid(jcdm_rec.getTrxteamid());

                // For futures-market rows, the JCDM old pay type is preset here;
                // customer_paymentflag overwrites it whenever one of its lookup branches runs.
                if (fsutil.eq(l_xchgmkt, PS.FUTURES_XCHGMKT)) {
                    mcq_rec.setOldpaytype(jcdm_rec.getOldpaytype());
                }


                // ---------------------------------------------
                // 依Transtype分別處理相關內容
                // ---------------------------------------------
                mcq_rec = get_cheqstatus(conn, l_transtype1, l_transtype2, mcq_rec, _pdate);

                // Any null or empty pay type ends the run, and the log names the account, the CN
                // reference and the transaction types.
                if ((mcq_rec.getPaytype() == null) ||
                        mcq_rec.getPaytype().equals("")) {
                    _msg = "Not found paytype of Account [" + l_account + "]";
                    _msg = "When CN Refer [" + l_cdreftype + "-" + l_cdrefdate + "-" +
                           l_cdrefno + "] " + " Transtype [" + l_transtype1 +
                           "-" + l_transtype2 + "] " + _msg;
                    dumpLog(_msg);
                    abort();
                }

                // A JCDM pay type of "30" replaces the computed pay type, but only after the empty
                // check has passed.
                if (l_paytype.equals("30")) {
                    mcq_rec.setPaytype(l_paytype);
                }

                // Pay type "14" gets the posting date as its print date before the insert.
                if (mcq_rec.getPaytype().equals("14")) {
                    mcq_rec.setPrintdate(_pdate);
                }
                // The MCQ insert and its log entry come before the JCDM post-date update, and no
                // commit is issued in this method.
                mcq_rec.insert(conn);
                // 記錄MCQ新增
                mcq_rec.logging(conn, "A");
                // Writes back the final pay type and old pay type, including any "30" override, so
                // the JCDM row matches the cheque.
                updateJCDM(conn, jcdm_rec, _pdate, mcq_rec.getPaytype(),
                           mcq_rec.getOldpaytype(), "1");
                jcdm_rec.setCheqpostdate(_pdate);
                jcdm_rec.setPaytype(mcq_rec.getPaytype());
                jcdm_rec.setOldpaytype(mcq_rec.getOldpaytype());
                insertLogJCDM(conn, jcdm_rec, "U", ljcdm_logseqno, "0");
            }
        }
    }

    /**
     * The reference parts come from setCdrefer or the individual setters, and prepareSQL uses all
     * three for the single-reference run.
     */
    public Date getCdrefdate() {
        return getDateProperty("cdrefdate");
    }

    public String getCdrefno() {
        return getProperty("cdrefno");
    }

    public String getCdreftype() {
        return getProperty("cdreftype");
    }

    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        // PS assigned here is read by get_cheqstatus, insertLogJCDM and genarateMCQ. alib is
        // replaced by an instance built from the global bean, which drops any info loaded into the
        // old one.
        PS      = _ps;
        alib = new AccountLibrary(getGlobal());
        prepareTCC2(conn);
    }

    public void setCdrefdate(Date _cdrefdate) {
        setDateProperty("cdrefdate", _cdrefdate);
    }

    public void setCdrefdate(String cdrefdate) {
        // Parses the text through butil.parseSQLDate, for example the eight characters that
        // setCdrefer cuts out.
        setCdrefdate(butil.parseSQLDate(cdrefdate));
    }

    /**
     * The reference is cut by position: characters 0-1 are the type, 3-10 the date and 12-16 the
     * number. Input shorter than 17 characters throws StringIndexOutOfBoundsException.
     */
    public void setCdrefer(String _cdrefer) {
        // Characters 2 and 11 are skipped, so any separator can sit there, and characters after
        // position 16 are ignored.
        setProperty("cdrefer", _cdrefer);
        setCdreftype(_cdrefer.substring(0, 2));
        setCdrefdate(_cdrefer.substring(3, 11));
        setCdrefno(_cdrefer.substring(12, 17));
    }

    public void setCdrefno(String _cdrefno) {
        setProperty("cdrefno", _cdrefno);
    }

    public void setCdreftype(String _cdreftype) {
        setProperty("cdreftype", _cdreftype);
    }
}   // end of class SBTP410S1
