package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

/**
 * Posts loan interest for one account. It writes balance rows through Ex_INSTMPHMCBL, then reads
 * rows from C_SelTemp_hmcbl1 and accrues interest over spans of equal balance and rate. Optional
 * fees are added, and the total goes to Ex_UpdTMG.
 */
public class SBTP017S2 extends SBAPostUnit {
	private int G_INCLUCUSTOFEE = 0;
	private int G_INCLUTFFEE = 0;
	private int G_LOANINTDIFFBUAMT = 0;

	/**
	 * These fields hold kd_cust_rate's last lookup. Nothing in this class clears them, so a result
	 * lasts as long as the instance.
	 */
	String G_ratetype = null;
	String G_ratecode = null;
	java.sql.Date G_ratedate = null;
	int G_rateflag = -1;
	BigDecimal G_custrate = null;
	/**
	 * These fields hold kn_cust_commissiontype's last lookup and, like the rate cache, are never
	 * cleared here.
	 */
	String G_commcustcode = null;
	java.sql.Date G_commdate = null;
	String G_commissiontype = null;

	public BigDecimal intlib_dayinyear(java.sql.Date _pdate) throws Exception {
		int _yearvar = 0;
		int _yearmod = 0;
		int _result = 0;
		if (fsutil.eq(PS.DayInYear, "0")) {
			_result = 365;
		} else if (fsutil.eq(PS.DayInYear, "2")) {
			 _result = 360;
		} else {
				// Any other DayInYear setting uses 366 when the year of _pdate is divisible by 4
				// and 365 otherwise.
				_yearvar = BeanUtility.getYearFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
				_yearmod = _yearvar % 4;
				if (_yearmod == 0) {
					_result = 366;
				} else {
					_result = 365;
				}
		}
		return new BigDecimal(_result);
	}

	public BigDecimal kd_cust_rate(Connection conn, String _ptype, String _pcode, java.sql.Date _pdate, int _flag) throws Exception {
	    // the last looked-up rate is cached
	    if (fsutil.eq(G_ratetype, _ptype) && fsutil.eq(G_ratecode, _pcode) && fsutil.eq(G_ratedate, _pdate) && G_rateflag == _flag) {
	        return G_custrate;
	    }

	    BigDecimal ret_rate = BigDecimal.ZERO;
	    BigDecimal adj_rate = BigDecimal.ZERO;
	    // default rate
	    KnSQL sql = new KnSQL(this);
	    sql.append(" select a.s_intrate1 from tirpackagetype a,tir b ");
	    sql.append("where a.s_inttype  = ?pintype ");
	    sql.append("and b.s_custcode = '00000000' ");
	    sql.append("and a.s_effdate <= ?pdate ");
	    sql.append("and a.s_enddate >= ?pdate ");
	    sql.append("and b.s_effdate <= ?pdate ");
	    sql.append("and b.s_enddate >= ?pdate ");
	    sql.append("and a.s_packagetype = b.s_packagetype ");
	    // s_inttype is matched against the decimal text of _flag, so 5 is sent as "5".
	    sql.setParameter("pintype", new StringBuilder().append(_flag).toString());
	    sql.setParameter("pdate", _pdate);
	    ResultSet rs = sql.executeQuery(conn);
	    if (rs.next()) {
	        ret_rate = rs.getBigDecimal("s_intrate1");
	    }
	    rs.close();
	    sql.clear();

	    // customer adjustment rate
	    sql.append("select a.s_intrate1 from tirpackagetype a,tir b ");
	    sql.append("where a.s_inttype  = ?pintype ");
	    sql.append("and b.s_custacct = ?ptype ");
	    sql.append("and b.s_custcode = ?pcode ");
	    sql.append("and a.s_effdate <= ?pdate ");
	    sql.append("and a.s_enddate >= ?pdate ");
	    sql.append("and b.s_effdate <= ?pdate ");
	    sql.append("and b.s_enddate >= ?pdate ");
	    sql.append("and a.s_packagetype = b.s_packagetype ");
	    sql.setParameter("pintype", new StringBuilder().append(_flag).toString());
	    sql.setParameter("ptype", _ptype);
	    sql.setParameter("pcode", _pcode);
	    sql.setParameter("pdate", _pdate);
	    rs = sql.executeQuery(conn);
	    if (rs.next()) {
	        adj_rate = rs.getBigDecimal("s_intrate1");
	    }
	    rs.close();

	    if (adj_rate == null)
	        adj_rate = BigDecimal.ZERO;

	    // The result is the default package rate plus the customer's adjustment, and a missing row
	    // for either adds zero.
	    ret_rate = ret_rate.add(adj_rate);

	    G_ratetype = _ptype;
	    G_ratecode = _pcode;
	    G_ratedate = _pdate;
	    G_rateflag = _flag;
	    G_custrate = ret_rate;

	    return ret_rate;

	}

	public String kn_cust_commissiontype(Connection conn, String _custcode, java.sql.Date _pdate) throws Exception {
		// This is a single-entry cache like kd_cust_rate's. A null commission type is cached too,
		// so a customer with no row is not queried again for the same date.
		if (fsutil.eq(G_commcustcode, _custcode) && fsutil.eq(G_commdate, _pdate)) {
			return G_commissiontype;
		}
		String commissiontype = null;
		{
		ResultSet rs = C_SelTCCT(conn, _custcode, _pdate);
		if (rs.next()) {
			commissiontype = rs.getString("s_commissiontype");
		}
		rs.close();
		}

		G_commcustcode = _custcode;
		G_commdate = _pdate;
		G_commissiontype = commissiontype;

		return commissiontype;
	}

	/**
	 * All rates here are looked up with interest type 5.
	 */
	public void post_cal_IN(Connection conn, java.sql.Date _pdate, String _custacct, String _custcode, String _account, String _loanintyesterday) throws Exception {
		  BigDecimal sumint = BigDecimal.ZERO;
	      java.sql.Date _bdate = fsutil.getFirstDateOfMonth(_pdate);
	      int firstrec = 0;

	      Date firstdate = fsutil.getFirstDateOfMonth(_pdate);
	      Date lastdate = butil.getBankDate(firstdate, -1);lastdate = butil.getLastDateOfMonth(lastdate);
	      firstdate = fsutil.minus(firstdate, -1);firstdate = butil.getBankDate(firstdate, 1);

	      java.sql.Date begindate=fsutil.getFirstDateOfMonth(_pdate);
	      int i = 0;
	      BigDecimal rate_change = BigDecimal.ZERO;

	    {
	      String Lr_HMCBL_account = null;
	      java.sql.Date Lr_HMCBL_postdate = null;
	      BigDecimal Lr_HMCBL_margbalance = BigDecimal.ZERO;
	      BigDecimal Lr_HMCBL_buyamt = BigDecimal.ZERO;

	      ResultSet rs_hmcbl = C_SelTemp_hmcbl(conn, _account);
	      while (rs_hmcbl.next()) {
	        Lr_HMCBL_account = rs_hmcbl.getString("s_account");
	        Lr_HMCBL_postdate = rs_hmcbl.getDate("s_postdate");
	        Lr_HMCBL_margbalance = sbtp017_2_resetNullToZero(new BigDecimal(rs_hmcbl.getString("s_margbalance")));
	        Lr_HMCBL_buyamt = sbtp017_2_resetNullToZero(new BigDecimal(rs_hmcbl.getString("buyamt")));
	        // With setting 3 each written balance is reduced by buyamt, floored at zero. For
	        // example, 500 with buyamt 800 becomes 0, and 1000 with buyamt 100 becomes 900.
	        if(G_LOANINTDIFFBUAMT == 3 ){
	        	Lr_HMCBL_buyamt = sbtp017_2_resetNullToZero(Lr_HMCBL_buyamt);

		        // Only the first row checks whether any day from the month's first day up to its
		        // own date has a different rate. Once rate_change is set, it stays set.
		        if(i == 0){
		          java.sql.Date t_postdate = Lr_HMCBL_postdate;
		          BigDecimal keeprate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
		          while(fsutil.gt(Lr_HMCBL_postdate, begindate)){
		            BigDecimal t_rate = kd_cust_rate(conn, _custacct, _custcode, begindate, 5);
		            if(!fsutil.eq(keeprate,t_rate))
		              rate_change = new BigDecimal(1);
		            begindate = fsutil.add(begindate, 1);
		          }
		          if(fsutil.eq(rate_change, 1)){
		            // The scan above moved begindate up to the row date, so it is reset before
		            // walking the month again. Only the day equal to the row date is written.
		            begindate = fsutil.getFirstDateOfMonth(_pdate);
		            while(fsutil.ge(t_postdate, begindate)){
		              Lr_HMCBL_postdate = begindate;
		              if(fsutil.eq(t_postdate, begindate)){
		                if(fsutil.le(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt))
		                  Lr_HMCBL_margbalance = BigDecimal.ZERO;
		                else
		                  Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		          
		                Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		              }
		              begindate = fsutil.add(begindate, 1);
		            }
		          } else {
		            if(fsutil.le(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt))
		              Lr_HMCBL_margbalance = BigDecimal.ZERO;
		            else
		              Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		    
		            Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		          }
		        } else {
		          if(fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt))
		            Lr_HMCBL_margbalance = BigDecimal.ZERO;
		          else
		            Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		          Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		        }
		        // on a Friday, add the weekend days when the rate changes over the weekend
		        if(this.getWeekDay(Lr_HMCBL_postdate)==5){ 
		          BigDecimal keeprate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
		          java.sql.Date satdate = fsutil.add(Lr_HMCBL_postdate,1);
		          java.sql.Date sundate = fsutil.add(Lr_HMCBL_postdate,2);
		          BigDecimal _rate1 = kd_cust_rate(conn, _custacct, _custcode, satdate, 5);
		          BigDecimal _rate2 = kd_cust_rate(conn, _custacct, _custcode, sundate, 5);
		          if(!fsutil.eq(keeprate,_rate1) || !fsutil.eq(keeprate,_rate2)){
		            // Weekend rows are written only for days before _pdate. Each one cuts the
		            // balance by buyamt again, so 1000 with buyamt 100 is written as 900 for
		            // Friday, 800 for Saturday and 700 for Sunday.
		            if(fsutil.lt(satdate,_pdate)){
		              Lr_HMCBL_postdate = satdate;
		              if(fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt))
		                Lr_HMCBL_margbalance = BigDecimal.ZERO;
		              else
		                Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		              Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		            }
		            if(fsutil.lt(sundate,_pdate)){
		              Lr_HMCBL_postdate = sundate;
		              if(fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt))
		                Lr_HMCBL_margbalance = BigDecimal.ZERO;
		              else
		                Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		              Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		            }
		          }
		        }
	      	} else {
		        // Without setting 3, balances are written exactly as read. The first-row check and
		        // the weekend rows follow the same rules as above.
		        if(i == 0){
		          java.sql.Date t_postdate = Lr_HMCBL_postdate;
		          BigDecimal keeprate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
		          while(fsutil.gt(Lr_HMCBL_postdate, begindate)){
		            BigDecimal t_rate = kd_cust_rate(conn, _custacct, _custcode, begindate, 5);
		            if(!fsutil.eq(keeprate,t_rate))
		              rate_change = new BigDecimal(1);
		            begindate = fsutil.add(begindate, 1);
		          }
		          if(fsutil.eq(rate_change, new BigDecimal(1))){
		            begindate = fsutil.getFirstDateOfMonth(_pdate);
		            while(fsutil.ge(t_postdate, begindate)){
		              Lr_HMCBL_postdate = begindate;
		              if(fsutil.eq(t_postdate, begindate)){
		                Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		              }
		              begindate = fsutil.add(begindate, 1);
		            }
		          } else {
		            Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		          }
		        } else {
		          Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		        }
		        if(this.getWeekDay( Lr_HMCBL_postdate)==5){ 
		        	BigDecimal keeprate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
		        	java.sql.Date satdate = fsutil.add(Lr_HMCBL_postdate,1);
		        	java.sql.Date sundate = fsutil.add(Lr_HMCBL_postdate,2);
		        	BigDecimal _rate1 = kd_cust_rate(conn, _custacct, _custcode, satdate, 5);
		        	BigDecimal _rate2 = kd_cust_rate(conn, _custacct, _custcode, sundate, 5);
		          if(!fsutil.eq(keeprate,_rate1) || !fsutil.eq(keeprate,_rate2)){
		            if(fsutil.lt(satdate,_pdate)){
		              Lr_HMCBL_postdate = satdate;
		              Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		            }
		            if(fsutil.lt(sundate,_pdate)){
		              Lr_HMCBL_postdate = sundate;
		              Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		            }
		          }
		        }
	      	}
	        i++;
	      }
	      rs_hmcbl.close();
	    }

	    {
	      String Lr_HMCBL_account = null;
	      java.sql.Date Lr_HMCBL_postdate = null;
	      BigDecimal Lr_HMCBL_margbalance = BigDecimal.ZERO;
	      BigDecimal Lr_HMCBL_buyamt = BigDecimal.ZERO;
	      BigDecimal r_keeprate = BigDecimal.ZERO;
	      BigDecimal marg_1 = BigDecimal.ZERO;
	      BigDecimal marg_2 = BigDecimal.ZERO;
	      firstrec = 0;
	      BigDecimal c_day = BigDecimal.ZERO;
	      java.sql.Date date_1 = null;
	      java.sql.Date date_2 = null;
	      BigDecimal intamt = BigDecimal.ZERO;

	      ResultSet rs_hmcbl1 = C_SelTemp_hmcbl1(conn, _account);
	      while (rs_hmcbl1.next()) {
	        Lr_HMCBL_account = rs_hmcbl1.getString("s_account");
	        Lr_HMCBL_postdate = rs_hmcbl1.getDate("s_postdate");
	        Lr_HMCBL_margbalance = sbtp017_2_resetNullToZero(new BigDecimal(rs_hmcbl1.getString("s_margbalance"))); 
	        Lr_HMCBL_buyamt = sbtp017_2_resetNullToZero(new BigDecimal(rs_hmcbl1.getString("buyamt")));

	        firstrec++;
	        BigDecimal r_custrate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
	        if(firstrec == 1 ){
	          r_keeprate = r_custrate;
	          // A balance carried from the prior month-end is used only when firstdate, after the
	          // bank-day shifts above, differs from the month's first day. Otherwise accrual
	          // starts at the first row.
	          if(!fsutil.eq(firstdate,_bdate)) {
	            ResultSet rs_hmcbl_bf2 = C_SelHMCBL_BF2(conn, new java.sql.Date(lastdate.getTime()), _custacct, _custcode, "1");
	            if(rs_hmcbl_bf2.next()){
	              BigDecimal bf_marg = new BigDecimal(rs_hmcbl_bf2.getString("s_margbalance"));
	              marg_1 = bf_marg;
	              marg_2 = Lr_HMCBL_margbalance;
	              date_1 = _bdate;
	              date_2 = Lr_HMCBL_postdate;
	              // The carried balance is charged from the month's first day up to the first row.
	              // If it equals the first row's balance and that row is not _pdate, date_1 stays
	              // at the month's first day, so the next segment covers the whole span.
	              if (!fsutil.eq(marg_1, marg_2) || fsutil.eq(Lr_HMCBL_postdate, _pdate)) {
		              c_day = new BigDecimal(fsutil.minus(date_2, date_1));
		              intamt = fsutil.multiply(marg_1, fsutil.divide(r_custrate, ONE_HUNDRED));
		              // The year length always comes from _pdate, not from the segment's own
		              // dates.
		              intamt = fsutil.multiply(intamt, fsutil.divide(c_day, intlib_dayinyear(_pdate)));
		              marg_1 = marg_2;
		              date_1 = date_2;
		              sumint = fsutil.add(sumint, intamt);
	              }
	            } else {
	              date_1 = Lr_HMCBL_postdate;
	              marg_1 = Lr_HMCBL_margbalance;
	            }
	          } else {
	            date_1 = Lr_HMCBL_postdate;
	            marg_1 = Lr_HMCBL_margbalance;
	          }
	        } else {
	          marg_2 = Lr_HMCBL_margbalance;
	          date_2 = Lr_HMCBL_postdate;
	          // A segment closes when the balance changes, when the row is dated _pdate, or when
	          // the rate differs from the kept one. The closed span is charged at the kept rate,
	          // not the new one. For example, 100000 at 7.3 for 10 days in a 365-day year gives
	          // 100000 × 0.073 × 10 / 365 = 200.
	          if (!fsutil.eq(marg_1, marg_2) || fsutil.eq(Lr_HMCBL_postdate, _pdate) || !fsutil.eq(r_custrate,r_keeprate)) {
	            c_day = new BigDecimal(fsutil.minus(date_2, date_1));
	            intamt = fsutil.multiply(marg_1, fsutil.divide(r_keeprate, ONE_HUNDRED));
	            intamt = fsutil.multiply(intamt, fsutil.divide(c_day, intlib_dayinyear(_pdate)));
	            marg_1 = marg_2;
	            date_1 = date_2;
	            sumint = fsutil.add(sumint, intamt);
	            if(!fsutil.eq(r_custrate,r_keeprate))
	              r_keeprate = r_custrate;
	            // One extra day at the current rate on the new balance is added when _pdate's row
	            // closes a segment and _loanintyesterday is "1". _loanintyesterday must not be
	            // null once a later row is dated _pdate.
	            if(fsutil.eq(Lr_HMCBL_postdate, _pdate) && _loanintyesterday.equals("1")) {
	              c_day = new BigDecimal(1);
	              intamt = fsutil.multiply(marg_1, fsutil.divide(r_custrate, ONE_HUNDRED));
	              intamt = fsutil.multiply(intamt, fsutil.divide(c_day, intlib_dayinyear(_pdate)));
	              sumint = fsutil.add(sumint, intamt);
	            }
	          }
	        }
	      }
	      rs_hmcbl1.close();
	    }
	    // Interest is rounded to zero decimal places before any fee is added. Each fee is rounded
	    // on its own before it is added.
	    sumint = fsutil.roundDecimal(sumint, "D", 0);

	    log("Day in year [ "+  _account +"] [ "+ String.valueOf(intlib_dayinyear(_pdate))+"]");  
	    log("Loan Interest [ "+  _account +"] [ "+ String.valueOf(sumint)+"]");
	    
	    // The fee variable is reused for both fees, and each fee is added only when its flag is 1.
	    BigDecimal sumcustofee = BigDecimal.ZERO;
	    if(G_INCLUCUSTOFEE == 1){
	 	    sumcustofee =  fsutil.roundDecimal(this.post_sumcustody(conn, _custcode), "D", 0); 
	         sumint = fsutil.add(sumint, sumcustofee);
		     log("Custody Fee [ "+_account +"] [ "+ String.valueOf(sumcustofee)+"]");
	    }
	    
	    sumcustofee = BigDecimal.ZERO;
	    if(G_INCLUTFFEE == 1){
	 	    sumcustofee =  fsutil.roundDecimal(this.post_sumtransferfee(conn, _custcode), "D", 0); 
	         sumint = fsutil.add(sumint, sumcustofee);
	         log("Transferring Fee [ "+_account +"] [ "+ String.valueOf(sumcustofee)+"]");
	    }

	    log("Loan & Custody & Transferring [ "+  _account +"] [ "+ String.valueOf(sumint)+"]");

	    this.Ex_UpdTMG(conn,sumint, _account);
	}

}
