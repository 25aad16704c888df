package com.fs.sba.sub;
import com.fs.sba.lib.KN0001;
import com.fs.sba.struct.HMCBL;
import com.fs.sba.struct.HMCBLRecord;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;

public class SBTT017S8 extends SBAPostUnit {

  /**
   * Only the value 1 adds the fee to the total.
   */
  private int G_INCLUCUSTOFEE = 0;
  private int G_INCLUTFFEE = 0;
  private int     G_LOANINTDIFFBUAMT     = 0; //利息計算是否扣除 buyamt (3 = 扣除)
  /**
   * Must be assigned before post_cal_in runs, since it is dereferenced with no null check.
   */
  private KN0001   kn0001  = null;


 /**
  * Computes month-to-date loan interest for _account as of _pdate. Fees are added if their flags
  * are set, and the total is written through executeUpdateTMG.
  */
 public void post_cal_in(Connection conn,java.sql.Date _pdate,String _custacct,String _custcode,String _account, String _loanintyesterday) throws Exception {

   java.sql.Date _bdate = fsutil.getFirstDateOfMonth(_pdate); // _pdate 本月1日
   int firstrec = 0;
   BigDecimal sumInt = BigDecimal.ZERO;
   String _xchgmkt ="1";
   Date firstdate = fsutil.getFirstDateOfMonth(_pdate); //每月 1 日
   Date lastdate  = butil.getBankDate(firstdate, -1); //上月份最後工作日
   lastdate = butil.getLastDateOfMonth(lastdate); //上月月底

   firstdate = fsutil.minus(firstdate,-1);
   firstdate = butil.getBankDate(firstdate,1);//取營業日

   java.sql.Date begindate = fsutil.getFirstDateOfMonth(_pdate); //_pdate 所屬月份 ,1日
   HMCBLRecord hmcblrec = new HMCBLRecord(_account);
   String Lr_HMCBL_account = null;
   java.sql.Date         Lr_HMCBL_postdate  = null;
   BigDecimal Lr_HMCBL_margbalance   = BigDecimal.ZERO;
   BigDecimal Lr_HMCBL_buyamt        = BigDecimal.ZERO;

   int i = 0; //資料筆數序號
   BigDecimal rate_change = BigDecimal.ZERO; //利率是否變更
   BigDecimal keeprate = BigDecimal.ZERO; //原始利率
   // First pass: builds hmcblrec from the temp rows. Rows and weekend extras are added in read
   // order, and the second pass relies on that order.
   ResultSet rs_hmcbl = selectTempHMCBL(conn,_account);
   while( rs_hmcbl.next() ){
     Lr_HMCBL_account = rs_hmcbl.getString( "s_account" );
     Lr_HMCBL_postdate = rs_hmcbl.getDate( "s_postdate" );
     Lr_HMCBL_margbalance = this.resetNullToZero(new BigDecimal(rs_hmcbl.getString( "s_margbalance" ))); //融資餘額
     Lr_HMCBL_buyamt = this.resetNullToZero(new BigDecimal(rs_hmcbl.getString( "buyamt" )));

     if (G_LOANINTDIFFBUAMT== 3) {
        // 餘額扣除 buyamt 後寫入，不足則為 0
         Lr_HMCBL_buyamt = this.resetNullToZero( Lr_HMCBL_buyamt);
         //第一筆資料
         if (i == 0 ){
            // Only the first row checks whether any day from the 1st up to the day before its date
            // has a different rate. rate_change is never reset, and later rows skip this check.
            java.sql.Date t_postdate = Lr_HMCBL_postdate;
            keeprate = kn0001.kd_cust_rate(conn,_custacct, _custcode, Lr_HMCBL_postdate,5);
            //判斷本月份是否有利率變更
            while(fsutil.gt(Lr_HMCBL_postdate, begindate)){
              BigDecimal t_rate = kn0001.kd_cust_rate(conn,_custacct, _custcode, begindate,5);
              if (!fsutil.eq(keeprate,t_rate)) {
                    rate_change = new BigDecimal(1);
              }
              begindate = fsutil.add(begindate, 1);
            }
            // 利率有變更
            if (fsutil.eq(rate_change,1)) {
                begindate = fsutil.getFirstDateOfMonth( _pdate); //_pdate 所屬月份 ,1日
                // Only the day equal to t_postdate is written, so this branch adds the same row as
                // the no-change branch.
                while (fsutil.ge(t_postdate,  begindate)){
                  Lr_HMCBL_postdate = begindate;
                  if (fsutil.eq(t_postdate, begindate)) {
                      // With buyamt deducted, the balance is floored at zero. For example, 500 −
                      // 800 gives 0, and 1,000 − 300 gives 700.
                      if (fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                           Lr_HMCBL_margbalance = BigDecimal.ZERO;
                      } else {
                           Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
                      }
                      addHMCBL( hmcblrec,
                         Lr_HMCBL_account,
                         Lr_HMCBL_postdate,
                         Lr_HMCBL_margbalance,
                         Lr_HMCBL_buyamt
                       );
                  }
                  begindate = fsutil.add(begindate,1);
                }
                // 利率未有變更
              } else {
                 if ( fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                      Lr_HMCBL_margbalance = BigDecimal.ZERO;
                 } else {
                      Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt);
                 }

                 addHMCBL( hmcblrec,
                          Lr_HMCBL_account,
                          Lr_HMCBL_postdate,
                          Lr_HMCBL_margbalance,
                          Lr_HMCBL_buyamt
                  );

              }

            } else {       //非第1筆
               if ( fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                      Lr_HMCBL_margbalance = BigDecimal.ZERO;
               } else {
                      Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt);
               }
                 addHMCBL( hmcblrec,
                          Lr_HMCBL_account,
                          Lr_HMCBL_postdate,
                          Lr_HMCBL_margbalance,
                          Lr_HMCBL_buyamt
                  );
          }

         //星期五且週末利率不同時，補寫週六、週日資料
         if( getWeekDay(Lr_HMCBL_postdate) == 5 ) {
                 // getWeekDay value 5 is treated as Friday. Saturday and Sunday rows are added
                 // with Friday's balance only if either weekend rate differs from Friday's.
                 // Otherwise the Friday interval already spans the weekend at one rate.
                 keeprate = kn0001.kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate,5);

                 java.sql.Date satdate = fsutil.add(Lr_HMCBL_postdate, 1);
                 java.sql.Date sundate = fsutil.add(Lr_HMCBL_postdate, 2);

                 BigDecimal _rate1 = kn0001.kd_cust_rate(conn,_custacct, _custcode, satdate,5);
                 BigDecimal _rate2 = kn0001.kd_cust_rate(conn,_custacct, _custcode, sundate,5);

                 //判斷週末利率是否與星期五相同
                 if ((!fsutil.eq(keeprate,_rate1)) || (!fsutil.eq(keeprate, _rate2))) {
                       // Weekend rows are written only for dates strictly before _pdate.
                       if (fsutil.lt(satdate, _pdate)) {
                              Lr_HMCBL_postdate = satdate;
                              if (fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                                  Lr_HMCBL_margbalance = BigDecimal.ZERO;
                              } else {
                                  Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt);
                              }
                              addHMCBL( hmcblrec,
                                        Lr_HMCBL_account,
                                        Lr_HMCBL_postdate,
                                        Lr_HMCBL_margbalance,
                                        Lr_HMCBL_buyamt
                                  );


                       }

                       if (fsutil.lt(sundate, _pdate)) {
                          Lr_HMCBL_postdate = sundate;
                          if (fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                             Lr_HMCBL_margbalance = BigDecimal.ZERO;
                          } else {
                            Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt);
                          }
                           addHMCBL( hmcblrec,
                           Lr_HMCBL_account,
                           Lr_HMCBL_postdate,
                           Lr_HMCBL_margbalance,
                           Lr_HMCBL_buyamt
                           );
                       }
                 }

          }
      } else {
        // 餘額不扣除 buyamt
        if (i == 0 ){
          java.sql.Date t_postdate = Lr_HMCBL_postdate;
          keeprate = kn0001.kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate,5);
          //判斷本月份是否有利率變更
          while(fsutil.gt(Lr_HMCBL_postdate, begindate)){
              BigDecimal t_rate = kn0001.kd_cust_rate(conn, _custacct, _custcode, begindate,5);
              if (!fsutil.eq(keeprate,t_rate)) {
                  rate_change = new BigDecimal(1);
              }
              begindate = fsutil.add(begindate, 1);
          }
          //利率有變更
          if (fsutil.eq(rate_change, new BigDecimal(1))) {
              begindate = fsutil.getFirstDateOfMonth( _pdate); //_pdate 所屬月份 ,1日
              while(fsutil.ge(t_postdate,  begindate)){
                  Lr_HMCBL_postdate = begindate;
                  if (fsutil.eq(t_postdate, begindate) ){
                    addHMCBL( hmcblrec,
                     Lr_HMCBL_account,
                     Lr_HMCBL_postdate,
                     Lr_HMCBL_margbalance,
                     Lr_HMCBL_buyamt
                    );
                  }
                  begindate = fsutil.add(begindate, 1);
              }
          } else {
            //利率未有變更
            addHMCBL( hmcblrec,
                        Lr_HMCBL_account,
                        Lr_HMCBL_postdate,
                        Lr_HMCBL_margbalance,
                        Lr_HMCBL_buyamt
            );
          }
        } else{
          addHMCBL( hmcblrec,
                      Lr_HMCBL_account,
                      Lr_HMCBL_postdate,
                      Lr_HMCBL_margbalance,
                      Lr_HMCBL_buyamt
          );
        }

        //星期五且週末利率不同時，補寫週六、週日資料
        if( getWeekDay(Lr_HMCBL_postdate) == 5 ) {
            keeprate = kn0001.kd_cust_rate(conn,_custacct, _custcode, Lr_HMCBL_postdate,5);

            java.sql.Date satdate = fsutil.add(Lr_HMCBL_postdate,1);
            java.sql.Date sundate = fsutil.add(Lr_HMCBL_postdate,2);

            BigDecimal _rate1 = kn0001.kd_cust_rate(conn,_custacct, _custcode,  satdate,5);
            BigDecimal _rate2 = kn0001.kd_cust_rate(conn,_custacct, _custcode,  sundate,5);
            //判斷週末利率是否與星期五相同
            if ( (!fsutil.eq(keeprate,_rate1)) || (!fsutil.eq(keeprate,_rate2)) ) {
                   // Weekend rows are written only for dates strictly before _pdate, as in the
                   // deducting branch.
                   if (fsutil.lt(satdate, _pdate)){
                          Lr_HMCBL_postdate = satdate;
                          addHMCBL( hmcblrec,
                                    Lr_HMCBL_account,
                                    Lr_HMCBL_postdate,
                                    Lr_HMCBL_margbalance,
                                    Lr_HMCBL_buyamt
                          );


                   }
                   if (fsutil.lt(sundate, _pdate)){
                     Lr_HMCBL_postdate = sundate;
                     addHMCBL( hmcblrec,
                              Lr_HMCBL_account,
                              Lr_HMCBL_postdate,
                              Lr_HMCBL_margbalance,
                              Lr_HMCBL_buyamt
                     );
                   }
            }
        }

      }
     i++;
   }//end while
   rs_hmcbl.close();


   Lr_HMCBL_postdate  = null;
   Lr_HMCBL_margbalance   = BigDecimal.ZERO;
   BigDecimal r_keeprate = BigDecimal.ZERO;
   BigDecimal marg_1  = BigDecimal.ZERO;
   BigDecimal marg_2  = BigDecimal.ZERO;
   firstrec  = 0;
   BigDecimal c_day   = BigDecimal.ZERO;
   java.sql.Date date_1 = null;
   java.sql.Date date_2 = null;
   BigDecimal intamt = BigDecimal.ZERO;
   // Second pass. Interest accrues only between consecutive rows, so the balance after the last
   // row is not charged beyond that row's date.
   Collection<HMCBL> hmcbllist = hmcblrec.getHMCBLs() ;
   if( hmcbllist != null) {
      for (HMCBL hmcbl : hmcbllist) {
         if (hmcbl == null) {
             continue;
         }
         Lr_HMCBL_postdate = hmcbl.s_postdate;
         Lr_HMCBL_margbalance = resetNullToZero(hmcbl.s_margbalance);
         firstrec ++;
         BigDecimal r_custrate = kn0001.kd_cust_rate(conn, _custacct ,_custcode ,Lr_HMCBL_postdate,5);
         if (firstrec == 1){
             r_keeprate = r_custrate;
             //本月第一個營業日不為1日
             if( ! fsutil.eq(firstdate, _bdate ) ) {
                  // The first business day of the month is not the 1st. The days before the first
                  // row are charged on the previous month-end balance, at the first row's rate.
                  // With no month-end row, accrual simply starts at the first row.
                  ResultSet rs_hmcbl_bf2 = selectHMCBL_BF2(conn,new java.sql.Date(lastdate.getTime()),
                                                                      _custacct, _custcode, _xchgmkt);

                  if (rs_hmcbl_bf2.next()){
                      //取上月底餘額，自1日起計息
                      BigDecimal bf_marg = new BigDecimal(rs_hmcbl_bf2.getString( "s_margbalance" ));
                      marg_1 = bf_marg;
                      marg_2 = Lr_HMCBL_margbalance;
                      date_1 = _bdate;
                      date_2 = Lr_HMCBL_postdate;

                      // When the month-end balance equals the first row's balance, marg_1 and
                      // date_1 keep the month-end values and the 1st. The next accrual then runs
                      // from the 1st.
                      if (fsutil.eq(marg_1,marg_2))
                      {
                          if(fsutil.eq(Lr_HMCBL_postdate, _pdate)) {
                            //_pdate 當日仍需計算
                          } else {
                            continue;
                          }
                      }
                      // Worked example: marg_1 = 1,000,000, rate 6.5, date_1 = the 1st, date_2 =
                      // the 11th, a 365-day year. That gives 1,000,000 × 0.065 × 10 / 365 ≈
                      // 1,780.82. The end date is excluded, because that day belongs to the next
                      // interval.
                      c_day = new BigDecimal(fsutil.minus(date_2 , date_1));
                      intamt = fsutil.multiply(marg_1, fsutil.divide(r_custrate,ONE_HUNDRED));
                      intamt = fsutil.multiply(intamt,fsutil.divide(c_day, intlib_dayinyear(_pdate)));
                      marg_1 = marg_2;
                      date_1 = date_2;
                      sumInt = fsutil.add(sumInt,intamt);
                      continue;
                 }
                 date_1 = Lr_HMCBL_postdate;
                 marg_1 = Lr_HMCBL_margbalance;
                 continue;
             }

             date_1 = Lr_HMCBL_postdate;
             marg_1 = Lr_HMCBL_margbalance;
             continue;
         }

         marg_2 = Lr_HMCBL_margbalance;
         date_2 = Lr_HMCBL_postdate;
          //餘額與利率皆未變動則跳過，除非為 _pdate 當日
         if (fsutil.eq(marg_1, marg_2)) {
            if (fsutil.eq(Lr_HMCBL_postdate, _pdate)) {
              // _pdate 當日仍需計算
            } else{
              if (fsutil.eq(r_custrate, r_keeprate)) {
                  continue;
              }
            }
         }

         c_day = new BigDecimal(fsutil.minus(date_2 , date_1));
         // Each interval is priced at r_keeprate, the rate in force when the interval began, not
         // at the rate on date_2. The switch to the new rate happens only after this accrual.
         intamt = fsutil.multiply(marg_1, fsutil.divide(r_keeprate,ONE_HUNDRED));
         intamt = fsutil.multiply(intamt,fsutil.divide(c_day, intlib_dayinyear(_pdate)));
         marg_1 = marg_2;
         date_1 = date_2;
         sumInt = fsutil.add(sumInt, intamt);

         if (!fsutil.eq(r_custrate, r_keeprate)) {
            r_keeprate = r_custrate; //換利率
         }
         // The extra day applies only when the row dated _pdate is not the first row, at that
         // day's rate and balance. _loanintyesterday must be non-null whenever such a row is
         // reached.
         if (fsutil.eq(Lr_HMCBL_postdate, _pdate) && _loanintyesterday.equals("1")) {
           //當日多計一天利息
           c_day = new BigDecimal(1);
           intamt = fsutil.multiply(marg_1, fsutil.divide(r_custrate, ONE_HUNDRED));
           intamt = fsutil.multiply(intamt, fsutil.divide(c_day, intlib_dayinyear(_pdate)));
           sumInt = fsutil.add(sumInt, intamt);
         }
      }
   }

   // The list is cleared once sumInt is final, so hmcblrec is not reused.
   hmcblrec.clear();
   hmcblrec = null;
   // Interest is rounded to 0 decimals with mode "D" before fees are added.
   sumInt = fsutil.roundDecimal(sumInt,"D",0);
   log("Day in year [ "+_account+"] [ "+String.valueOf(intlib_dayinyear(_pdate))+"]");
   log("Loan Interest [ "+_account+"] [ "+String.valueOf(sumInt)+"]");


   //加計保管費
   BigDecimal sumcustofee = BigDecimal.ZERO;
   // Each fee is rounded on its own before being added, so the total is a sum of whole amounts.
   if (G_INCLUCUSTOFEE == 1) {
   sumcustofee = fsutil.roundDecimal(post_sumcustody(conn,_custcode), "D", 0);
   sumInt = fsutil.add(sumInt,sumcustofee);

   log("Custody Fee [ "+_account+"] [ "+String.valueOf(sumcustofee)+"]");
   }

   //加計轉帳費
   sumcustofee = BigDecimal.ZERO;
   if (G_INCLUTFFEE == 1) {
    sumcustofee = fsutil.roundDecimal(post_sumtransferfee(conn,_custcode), "D", 0);
    sumInt = fsutil.add(sumInt,sumcustofee);
    log("Transferring Fee [ "+_account+"] [ "+String.valueOf(sumcustofee)+"]");
   }
   log("Loan & Custody & Transferring [ "+_account+"] [ "+String.valueOf(sumInt)+"]");

   //Update TMG
    executeUpdateTMG(conn,sumInt,_account);

 }



}
