package com.fs.sba.postlib;

import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.template.SBAPostUnit;
import java.sql.Connection;
import java.sql.Date;

// This file is one part of a larger class and holds a group of its posting helpers: checking
// whether a change needs reposting, checking transaction modes, and setting payment types.
// Members used here but declared in other parts:
//   private boolean sbtp011_6_isClosed(Connection conn, Connection refconn, String _account, Date _pdate) throws Exception
//   public JCDMContent sbtp011_6_location_payment(JCDMContent Lr_JCDM, String fn_flag) throws Exception
public class SBTP011S6 extends SBAPostUnit 
{
  private AccountLibrary alib = new AccountLibrary();

  private String G_msg = "";
  private String G_subbroke_custtype = "3";
  private String G_credit_reftype = "CN";
  private String G_paytype4closeaccX = "06";
  private String G_CBNETOFFCASHINT = "1";

  public boolean sbtp011_6_checkchange(Connection conn,Connection refconn,JCDDContent Keep_JCDD,JCDDContent Lr_JCDD,
                                      String fn_flag,Date _pdate)  throws Exception
  {
  String cust_net_acct=null;
  boolean result=false;

    alib.setSbaConnection(conn);
    // The account is read from Keep_JCDD's account and market, and the read happens for every
    // fn_flag even though only "1" uses it.
    AccountContent adata = alib.getAccountData(conn,Keep_JCDD.getAccount(),Keep_JCDD.getXchgmkt(),_pdate,true);
    if (fsutil.eq(fn_flag,"1")) {
        // CHECK CHANGE JCDM
        if ((Keep_JCDD.getInstflag() == null) && (fsutil.eq(Lr_JCDD.getInstflag(),"P")) ||
            (fsutil.eq(Keep_JCDD.getInstflag(),"P")) && (Lr_JCDD.getInstflag() == null)) {
            return true;
        }
        // CHECK CHANGE JCDD
        if  ((Keep_JCDD.getCusttype() == null) || (!fsutil.eq(Keep_JCDD.getCusttype(),Lr_JCDD.getCusttype()))) {
            return true;
        }
        if  ((Keep_JCDD.getCustacct() == null) || (!fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()))) {
            return true;
        }
        if  ((Keep_JCDD.getCustcode() == null) || (!fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()))) {
            return true;
        }
        if  ((Keep_JCDD.getDuedate() == null) || (!fsutil.eq(Keep_JCDD.getDuedate(),Lr_JCDD.getDuedate()))) {
            return true;
        }
        // The exchange market is compared only when PS.NetBSDCwithSET is "0".
        if ((fsutil.eq(PS.NetBSDCwithSET,"0")) && ((Keep_JCDD.getXchgmkt() == null) || (!fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt())))) {
            return true;
        }
        if (fsutil.eq(Lr_JCDD.getCusttype(),G_subbroke_custtype)) {
            result = false;
        }
        if  ((Keep_JCDD.getTranstype1() == null) || (!fsutil.eq(Keep_JCDD.getTranstype1(),Lr_JCDD.getTranstype1()))) {
            return true;
        }
        if  ((Keep_JCDD.getTranstype2() == null) || (!fsutil.eq(Keep_JCDD.getTranstype2(),Lr_JCDD.getTranstype2()))) {
            return true;
        }
        // The reference type matters here only for transtype pair 1/1, taken from the kept record.
        if ((fsutil.eq(Keep_JCDD.getTranstype1(),"1")) && (fsutil.eq(Keep_JCDD.getTranstype2(),"1"))) {
            if  (!fsutil.eq(Keep_JCDD.getReftype(),Lr_JCDD.getReftype())) {
                return true;
            }
        }
        cust_net_acct = adata.getAcctnetflag();
        // The net flag comes from the account data. If it is null, the problem is logged against
        // the new record's customer code and abort() is called.
        if (cust_net_acct == null) {
            G_msg = "Not Found Customer NO. ["+Lr_JCDD.getCustcode()+"]";
            dumpLog(G_msg);
            abort();
        }
        // A net flag of "3" on cust account "6" is handled as "0", so neither the net-"2"
        // sharecode checks nor the net-"3" reference check below apply to it.
        if ((fsutil.eq(cust_net_acct,"3")) && (fsutil.eq(Keep_JCDD.getCustacct(),"6"))) {
          cust_net_acct = "0";
        }
        // This reads as GenShortContract "1" and (t1 "1" with net "2", or t1 "1" with t2 "2").
        // Under it, a sharecode change on those rows triggers a repost.
        if ((fsutil.eq(PS.GenShortContract,"1")) && ((fsutil.eq(Keep_JCDD.getTranstype1(),"1")) &&
            (fsutil.eq(cust_net_acct,"2")) || (fsutil.eq(Keep_JCDD.getTranstype1(),"1")) &&
            (fsutil.eq(Keep_JCDD.getTranstype2(),"2")))) {
          if (!fsutil.eq(Keep_JCDD.getSharecode(),Lr_JCDD.getSharecode())) {
             return true;
          }
        }
        // With GenShortContract "0", only t1 "1" on a net-"2" account compares the sharecode.
        if ((fsutil.eq(PS.GenShortContract,"0")) && (fsutil.eq(Keep_JCDD.getTranstype1(),"1")) &&
            (fsutil.eq(cust_net_acct,"2"))) {
            if  (!fsutil.eq(Keep_JCDD.getSharecode(),Lr_JCDD.getSharecode())) {
                return true;
            }
        }
        // For net "3", a change is reported only when reftype, refdate and refno all differ.
        // Changing one or two of them returns false.
        if  (fsutil.eq(cust_net_acct,"3")) {
            if  (!fsutil.eq(Keep_JCDD.getReftype(),Lr_JCDD.getReftype())) {
                if  (!fsutil.eq(Keep_JCDD.getRefdate(),Lr_JCDD.getRefdate())) {
                    if  (!fsutil.eq(Keep_JCDD.getRefno(),Lr_JCDD.getRefno())) {
                      return true;
                    }
                }
            }
        }
        if ((fsutil.eq(Keep_JCDD.getTranstype1(),"6")) &&
              (fsutil.eq(Keep_JCDD.getTranstype2(),"4")) &&
              (fsutil.eq(G_CBNETOFFCASHINT,"0"))) {
              if (!fsutil.eq(Keep_JCDD.getReftype(),Lr_JCDD.getReftype())) {
              return true;
              }
        }
    }
    // Reaching here means no watched field differed, and result is still false. Any fn_flag other
    // than "1" also ends here with false.
    return result;
 }

 /**
  * Tells whether a transtype1/transtype2 pair belongs to the group named by fn_flag. For example,
  * ("5","3") is true for flag "4" and false for flag "3". Flags not listed, including "6", and
  * pairs outside a flag's sets give false.
  */
 public boolean sbtp011_6_checkmode(String _transtype1,String _transtype2,String fn_flag)  throws Exception 
 {
    boolean _result = false;

    if (fsutil.eq(fn_flag,"1")) {
        if  ((fsutil.eq(_transtype1,"1") && butil.isInset(_transtype2,"0,1,2,3,4,5,6"))
            || (fsutil.eq(_transtype1,"2") && butil.isInset(_transtype2,"1,2"))
            || (fsutil.eq(_transtype1,"3") && butil.isInset(_transtype2,"1,2"))
            || (fsutil.eq(_transtype1,"4") && butil.isInset(_transtype2,"1,2"))
            || (fsutil.eq(_transtype1,"6") && butil.isInset(_transtype2,"0,1,2,3"))
            || (fsutil.eq(_transtype1,"6") && butil.isInset(_transtype2,"A,B,C,D"))
            || (fsutil.eq(_transtype1,"0") && butil.isInset(_transtype2,"1,3,4"))) {
            _result = true;
        }
    } else if (fsutil.eq(fn_flag,"2")) {
	      if  ((butil.isInset(_transtype1,"2,3,6,7") && fsutil.eq(_transtype2,"4"))
	          || (butil.isInset(_transtype1,"1,8") && (fsutil.eq(_transtype2,"7")))) {
		        _result = true;
	      }
     } else if (fsutil.eq(fn_flag,"3")) {
	      if (fsutil.eq(_transtype1,"5") && (butil.isInset(_transtype2,"1,2,4,5"))) {
		      _result = true;    // 5,1,2,4,5 NVDR
	      }
     } else if (fsutil.eq(fn_flag,"4")) {
	        if  ((fsutil.eq(_transtype1,"5") && butil.isInset(_transtype2,"3,6"))) {
		        _result = true;      // Non NVDR 5,3,6
	      }
     } else if (fsutil.eq(fn_flag,"5")) {
	      if  ( (butil.isInset(_transtype1,"2,3,4,6,7") && (fsutil.eq(_transtype2,"3")))) {
	      _result = true;
	      }
     } else if (fsutil.eq(fn_flag,"7")) {
	      if  ((fsutil.eq(_transtype1,"3")) && (fsutil.eq(_transtype2,"5"))) {
            _result = true;
	      }
     } else if (fsutil.eq(fn_flag,"8")) {
	      if  ((fsutil.eq(_transtype1,"2")) && (fsutil.eq(_transtype2,"6"))) {
              _result = true;
         }
     }else if (fsutil.eq(fn_flag,"9")) {
	      if  ((fsutil.eq(_transtype1,"5")) && (fsutil.eq(_transtype2,"8"))) {
              _result = true;
	      }
     }else if (fsutil.eq(fn_flag,"10")) {
	      if  ((fsutil.eq(_transtype1,"5")) && (fsutil.eq(_transtype2,"C"))) {
              _result = true;
	      }
     }else if (fsutil.eq(fn_flag,"11")) {
	      if  ((fsutil.eq(_transtype1,"C")) && (fsutil.eq(_transtype2,"4"))) {
              _result = true;
	      }
     }
     return _result;
 }

 /**
  * Sets oldpaytype from the account's TRADE, "X" or INT payment settings and copies it to paytype.
  * Flag "1" is the exception: it keeps the account's TRADE value as oldpaytype but forces paytype
  * to "06". Any other flag leaves both fields as they came in.
  */
 public JCDMContent sbtp011_6_customer_payment(Connection conn,JCDMContent Lr_JCDM,String fn_flag) throws Exception
 {
    // Get RecPay Info
    alib.loadRecPayInfo(conn,Lr_JCDM.getAccount());

    if (fsutil.eq(fn_flag,"0")) {
	    // Only a "CN" reference type takes the payment side; every other reference type, null
	    // included, takes the receive side.
	    if (fsutil.eq(Lr_JCDM.getCdreftype(),G_credit_reftype)) {
	       Lr_JCDM.setOldpaytype(alib.getPaymentInfo("TRADE").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
	           G_msg = "Not found Paymentflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	           dumpLog(G_msg);
	           abort();
	       }
	     } else {
	       Lr_JCDM.setOldpaytype(alib.getReceiveInfo("TRADE").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
	           G_msg = "Not found Receiveflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	       dumpLog(G_msg);
	           abort();
	       }
	    }
      Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
	  } else if (fsutil.eq(fn_flag,"1")) {
	    if (fsutil.eq(Lr_JCDM.getCdreftype(),G_credit_reftype)) {
 	     Lr_JCDM.setOldpaytype(alib.getPaymentInfo("TRADE").getPaytype());
	     if (Lr_JCDM.getOldpaytype() == null) {
        G_msg = "Not found Paymentflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	           dumpLog(G_msg);
	           abort();
	       }
	     } else {
	       Lr_JCDM.setOldpaytype(alib.getReceiveInfo("TRADE").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
	           G_msg = "Not found Receiveflag of Account Code ["+Lr_JCDM.getAccount()+"]";
             dumpLog(G_msg);
	           abort();
	       }
	    }
      // The forced "06" replaces the account's own value, which stays only in oldpaytype.
      Lr_JCDM.setPaytype("06");
	  } else if (fsutil.eq(fn_flag,"2")) {
	    if (fsutil.eq(Lr_JCDM.getCdreftype(),G_credit_reftype)) {
	       Lr_JCDM.setOldpaytype(alib.getPaymentInfo("X").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
           G_msg = "Not found Paymentflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	         dumpLog(G_msg);
	         abort();
	       }
	     } else {
	       Lr_JCDM.setOldpaytype(alib.getReceiveInfo("X").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
           G_msg = "Not found Receiveflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	         dumpLog(G_msg);
	         abort();
	       }
	    }
      Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
  } else if (fsutil.eq(fn_flag,"3")) {
	    if (fsutil.eq(Lr_JCDM.getCdreftype(),G_credit_reftype)) {
	      Lr_JCDM.setOldpaytype(alib.getPaymentInfo("INT").getPaytype());
	      if (Lr_JCDM.getOldpaytype() == null) {
	          G_msg = "Not found Paymentflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	         dumpLog(G_msg);
	          abort();
	      }
      } else {
	      Lr_JCDM.setOldpaytype(alib.getReceiveInfo("INT").getPaytype());
	      if (Lr_JCDM.getOldpaytype() == null) {
	          G_msg = "Not found Receiveflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	         dumpLog(G_msg);
	          abort();
	      }
	    }
      Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
	  }
     return Lr_JCDM;
 }

 /**
  * Chooses the payment-type rule by transtype1/transtype2. Pairs not listed keep the paytype they
  * came in with, but the repost and instflag steps at the end still apply to them.
  */
 public  JCDMContent sbtp011_6_get_paymentflag(Connection conn,Connection refconn,JCDMContent Lr_JCDM) throws Exception
 {
    if (fsutil.eq(Lr_JCDM.getTranstype1(),"0")) {   // OTHERS
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {        // DEPOSIT
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
	    } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) { // DEPOSIT COLL
        // With HoldShortSell other than "0", the location helper is called with "1" instead of
        // "0". In the customer helper, the same switch forces paytype "06".
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
            Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
        } else {
            Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"1");
        }
	    } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"3")) { // BAIL-IN
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
     }
   } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"1")) {     // T STATEMENT
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"0")) {         // For Buy
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {   // For Sell
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {   // For Short Sell
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"3")) {   // SWITCH
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
           Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
           Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {   // CLOSE POSITION
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"5")) {   // WARRANT EXERCISE
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"6")) {   // REDEEM
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"7")) {   // BUY INFINITE UNDERLYING
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"3");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {   // SUBSCRIBE
            Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        }
    } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"2")) {  // RO
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {        // RO-PAYMENT
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {  // RO-COLLATERAL
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {  // CASH DIVIDEND
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  // RO-SUBSCRIBE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
     }
   } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"3")) {  // REBATE
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {        // REBATE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {  // QUOTA
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {  // CASH DIVIDEND
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  // SUBSCRIBE
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
       }
   } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"4")) {  // FEE
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {        // FEE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {  // IRS FEE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  // AIPP FEE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
     }
	 } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"5")) {
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {   // Corporate Action
        // Check close account
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"2");
        if (sbtp011_6_isClosed(conn,refconn,Lr_JCDM.getAccount(),Lr_JCDM.getCdrefdate()))  { 
           Lr_JCDM.setPaytype(G_paytype4closeaccX);
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {   // NVDR
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"2");
      } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"3")) {   // ADVISE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {   // CLOSE RIGHTS
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"5")) { // MATURNG RIGHTS
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"6")) {  //EXPIRE RIGHTS
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  //EXERCISE RIGHTS
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"C")) {  //HOLD RIGHTS
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      }
	 } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"6")) {     // PURCHASE
      // Logged before and after the choice, so the log shows which customer received which
      // paytype.
      G_msg = "Set Paytype of ["+Lr_JCDM.getCustacct()+"-"+Lr_JCDM.getCustcode()+"]";
      dumpLog(G_msg);

      if (butil.isInset(Lr_JCDM.getTranstype2(),"0,A")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else  if (butil.isInset(Lr_JCDM.getTranstype2(),"1,B")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else if (butil.isInset(Lr_JCDM.getTranstype2(),"2,C")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else  if (butil.isInset(Lr_JCDM.getTranstype2(),"3,D")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"3");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  //SUBSCRIBE
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      }
      G_msg = "Paytype is ["+Lr_JCDM.getPaytype()+"]";
      dumpLog(G_msg);

	 } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"8")) {  // DER
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"7")) {  // BUY INFINITE
		    Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"3");
	    } else {
		      Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
       }
      G_msg = "TFEX Paytype is ["+Lr_JCDM.getPaytype()+"]";
      dumpLog(G_msg);
    }

    // The repost mapping runs after the transtype rules, so it sees their result.
    if (PS.KN_REPOST != 0) {
      Lr_JCDM.setPaytype(PS.get_repostpaytype(conn,Lr_JCDM.getPaytype(),Lr_JCDM.getCdrefdate()));
    }

    // An instflag of "P" or "L" runs last and replaces both paytype and oldpaytype. This wins over
    // every rule above, including the repost mapping and the closed-account override.
    if  (fsutil.eq(Lr_JCDM.getInstflag(),"P")) {
        Lr_JCDM.setPaytype("30");
        Lr_JCDM.setOldpaytype("30");
    } else   if (fsutil.eq(Lr_JCDM.getInstflag(),"L")) {
        Lr_JCDM.setPaytype("64");
        Lr_JCDM.setOldpaytype("64");
   }

    return Lr_JCDM;
 }
}
