/*
 * Computes margin interest for one position in four steps that share state through instance
 * fields. find_fromtodate turns trade, due, sell and run dates plus a two-character function code
 * into one or two interest periods. find_margin_baseintrate fills the 1-based day slots of
 * INT_RATE with a base rate, taken from tiered TIR package rates, HPN rates or a mix of both as
 * PS.MarginIntRateFlag selects, and it writes a zero customer adjustment for each slot.
 * find_margin_custintrate then overwrites those adjustments from the customer's own packages, and
 * findarray_margin_intrate merges consecutive days with the same summed rate into INTEREST_RECORD
 * segments that calinterest prices. initial must set PS first, and the base-rate step must run
 * before the customer step, because it resets INT_RATECOUNT and seeds the adjustment keys;
 * intlib_find_hpnrate keeps a per-customer HPN cache in the Ga_ fields.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.TIRPACKAGETYPEContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * 共用利息函數模組庫
 * public HashMap find_fromtodate()            : 計算當筆利息的起始日期與截止日期
 * private BigDecimal intlib_dayinyear()       : 輸入日期取得該年天數(依設定或判斷閏年與平年)
 * public int find_margin_baseintrate ()       : 建立每日基本利率陣列
 * public int find_margin_custintrate ()       : 建立每日客戶調整利率陣列
 * private BigDecimal intlib_find_hpnrate ()   : 輸入日期取得 HPN 利率
 * public HashMap  calinterest()               : 計算每段利息金額
 * public HashMap  findarray_margin_intrate()  : 以每日利率組合成利率與利率起始日期與利率截止日期陣列
 */
public class INTLIB extends SBAPostUnit {
	/**
	 * Holds the text last passed to dumpLog by the reversed-date branch of
	 * findarray_margin_intrate.
	 */
	private String  G_msg = "";
	/**
	 * Number of day slots find_margin_baseintrate has written into INT_RATE in the current call;
	 * it is reset to 0 at the start of that method and slots are used from index 1.
	 */
	private int 		INT_RATECOUNT = 0;
	/**
	 * Upper bound each day index is checked against before a slot is written; exceeding it logs
	 * "Array of Interest overflow" and calls the inherited abort().
	 */
	private int		Max_Int_Days = 0; // Max Interest Days
							// Interest Record structure
	private HashMap[] INT_RATE = new HashMap[1000];
							// Customer and acctype index
	private String  Ga_CustAcct = null;
	/**
	 * Ga_CustAcct, Ga_CustCode and Ga_FirstDate key the Ga_HpnRate cache; the HPN table is reread
	 * when any of them differs from the previous call to intlib_find_hpnrate.
	 */
	private String  Ga_CustCode = null;
							// HPNRATE
	private HashMap[] Ga_HpnRate = new HashMap[41];
	private java.sql.Date Ga_FirstDate = null;

	/**
	 * Shared zero used as the default HPN rate, the initial segment amount and the initial rate
	 * accumulator.
	 */
	private BigDecimal G_zero = BigDecimal.ZERO;

    
     /**
      * Leaves the global bean unset; initial must still be called to supply PS before any interest
      * method runs.
      */
     public INTLIB(){
     }

     /**
      * Hands the global bean to the inherited setter so the inherited helpers used below work
      * against it.
      */
     public INTLIB(GlobalBean global){
         setGlobalBean(global);
     }
	

    /** SQL 狀態*/   

     /**
      * 取出帳戶年利率陣列 
      * @param conn
      * @param _custacct
      * @param _custcode
      * @param _pndate
      * @return ResultSet
      * @throws Exception
      */
    private ResultSet C_SelHPN1(
	   		   			 Connection conn
						,String   _custacct
						,String   _custcode
						,java.sql.Date    _pndate)throws Exception{
         // Selects every annual-rate HPN row of the account and code dated on or before _pndate;
         // intlib_find_hpnrate reads only the first row.
         KnSQL knsql = new KnSQL();

         knsql.append("select s_pndate,s_pnint ");
         knsql.append("  from hpn ");
         knsql.append(" where s_custacct = ?s_custacct ");
         knsql.append("   and s_custcode = ?s_custcode ");
         knsql.append("   and s_pndate  <= ?s_pndate ");
         knsql.append("   and s_pntype   = '1' ");   //年利率
         // Descending date order makes the first fetched row the rate in force on _pndate, which
         // the caller carries into the window as the starting rate.
         knsql.append(" order by s_pndate desc ");
         knsql.setParameter("s_custacct", _custacct);
    	 knsql.setParameter("s_custcode", _custcode);
    	 knsql.setParameter("s_pndate",   _pndate);

    	 // The ResultSet is returned open; the caller reads it and closes it.
    	 return knsql.executeQuery(conn);
    }

    /**
    * grab data from HPN table for Hpnrate
    */
    private ResultSet C_SelHPN2(Connection conn, 
    		                  String   _custacct
                            ,String   _custcode
                            ,java.sql.Date    _firstdate
                            ,java.sql.Date    _lastdate)throws Exception{
         
         // Selects the annual-rate HPN changes dated inside the cache window [_firstdate,
         // _lastdate], both ends inclusive.
         KnSQL knsql = new KnSQL();

         knsql.append("select s_pndate,s_pnint ");
         knsql.append("  from hpn ");
         knsql.append(" where s_custacct = ?s_custacct ");
         knsql.append("   and s_custcode = ?s_custcode ");
         knsql.append("   and s_pndate  >= ?firstdate ");
         knsql.append("   and s_pndate  <= ?lastdate ");
         knsql.append("   and s_pntype   = '1' ");
         // Ascending order lets intlib_find_hpnrate fill its slots forward, with each row's rate
         // lasting until the next row's slot.
         knsql.append(" order by s_pndate ");
         knsql.setParameter("s_custacct", _custacct);
    	 knsql.setParameter("s_custcode", _custcode);
    	 knsql.setParameter("firstdate",   _firstdate);
    	 knsql.setParameter("lastdate",    _lastdate);

    	 // The ResultSet is returned open and the caller closes it.
    	 return knsql.executeQuery(conn);
    }

    /**
      * grab tir.....
      */
    private ResultSet C_SelTIR1(
			  Connection conn
             ,String   _inttype 
             ,String   _custcode
             ,java.sql.Date    _fdate
             ,java.sql.Date    _tdate)throws Exception{

    	 // Joins tir to tirpackagetype on package type and returns the package rows of the given
    	 // interest type for the customer code whose effective span overlaps the period; callers
    	 // pass either the base code or the customer's own code.
    	 KnSQL knsql = new KnSQL();

         knsql.append("select b.* " );
         knsql.append("  from tir a, tirpackagetype b ");
         knsql.append(" where b.s_inttype     = ?s_inttype ");
         knsql.append("   and a.s_custcode    = ?s_custcode ");
         // This condition is the first of four overlap cases: the package starts on or before
         // _fdate and is still in force on _fdate.
         knsql.append("   and ((b.s_effdate  <= ?fdate and b.s_enddate >= ?fdate) ");
                // The remaining cases are a package lying wholly inside the period, one in force
                // on _tdate, and one spanning the whole period. Example: a period from day 1 to
                // day 10 matches a package running from day 5 to day 20 through the third case.
                knsql.append("    or  (b.s_effdate  >= ?fdate and b.s_enddate <= ?tdate) ");                knsql.append("    or  (b.s_effdate  <= ?tdate and b.s_enddate >= ?tdate) ");                knsql.append("    or  (b.s_effdate  <= ?fdate and b.s_enddate >= ?tdate)) " );  
                // Rows come back ordered by effective date, and the rate builders append each
                // row's days to the slot array in that order.
                knsql.append("   and a.s_packagetype = b.s_packagetype ");                knsql.append(" order by b.s_effdate ");
                knsql.setParameter("s_inttype",  _inttype);
                knsql.setParameter("s_custcode", _custcode);
                knsql.setParameter("fdate", _fdate);
    	 knsql.setParameter("tdate", _tdate);

    	 return knsql.executeQuery(conn);
    }

    /**
     * 取得該年天數: 依 PS.DayInYear 使用 365 或 360, 否則判斷是閏年或是平年  
     * @param _pdate
     * @return BigDecimal
     */
    private BigDecimal intlib_dayinyear( java.sql.Date _pdate)throws Exception{
         int 	 _yearvar = 0;
         int 	 _yearmod = 0;
         int    _result  = 0;



         // PS.DayInYear "0" gives 365 and "2" gives 360; any other value falls through to the
         // year-based count.
         if (fsutil.eq(PS.DayInYear, "0"))
             _result = 365;
         else if (fsutil.eq(PS.DayInYear, "2"))
             _result = 360;
         else {
             // The year is read back from the date formatted as yyyyMMdd.
             _yearvar = BeanUtility.getYearFromYMD( bformat.formatDate(_pdate,"yyyyMMdd"));
             // Only divisibility by four is tested: a year divisible by four gets 366 days and any
             // other year 365.
             _yearmod = _yearvar % 4;
             if (_yearmod == 0)
                  _result = 366;
             else
                  _result = 365;
         }

         // The day count is returned as a BigDecimal so calinterest can multiply it straight into
         // its divisor.
         return new BigDecimal(_result);
    }






    /**
         Description:
            This is using to get customer's Hpn rate based on
            current run date and _buydate.  If it is trade date,
            _pdate and _finddate would be the same; if settlement
            date, _finddate could be settlement date.
    */
	
	private BigDecimal intlib_find_hpnrate( Connection conn, Connection refconn
										, java.sql.Date _pdate, java.sql.Date _finddate
										, String _custacct, String _custcode)throws Exception{

       java.sql.Date 	 _firstdate  = null;
       java.sql.Date    _lastdate   = null;
       java.sql.Date 	 _tempdate   = null;
       int    _i          = 0;
       BigDecimal _hpnrate;                     /* Current record       */
       BigDecimal _keephpnrate;             /* Keep, if no     rate */
       int    _idate      = 0;                      /* temp i on run date         */
       int    _jdate      = 0;                      /* temp j on fetch data       */


         // The cache window starts on the first day of the month of the earlier of _finddate and
         // _pdate, so a settlement date in the previous month still lands inside the window.
         if (fsutil.lt(_finddate, _pdate))
                _firstdate = fsutil.getFirstDateOfMonth(_finddate);
            else
                _firstdate = fsutil.getFirstDateOfMonth(_pdate);
            // The window ends 39 days after its first day, matching slots 1 to 40 of Ga_HpnRate.
            _lastdate  = fsutil.plusDate(_firstdate, 39);

        /* Please note, use 0..39 to represent the whole month */
        _i  = butil.getBankDay(_finddate, _firstdate) + 1;

        // The cache is rebuilt when the account, code or window start changes; repeated calls for
        // the same customer and window reuse the slots filled earlier.
        if (!fsutil.eq(Ga_CustAcct, _custacct) || !fsutil.eq(Ga_CustCode, _custcode)
                || Ga_FirstDate == null || !fsutil.eq(Ga_FirstDate, _firstdate)) {
            // The new key is recorded before the table is read, so a later call with the same
            // account, code and window start skips the reload.
            Ga_CustAcct = _custacct;
            Ga_CustCode = _custcode;
            Ga_FirstDate = _firstdate;
            // Zero means no slot has been filled yet; the first HPN row fills every slot before
            // its own.
            _idate      = 0;

    /* Read most recent HPN data */
    /* Use this rate for later dates where there is no data      */
             ResultSet rs_hpn = C_SelHPN1(conn, _custacct, _custcode, _firstdate );    

             // With no HPN row on or before the window start, days before the first in-window
             // change get a zero rate.
             if ( rs_hpn == null || !rs_hpn.next() ){
                  _keephpnrate = G_zero;
             }
             else {
                  _tempdate    = rs_hpn.getDate("s_pndate");     
                  _keephpnrate = rs_hpn.getBigDecimal("s_pnint");
             }
             // Closes the first cursor before the second query reuses the variable.
             rs_hpn.close();
             
             // Reads the rate changes inside the 40-day window in date order.
             rs_hpn = C_SelHPN2(conn, _custacct, _custcode, _firstdate, _lastdate);
             while ( rs_hpn.next()){
                 _tempdate = rs_hpn.getDate("s_pndate");
                 _hpnrate  = rs_hpn.getBigDecimal("s_pnint");
                 // Slot number of this change: its day offset from the window start plus one, so a
                 // change on the first day goes to slot 1.
                 _jdate = butil.getBankDay(_tempdate,_firstdate) + 1 ;  
                 
                 
                 // Fills the gap between the last filled slot and this change with the rate
                 // carried so far. Example: _idate 3 and a change at slot 7 give slots 4, 5 and 6
                 // the carried rate and slot 7 the new one.
                 if (_idate  < _jdate) {
                     for ( _i = _idate+1 ; _i <= _jdate-1  ; _i++) {
                    	 Ga_HpnRate[_i].put("pnint", _keephpnrate);
                     }
                  }
                  // The change's slot becomes the last filled slot; two changes that map to one
                  // slot leave the later row's rate there.
                  _idate  = _jdate;

                  Ga_HpnRate[_idate].put("pnint", _hpnrate);
                  // The newest rate becomes the carry for the gap before the next change and for
                  // the tail after the last one.
                  _keephpnrate = _hpnrate;
             }
             // Closes the window cursor; the loop that follows fills the slots after the last
             // change through slot 40.
             rs_hpn.close();
             
    /* Replicate latest rate when missing data */
             for (_i = _idate+1; _i <= 40; _i++)
                  Ga_HpnRate[_i].put("pnint", _keephpnrate);
        }
         
        // The index is computed again because _i served as the loop variable while the cache was
        // filled; _finddate has to fall within 39 days of the window start for its slot to exist.
        _i  = butil.getBankDay(_finddate, _firstdate) + 1;
        // Returns the HPN rate of _finddate's slot, either just filled or left from an earlier
        // call with the same key.
        return (BigDecimal)Ga_HpnRate[_i].get("pnint");
    }


 	private void prepareTCC2(Connection conn)throws Exception{

 	}


 	/**
 	 * Prices segments 1 through INTEREST_COUNTER in place and returns the counter and the same
 	 * array under the keys they came in with.
 	 */
 	public  HashMap calinterest( int  INTEREST_COUNTER,HashMap[] INTEREST_RECORD
				             ,BigDecimal _amt, BigDecimal _avgamt) throws Exception{
       int 	_loopcounter = 0;
       int 	_diffdays  = 0;

       // Index 0 is not read; segments are numbered from 1, as findarray_margin_intrate writes
       // them.
       for (_loopcounter = 1; _loopcounter <= INTEREST_COUNTER; _loopcounter++)
           {
            // A segment with no rate is the non-accruing first part of a split period, and it gets
            // the supplied average amount instead of a computed one.
            if (INTEREST_RECORD[_loopcounter].get("INT_RATE") != null)
               {
                // The day count is inclusive of both ends: a segment from day 3 to day 7 counts 5
                // days.
                _diffdays = butil.getBankDay((java.sql.Date) INTEREST_RECORD[_loopcounter].get("INT_TODATE")
            										, (java.sql.Date) INTEREST_RECORD[_loopcounter].get("INT_FROMDATE"))+1;
                // Interest is amount times days times the percentage rate divided by 100 times the
                // year length of the segment's end date, at DECIMAL128 precision. Example: 100000
                // over 10 days at 5 with 365 days gives 5000000 / 36500, about 136.99.
                INTEREST_RECORD[_loopcounter].put( "INT_AMT", _amt.multiply(new BigDecimal(_diffdays)
                			 .multiply(((BigDecimal)INTEREST_RECORD[_loopcounter].get("INT_RATE"))))
               						 .divide(ONE_HUNDRED.multiply(intlib_dayinyear((java.sql.Date )INTEREST_RECORD[_loopcounter].get("INT_TODATE"))), MathContext.DECIMAL128)
               						 );
		    }
		       else
		      {
		      	// The average amount is stored as given, with no day or rate scaling.
		      	INTEREST_RECORD[_loopcounter].put( "INT_AMT",  _avgamt);
		      }
    	}
    	// The wrapper returns the caller's own array object, so the INT_AMT values are also
    	// visible through the array that was passed in.
    	HashMap _hash = new HashMap();
		_hash.put("INTEREST_COUNTER", INTEREST_COUNTER);
		_hash.put("INTEREST_RECORD", INTEREST_RECORD);     

		return _hash;

 	}

    /**
     * Adds this class's name and revision tag to the version text of the parent chain.
     */
    @Override
    public String fetchVersion(){

        // Concatenating INTLIB.class inserts its toString, the word class followed by the fully
        // qualified name.
        return 	super.fetchVersion()
    	 +  INTLIB.class + "=$Revision: FS-20131218-103040 $\n";
    }


    //Usage:_fdate1,_tdate1,_fdate2,_tdate2,_duedate = 
    //		find_fromtodate(refconn,_buydate,_selldate,_buyduedays,_sellduedays
    //				,_avgdate,_fromdate,_pdate,_fn_code)
	
	public HashMap find_fromtodate( Connection refconn, java.sql.Date  _buydate
                ,java.sql.Date  _selldate

                ,int      _buyduedays, int   _sellduedays
                ,java.sql.Date  _avgdate

                ,java.sql.Date  _fromdate
                ,java.sql.Date  _pdate
                ,String   fn_code) throws Exception{

                    // The second period pair stays null unless the average date splits the first
                    // period.
                    java.sql.Date _fdate1 = null;
                    java.sql.Date _fdate2 = null;
                    java.sql.Date _tdate1 = null;
                    java.sql.Date _tdate2 = null;
                    java.sql.Date _duedate = null;

                    // Cutoff date: PS.DayCalInt calendar entries before the last day of a month,
                    // past which the interest run is treated as falling at month end.
                    java.sql.Date _lastofrun = null;

                    // These hold year-month keys, a four-digit year followed by a two-digit month,
                    // so that string comparison follows calendar order; month 3 adds 03.
                    String   _dueymchar = null;
                    String   _pymchar = null;
                    String   _duesellymchar = null;
                    String   _procymchar = null;
                    String   _tymchar = null;

                    // The buy due date is the buy date moved _buyduedays entries through the
                    // calendar table reached by refconn.
                    _duedate = dblib.getDimTime(refconn, _buydate,_buyduedays);

                         // fn_code must have at least two characters, or substring throws; its
                         // first character picks buy, sell or cover and its second picks street or
                         // delivery.
                         if((fsutil.eq(fn_code.substring(0,1),"1")) && (fsutil.eq(fn_code.substring(1,2),"1"))){
                    /* trade date buy street */
                    /* push into longmarginschedule if future than this month */
                              _dueymchar = String.valueOf( BeanUtility.getYearFromYMD(
                    		                 bformat.formatDate (_duedate,"yyyyMMdd")));
                                   // String.valueOf of an int has no padding, so the trim changes
                                   // nothing before the month digits are appended.
                                   _dueymchar=_dueymchar.trim();
                                   _dueymchar += bformat.formatDecimal(	
                    		                 BeanUtility.getMonthFromYMD(
                    		 bformat.formatDate (_duedate,"yyyyMMdd")),"00");
                                   
                        _pymchar = String.valueOf( BeanUtility.getYearFromYMD(
                    		              bformat.formatDate (_pdate,"yyyyMMdd")));
                                   _pymchar = _pymchar.trim();                    
                                   _pymchar += bformat.formatDecimal(	
                    		              BeanUtility.getMonthFromYMD(
                    		   bformat.formatDate (_pdate,"yyyyMMdd")),"00");

                        // A due month before the run month starts interest on the first of the run
                        // month, and the same month starts it on the due date; a later due month
                        // leaves _fdate1 null and the period is dropped further down.
                        if(fsutil.lt(_dueymchar,_pymchar))
                                   _fdate1 = fsutil.getFirstDateOfMonth(_pdate);
                         else if(BeanUtility.getYearFromYMD( 
                    		        	bformat.formatDate (_duedate,"yyyyMMdd")) == 
                    		        	BeanUtility.getYearFromYMD( bformat.formatDate (_pdate,"yyyyMMdd")) 
                    		        &&
                    		   BeanUtility.getMonthFromYMD(  
                    				bformat.formatDate (_duedate,"yyyyMMdd")) == 
                    				BeanUtility.getMonthFromYMD(  bformat.formatDate (_pdate,"yyyyMMdd"))){
                                   _fdate1 = _duedate;
                         }

                    /* calcinterest to the time befroe last day of this month */
                        _tdate1 = fsutil.plusDate(dblib.getDimTime (refconn, _pdate,1) , -1);
                        // Cutoff for the run month, used to decide whether this run already covers
                        // the rest of the month.
                        _lastofrun=dblib.getDimTime (refconn,fsutil.getLastDateOfMonth(_pdate),-1*PS.DayCalInt);

                        // When the period ends exactly on the cutoff the start is cleared, so the
                        // null check below drops the whole period.
                        if (fsutil.eq(_tdate1 , _lastofrun))
                                    _fdate1 = null;

                        // When the start is on or before the cutoff but the end passes it, the
                        // start moves to the first day of next month.
                        if(fsutil.le(_fdate1,_lastofrun))
                           if(fsutil.lt(_lastofrun ,_tdate1)){
                                   _fdate1 = fsutil.plusDate(fsutil.getLastDateOfMonth(_pdate),1);
                            }


                     }else if((fsutil.eq(fn_code.substring(0,1),"1")) && (fsutil.eq(fn_code.substring(1,2),"2"))){
                    /* trade date buy delivery */
                    /* if days to run cal intrest equal to this date then use this */
                                  _lastofrun = dblib.getDimTime (refconn,fsutil.getLastDateOfMonth(_pdate),-1*PS.DayCalInt);
                        // The delivery case builds a period only on the cutoff day of the run
                        // month; on any other day _tdate1 stays null and no period is returned.
                        if (fsutil.eq(_pdate , _lastofrun)){
                                    // Interest then runs to the calendar end of the month.
                                    _tdate1 = fsutil.getLastDateOfMonth(_pdate);
                            _dueymchar = String.valueOf( BeanUtility.getYearFromYMD( 
                    		                 bformat.formatDate (_duedate,"yyyyMMdd")));                                   
                                   _dueymchar=_dueymchar.trim();
                                   _dueymchar += bformat.formatDecimal( 
                    		                 BeanUtility.getMonthFromYMD(
                    		bformat.formatDate (_duedate,"yyyyMMdd")),"00");
                                   
                            _pymchar = String.valueOf( BeanUtility.getYearFromYMD( 
                    		                bformat.formatDate (_pdate,"yyyyMMdd") ));
                                   _pymchar=_pymchar.trim();
                                   _pymchar += bformat.formatDecimal( 
                    		                 BeanUtility.getMonthFromYMD(
                    		bformat.formatDate (_pdate,"yyyyMMdd")),"00");
                           // Same start rule as the street case: the first of the run month for an
                           // earlier due month, the due date for the same month.
                           if(fsutil.lt(_dueymchar,_pymchar))
                                    _fdate1 = fsutil.getFirstDateOfMonth(_pdate);
                            else if(BeanUtility.getYearFromYMD( 
                    		               bformat.formatDate (_duedate,"yyyyMMdd")) ==
                    		BeanUtility.getYearFromYMD( 
                    				bformat.formatDate (_pdate,"yyyyMMdd")) 
                    		      && BeanUtility.getMonthFromYMD(
                    		    		  bformat.formatDate (_duedate,"yyyyMMdd")) ==
                    		    		  BeanUtility.getMonthFromYMD( bformat.formatDate (_pdate,"yyyyMMdd"))){
                                    _fdate1 = _duedate;
                            }
                         }

                     }else if((fsutil.eq(fn_code.substring(0,1),"2")) && (fsutil.eq(fn_code.substring(1,2),"1"))){
                    /* trade date sell street */
                    /* push into shortmarginschedule, since forceliquidation will */
                    /* have them all in shortmarginschedule either last date before */
                    /* current date or to current date */
                                  _dueymchar = String.valueOf( BeanUtility.getYearFromYMD( 
                    		             bformat.formatDate (_duedate,"yyyyMMdd")));                                   
                                   _dueymchar=_dueymchar.trim();
                                   _dueymchar += bformat.formatDecimal(  
                    		             BeanUtility.getMonthFromYMD(
                    		     bformat.formatDate (_duedate,"yyyyMMdd")),"00");    
                                         
                       _pymchar = String.valueOf( BeanUtility.getYearFromYMD(
                    		            bformat.formatDate (_pdate,"yyyyMMdd")));                                    
                                // change to result to string and truncate blank
                                   _pymchar=_pymchar.trim();
                                   _pymchar += bformat.formatDecimal(     
                    		            BeanUtility.getMonthFromYMD(
                    		    bformat.formatDate (_pdate,"yyyyMMdd")),"00");          

                          // Unlike the buy cases, the sell street case takes the due date as the
                          // start for any due month not before the run month.
                          if(fsutil.lt(_dueymchar,_pymchar)){
                                   _fdate1 = fsutil.getFirstDateOfMonth(_selldate);
                            } else {
                                   _fdate1 = _duedate;
                            }

                     
                    /* if due date of sell within overmonthlimit, then no need to */
                    /* push into current month liability */
                    /* else if due date of sell is over current month, then push fdate */
                    /* to first of dueymchar, tdate1 to before due date of sell */
                            _tdate1 = dblib.getDimTime (refconn, _selldate, _sellduedays );
                                   // Holds the first day of the sell due month when that month
                                   // comes after the sell month.
                                   java.sql.Date _date1=null;

                            // PS.OverMonthInt "0" turns on the push of the start date into the
                            // sell due month.
                            if (fsutil.eq(PS.OverMonthInt, "0") ){
                                _dueymchar = String.valueOf( BeanUtility.getYearFromYMD( 
                    		                 bformat.formatDate (_tdate1,"yyyyMMdd")));                                    
                                // change to result to string and truncate blank  
                                   _dueymchar=_dueymchar.trim();
                                   _dueymchar += bformat.formatDecimal( 
                    		        BeanUtility.getMonthFromYMD(
                    		bformat.formatDate (_tdate1,"yyyyMMdd")),"00");

                             
                                _pymchar = String.valueOf( BeanUtility.getYearFromYMD(
                    		            bformat.formatDate (_selldate,"yyyyMMdd")));            
                                   _pymchar=_pymchar.trim();
                                   _pymchar += bformat.formatDecimal(   
                    		        BeanUtility.getMonthFromYMD(
                    		bformat.formatDate (_selldate,"yyyyMMdd")),"00");                            


                               // When the sell is due in a later month than the sell date,
                               // interest starts no earlier than the first of that due month.
                               if (fsutil.gt(_dueymchar,_pymchar)){
                                  _date1 = fsutil.getFirstDateOfMonth(_tdate1);
                               // The start is only moved forward, never back; the end is then
                               // pulled back one day so interest stops the day before the sell due
                               // date.
                               if (fsutil.lt(_fdate1,_date1))
                                   _fdate1 = _date1;
                               }
                            }

                           /* _fdate1 is matched either within this month or last day of */
                           /* this month */
                                _tdate1 =  fsutil.plusDate(_tdate1 , -1);

                     }else if((fsutil.eq(fn_code.substring(0,1),"2")) && (fsutil.eq(fn_code.substring(1,2),"2"))){

                    /* trade date sell delivery */
                            _dueymchar = String.valueOf(BeanUtility.getYearFromYMD( 
                                   bformat.formatDate (_duedate,"yyyyMMdd")));
                                   _dueymchar=_dueymchar.trim();
                                   _dueymchar += bformat.formatDecimal( 
                    		                 BeanUtility.getMonthFromYMD(
                    		bformat.formatDate (_duedate,"yyyyMMdd")),"00");
                                   
                            _pymchar = String.valueOf( BeanUtility.getYearFromYMD( 
                    		           bformat.formatDate (_selldate,"yyyyMMdd")));
                                   _pymchar=_pymchar.trim();
                                   _pymchar += bformat.formatDecimal(
                    		                BeanUtility.getMonthFromYMD(
                    		  bformat.formatDate (_selldate,"yyyyMMdd")),"00");

                            // Start rule for sell delivery: the first of the sell month for an
                            // earlier due month, the due date when the due month matches the run
                            // month.
                            if(fsutil.lt(_dueymchar,_pymchar)){
                                   _fdate1 = fsutil.getFirstDateOfMonth(_selldate);
                            }else if(BeanUtility.getYearFromYMD(
                          		              bformat.formatDate (_duedate,"yyyyMMdd")) ==
                          		BeanUtility.getYearFromYMD( 
                          			  bformat.formatDate (_pdate,"yyyyMMdd")) 
                          		      && BeanUtility.getMonthFromYMD(
                          		      bformat.formatDate (_duedate,"yyyyMMdd")) ==
                          		      BeanUtility.getMonthFromYMD(
                          		      bformat.formatDate (_pdate,"yyyyMMdd"))){
                                   _fdate1 = _duedate;
                            }
        
                    /* if due date of sell within overmonthlimit, then no need to */
                    /* push into current month liability */
                    /* else if due date of sell is over current month, then push fdate */
                    /* to first of dueymchar, tdate1 to before due date of sell */

                           _tdate1 = dblib.getDimTime (refconn, _selldate,_sellduedays );
                           // The end is the calendar-table entry just before the sell due date.
                           _tdate1 =  dblib.getDimTime (refconn, _tdate1, -1);

                           // With PS.OverMonthInt other than "0" this case produces no period,
                           // because the else below clears _tdate1.
                           if(fsutil.eq(PS.OverMonthInt ,"0") ){

                             
                              _tymchar = String.valueOf(BeanUtility.getYearFromYMD( 
                    		               bformat.formatDate (_tdate1,"yyyyMMdd")));
                                   _tymchar=_tymchar.trim();
                                   _tymchar += bformat.formatDecimal( 
                    		                BeanUtility.getMonthFromYMD(
                    		bformat.formatDate (_tdate1,"yyyyMMdd")),"00");

                              
                              _pymchar = String.valueOf(BeanUtility.getYearFromYMD(
                            		            bformat.formatDate (_selldate,"yyyyMMdd")));
                                   _pymchar=_pymchar.trim();
                                   _pymchar += bformat.formatDecimal( 
                    		                BeanUtility.getMonthFromYMD(
                    		bformat.formatDate (_selldate,"yyyyMMdd")),"00");
                                    

                              
                              _procymchar = String.valueOf(BeanUtility.getYearFromYMD( 
                            		    bformat.formatDate (_pdate,"yyyyMMdd")));
                                   _procymchar=_procymchar.trim();
                                   _procymchar += bformat.formatDecimal( 
                    		               BeanUtility.getMonthFromYMD(
                    		 bformat.formatDate (_pdate,"yyyyMMdd")),"00");
                                    

                              
                              _dueymchar = String.valueOf(BeanUtility.getYearFromYMD(
                    		            bformat.formatDate (_duedate,"yyyyMMdd")));
                                   _dueymchar=_dueymchar.trim();
                                   _dueymchar += bformat.formatDecimal( 
                    		                 BeanUtility.getMonthFromYMD(
                    		  bformat.formatDate (_duedate,"yyyyMMdd")),"00");  
                              
                              
                              // The sell due month is recomputed from a fresh calendar lookup
                              // rather than from _tdate1, which has already been moved back one
                              // entry.
                              _duesellymchar = String.valueOf(BeanUtility.getYearFromYMD(
                            		             bformat.formatDate (dblib.getDimTime (refconn, _selldate,_sellduedays),"yyyyMMdd")));    
                                  	_duesellymchar=_duesellymchar.trim();                         
                                  	_duesellymchar += bformat.formatDecimal( 
                    		         BeanUtility.getMonthFromYMD(
                    		bformat.formatDate (dblib.getDimTime (refconn, _selldate,_sellduedays),"yyyyMMdd")),"00");                

                            /*procymchar is the same as duesellymchar */
                         if(fsutil.eq(_procymchar,_duesellymchar)){
                                   // When the run month equals the sell due month no period is
                                   // produced here.
                                   _tdate1 = null;
                         } else {
                             
                              // When the end falls in a later month than the sell, interest
                              // restarts on the first of that month and the end moves back 1 plus
                              // PS.DayCalInt days.
                              if(fsutil.gt(_tymchar,_pymchar)){
                                   _fdate1 = fsutil.getFirstDateOfMonth(_tdate1);
                                   _tdate1 =  fsutil.plusDate(_tdate1 , -1-PS.DayCalInt);
                              }
                         }
                     } else{
                                   // Reached when PS.OverMonthInt is not "0".
                                   _tdate1 = null;
                     }
                           // Cutoff for the sell month: sells after it produce no period this run.
                           _lastofrun= dblib.getDimTime (refconn,fsutil.getLastDateOfMonth(_selldate),-1*PS.DayCalInt);

                         // This check reads _selldate only, so it can clear a period the branches
                         // above built.
                         if(fsutil.gt(_selldate,_lastofrun)){
                                   _tdate1 = null;
                     }
                     }else if(fsutil.eq(fn_code.substring(0,1),"3") && fsutil.eq(fn_code.substring(1,2),"1")){
                    /* buying cover deal */
                            _dueymchar = String.valueOf(BeanUtility.getYearFromYMD(
                            		bformat.formatDate (_duedate,"yyyyMMdd")));
                                   // Buy cover uses the same start rule as the other cases, keyed
                                   // on the sell date's month.
                                   _dueymchar=_dueymchar.trim();
                                   _dueymchar += bformat.formatDecimal(  
                    		                	BeanUtility.getMonthFromYMD(
                    		    bformat.formatDate (_duedate,"yyyyMMdd")),"00");
                  
                            _pymchar = String.valueOf(BeanUtility.getYearFromYMD(
                            		 bformat.formatDate (_selldate,"yyyyMMdd")));                           
                                   _pymchar=_pymchar.trim();
                                   _pymchar += bformat.formatDecimal(  
                    		                	BeanUtility.getMonthFromYMD(
                    		    bformat.formatDate (_selldate,"yyyyMMdd")),"00");

                        // An earlier due month starts interest on the first of the sell month; the
                        // due date is used when its month equals the run month.
                        if(fsutil.lt(_dueymchar,_pymchar)){
                                   _fdate1 = fsutil.getFirstDateOfMonth(_selldate);
                            } else if(BeanUtility.getYearFromYMD(
                          		            bformat.formatDate (_duedate,"yyyyMMdd")) ==
                          		BeanUtility.getYearFromYMD(
                          			 bformat.formatDate (_pdate,"yyyyMMdd")) 
                          		         && BeanUtility.getMonthFromYMD(
                          		         bformat.formatDate (_duedate,"yyyyMMdd")) ==
                          		      BeanUtility.getMonthFromYMD(
                          		        bformat.formatDate (_pdate,"yyyyMMdd"))){
                                 _fdate1 = _duedate;
                         }
                    /* if sell due date is over this month, no need to cal interest to end of*/
                    /* month, tdate1 only go to sell due date f current month, if bsell and*/
                    /* sell due is to next month, tdate1 will go to _tmonthlimit of this month*/
                            _tdate1 =  dblib.getDimTime (refconn, _pdate, _sellduedays);
                            // The end is one day before the run date moved _sellduedays calendar
                            // entries; this case counts from the run date, not from the sell date.
                            _tdate1 =  fsutil.plusDate(_tdate1 , -1);
                           // With PS.OverMonthInt "0", an end in a later month than the sell
                           // starts the period on the first of that month.
                           if(fsutil.eq(PS.OverMonthInt ,"0")){                             
                              _dueymchar = String.valueOf(BeanUtility.getYearFromYMD( bformat.formatDate (_tdate1,"yyyyMMdd")));
                                   _dueymchar=_dueymchar.trim();
                                   _dueymchar += bformat.formatDecimal( BeanUtility.getMonthFromYMD(
                                        bformat.formatDate (_tdate1,"yyyyMMdd")),"00");      

                              
                                _pymchar = String.valueOf(BeanUtility.getYearFromYMD(
                                		 bformat.formatDate (_selldate,"yyyyMMdd")    ));
                                       _pymchar=_pymchar.trim();
                                       _pymchar += bformat.formatDecimal( 
                        		                BeanUtility.getMonthFromYMD(
                        		  bformat.formatDate (_selldate,"yyyyMMdd")),"00");

                                 // Only the start moves here; the end keeps the value computed
                                 // above.
                                 if(fsutil.gt(_dueymchar,_pymchar)){
                                       _fdate1 = fsutil.getFirstDateOfMonth(_tdate1);
                                }
                        }

                       }else if(fsutil.eq(fn_code.substring(0,1),"3") && fsutil.eq(fn_code.substring(1,2),"2")){
                    /* sell cover deal */
                            _dueymchar = String.valueOf(BeanUtility.getYearFromYMD( 
                    		          bformat.formatDate (_duedate,"yyyyMMdd")));                                   
                                   // Sell cover builds its keys the same way; the start rule
                                   // matches buy cover.
                                   _dueymchar=_dueymchar.trim();
                                   _dueymchar += bformat.formatDecimal( BeanUtility.getMonthFromYMD(
                                        bformat.formatDate (_duedate,"yyyyMMdd")),"00");          
                              
                            _pymchar = String.valueOf(BeanUtility.getYearFromYMD( 
                    		           bformat.formatDate (_selldate,"yyyyMMdd")));
                                   _pymchar=_pymchar.trim();
                                   _pymchar += bformat.formatDecimal( BeanUtility.getMonthFromYMD(
                                        bformat.formatDate (_selldate,"yyyyMMdd")),"00");
                        if(fsutil.lt(_dueymchar,_pymchar)){
                                   _fdate1 = fsutil.getFirstDateOfMonth(_selldate);
                            } else if(BeanUtility.getYearFromYMD( 
                          		               bformat.formatDate (_duedate,"yyyyMMdd")) ==
                          		BeanUtility.getYearFromYMD( bformat.formatDate (_pdate,"yyyyMMdd")) 
                          		        && BeanUtility.getMonthFromYMD(
                          		        bformat.formatDate (_duedate,"yyyyMMdd")) ==
                          		      BeanUtility.getMonthFromYMD(
                          		        bformat.formatDate (_pdate,"yyyyMMdd"))){
                                   _fdate1 = _duedate;
                            }
                    /* if sell due date is over this month, no need to cal interest to end of*/
                    /* month, tdate1 only go to sell due date f current month, if bsell and*/
                    /* sell due is to next month, tdate1 will go to _tmonthlimit*/
                            _tdate1 =  dblib.getDimTime (refconn, _selldate, _sellduedays);

                            // The end is one day before the sell due date.
                            _tdate1 =  fsutil.plusDate(_tdate1 , -1);
                          
                            if(fsutil.eq(PS.OverMonthInt ,"0")){                             
                              _dueymchar = String.valueOf(BeanUtility.getYearFromYMD(
                    		               bformat.formatDate (_tdate1,"yyyyMMdd") ));
                                    _dueymchar=_dueymchar.trim();
                                    _dueymchar += bformat.formatDecimal( BeanUtility.getMonthFromYMD(
                                         bformat.formatDate (_tdate1,"yyyyMMdd")),"00");

                              
                               _pymchar = String.valueOf( BeanUtility.getYearFromYMD(
                    		            bformat.formatDate (_selldate,"yyyyMMdd")));
                                        _pymchar=_pymchar.trim();
                                        _pymchar += bformat.formatDecimal( 
                        		               BeanUtility.getMonthFromYMD(
                        		    bformat.formatDate (_selldate,"yyyyMMdd")),"00");


                                // An end in a later month than the sell is pulled back before that
                                // month. Example: with PS.DayCalInt 2 the end becomes the first of
                                // its month minus 3 days, the 29th of a 31-day previous month.
                                if(fsutil.gt(_dueymchar,_pymchar)){
                                        _tdate1 = fsutil.getFirstDateOfMonth(_tdate1);
                                        _tdate1 = fsutil.plusDate(_tdate1 ,  (-1 - PS.DayCalInt));
                                }
                        }
                   /* only when less equal than last dates of month, long settlementschedule*/
                   /* will be saved */
                                    _lastofrun= dblib.getDimTime (refconn,fsutil.getLastDateOfMonth(_selldate),-1*PS.DayCalInt) ;
                            // Sells after the sell-month cutoff produce no period in this run.
                            if(fsutil.gt(_selldate,_lastofrun)){
                                     _tdate1 = null;
                     }
                }

                    /* settlement and calcint : the time between _fdate1 and _tdate1 */
                if ((_fdate1 == null) || (_tdate1 == null))
               {
                    // Any case that leaves either end null, including an fn_code matching no
                    // branch, returns all five dates as null, the due date included.
                    _fdate1 = null;
                    _tdate1 = null;
                    _duedate = null;
                }else{

                       // An average date strictly inside the period splits it in two.
                       if(fsutil.lt(_fdate1 ,_avgdate) && fsutil.lt(_avgdate , _tdate1))
                         {
                            if(_avgdate != null ){ 
                             // Example: a period from day 1 to day 20 with the average date on day
                             // 10 becomes day 1 to day 9, then day 10 to day 20.
                             _tdate2 =  _tdate1;
                             _tdate1 =  fsutil.plusDate(_avgdate,-1);// not cal 1 days for avg  
                             _fdate2 =  _avgdate;
                            }
                        }
                  }
                 // A start before _fromdate is raised to it; under repost this only happens when
                 // the sell month and the sell due month differ. Only _fdate1 moves, and the
                 // second pair is left unchanged.
                 if ((_fromdate != null) &&
                     (PS.KN_REPOST == 0 || ((PS.KN_REPOST != 0) && (BeanUtility.getMonthFromYMD( 
                    		 bformat.formatDate (_selldate,"yyyyMMdd") ) !=
                             BeanUtility.getMonthFromYMD(
                            	bformat.formatDate (dblib.getDimTime(refconn,_selldate, _sellduedays),"yyyyMMdd") ))))
             	  &&(fsutil.lt(_fdate1 , _fromdate)))
                 {
                       _fdate1 = _fromdate;
                 }
                 
                 // Result keys are fdate1, tdate1, fdate2, tdate2 and duedate; callers read them
                 // by these names.
                 HashMap _hash = new HashMap();
         		_hash.put("fdate1", _fdate1);
         		_hash.put("tdate1", _tdate1);
         		_hash.put("fdate2", _fdate2);
         		_hash.put("tdate2", _tdate2);
         		_hash.put("duedate", _duedate);         		
                return _hash;    
       
        } //endfind_fromtodate
	
	  /**
	 * find_margin_base_interest 代號與利息
     * @param 	conn
     * @param 	refconn
     * @param	_fdate
     * @param	_tdate
     * @param	_duedate
     * @param	_custacct
     * @param	_custcode
     * @param	_pdate
     * @return	int
	  * @throws Exception
	  * 
	  */
     public int find_margin_baseintrate ( 
                      Connection conn
                    ,Connection refconn
                    ,java.sql.Date  _fdate
                    ,java.sql.Date  _tdate
                    ,java.sql.Date  _duedate
                    ,String   _custacct
                    ,String   _custcode
                    ,java.sql.Date  _pdate) throws Exception{

                    // Keeps the customer's own code, because _custcode is swapped to the base code
                    // for the TIR query while HPN lookups need the original.
                    String 	_kcustcode = null;

                    // One content object is refilled for each fetched TIR row.
                    TIRPACKAGETYPEContent  Lr_TIR = new TIRPACKAGETYPEContent(); 

                    int 	_diffdays = 0;
                    int 	_loopcounter = 0;

                    int 	_result = 0;
                    java.sql.Date  _tempdate = null;
                    java.sql.Date  _tempdate2 = null;
                    BigDecimal _hpnrate = null;
                    String   _inttype = null;

                    // The tier counter starts at the day offset between the due date and the
                    // period start and rises by one for each day, so tiers are picked by days
                    // since the due date. Example: a start 3 days after the due date makes the
                    // first counted day 4.
                    int    _sumdiffdays = butil.getBankDay(_fdate, _duedate);
                    // Resetting the count here begins a new day array; find_margin_custintrate and
                    // findarray_margin_intrate read these slots afterwards.
                    INT_RATECOUNT = 0;

                    // Account types 2, 3 and 4 map to interest types 3, 4 and 5; any other type
                    // leaves the interest type null.
                    if (fsutil.eq(_custacct , "2")) 
                     _inttype = "3";
                    else if (fsutil.eq(_custacct ,"3"))
                     _inttype = "4";
                    else if (fsutil.eq(_custacct ,"4"))
                     _inttype = "5";
                
                    // Return codes: 1 for a missing period end, 11 when the start is before the
                    // due date, 12 for a cash account type; 0 goes on to build rates.
                    if((_fdate != null) && (_tdate != null)){
						if(_sumdiffdays < 0) _result = 11;
					   else if(butil.isInset(_custacct, PS.CASH_ACCTYPE))	_result = 12;
				    }else
					   _result = 1;

 

				   // Set once any TIR row is fetched; without one the TIR-based flags return 21.
				   boolean found_flag=false;
				
				   ResultSet rs_tir=null;
				   if (_result == 0){

                        // Flag "1" takes base rates from the base customer's TIR packages only.
                        if(fsutil.eq(PS.MarginIntRateFlag, "1")){ 
                            /* use tir interest rate in base with */
                            /* custcode is base */
                            _kcustcode = _custcode;
                            // The TIR lookup uses the base customer code configured in PS.
                            _custcode = PS.BASE_CUSTCODE;
                            
                            rs_tir=C_SelTIR1(
                    		              conn,_inttype,_custcode,_fdate,_tdate);

                             while(rs_tir.next()){


                               found_flag=true;
                               Lr_TIR.fetchResult(rs_tir);
                               // Any package whose effective date is after the period start ends
                               // the call with 23; slots written for earlier rows stay in the
                               // array.
                               if (fsutil.lt(_fdate , Lr_TIR.getEffdate())) {
                                          _result = 23;
                                          rs_tir.close();
                                          return _result;
                               }
								// Days of overlap between the period and the package, both ends
								// inclusive. Example: a period from day 1 to day 10 and a package
								// ending on day 6 give 6 days.
								if (fsutil.ge(_fdate ,Lr_TIR.getEffdate()) && fsutil.le(_tdate , Lr_TIR.getEnddate())){ 
                                    _diffdays = butil.getBankDay(_tdate , _fdate )+1;
                               } else if (fsutil.ge(_fdate ,Lr_TIR.getEffdate())  && fsutil.ge(_tdate , Lr_TIR.getEnddate())){
                                    _diffdays = butil.getBankDay(Lr_TIR.getEnddate() , _fdate )+1;
                               } else if (fsutil.lt(_fdate ,Lr_TIR.getEffdate())  && fsutil.ge(_tdate , Lr_TIR.getEnddate())) {
                                    _diffdays = butil.getBankDay(Lr_TIR.getEnddate() , Lr_TIR.getEffdate())+1;
                               } else if (fsutil.lt(_fdate ,Lr_TIR.getEffdate())  && fsutil.le(_tdate , Lr_TIR.getEnddate())) {
                                    _diffdays = butil.getBankDay(_tdate , Lr_TIR.getEffdate())+1;
                               }

                               // Each overlapping day takes the next slot, and INT_RATECOUNT keeps
                               // counting across rows, so a later package's days follow the
                               // earlier ones.
                               for(_loopcounter=1;_loopcounter<=_diffdays;_loopcounter++ ){
                                    _sumdiffdays++;
                                    INT_RATECOUNT++;

                                    // The count is checked before the slot is written.
                                    if(INT_RATECOUNT > Max_Int_Days){
                                      dumpLog( "Array of Interest overflow") ;
                                      abort();
                                    }
                                    // Day1 to Day10 are cumulative upper bounds, and the first
                                    // tier whose bound covers the counter supplies the rate.
                                    // Example: Day1 30 and Day2 60 put counter 45 in tier 2, using
                                    // Intrate2.
                                    if (_sumdiffdays <= (Lr_TIR.getDay1())){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate1());
                                    } else if (_sumdiffdays <=Lr_TIR.getDay2() && _sumdiffdays > Lr_TIR.getDay1()){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate2());
                                    } else  if(_sumdiffdays <=Lr_TIR.getDay3()  && _sumdiffdays > Lr_TIR.getDay2()){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate3());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay4()  && _sumdiffdays > Lr_TIR.getDay3()){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate4());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay5()  && _sumdiffdays > Lr_TIR.getDay4()){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate5());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay6() && _sumdiffdays > Lr_TIR.getDay5()){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate6());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay7() && _sumdiffdays > Lr_TIR.getDay6()){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate7());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay8() && _sumdiffdays > Lr_TIR.getDay7()){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate8());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay9() && _sumdiffdays > Lr_TIR.getDay8()){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate9());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay10() && _sumdiffdays > Lr_TIR.getDay9()){
                                                INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate10());
                                    }
                                   // The adjustment is stored as an Integer zero;
                                   // findarray_margin_intrate converts it through its string form,
                                   // so either an Integer or a BigDecimal works there.
                                   INT_RATE[INT_RATECOUNT].put("customer_adj_rate",0);
                                  }
                               }
								   // The cursor is closed before the found check so both return
								   // paths leave it closed.
								   rs_tir.close();
								   if(found_flag == false){
									   _result = 21; //查無金融商品代碼等待人員設定
									   return _result;
								   }
								// Flag "1" returns here with 0 after a successful fill.
								return _result;
							   
			  		      }else if(butil.isInset(PS.MarginIntRateFlag,"2,3")){
                            /* use hpn rate for every day */
							   
                                for (_tempdate = _fdate; 
                               		 fsutil.le(_tempdate,_tdate)
                               		 ;_tempdate =fsutil.plusDate(_tempdate, 1)){
                                   
                                   // Flags 2 and 3 fill one slot per calendar day from the start
                                   // through the end, with no TIR query and no found check.
                                   INT_RATECOUNT++;
                                   if (INT_RATECOUNT > Max_Int_Days){
                                        dumpLog ("Array of Interest overflow");
                                        abort();
                                   }

                                   // Days on or after the calendar entry PS.NORMAL_DUEDAYS minus 1
                                   // before the end all use that entry's HPN rate. Example: with
                                   // PS.NORMAL_DUEDAYS 3, the final days take the rate dated 2
                                   // entries before the end.
                                   if(fsutil.lt(_tempdate , dblib.getDimTime (refconn,_tdate, 1-PS.NORMAL_DUEDAYS))){
                                               _tempdate2 = _tempdate;
                                   } else {
                                               _tempdate2 = dblib.getDimTime (refconn,_tdate, 1-PS.NORMAL_DUEDAYS);
                                             }
                                   // Repeated calls for one customer hit the HPN cache, so only
                                   // the first day of a window reads the hpn table.
                                   INT_RATE[INT_RATECOUNT].put("baserate",
                                        intlib_find_hpnrate(conn,refconn ,_pdate
                                                  ,_tempdate2,_custacct,_custcode));
                                   // Adjustments start at zero, as in the TIR flags.
                                   INT_RATE[INT_RATECOUNT].put("customer_adj_rate",0);
                         }


                   }else if(butil.isInset(PS.MarginIntRateFlag,"4,5")){
                        /* use tir and hpn base */
                            _kcustcode = _custcode;
                            // Flags 4 and 5 first fill TIR base rates under the base code, then
                            // add the customer's HPN rate to each day.
                            _custcode = PS.BASE_CUSTCODE;

                            rs_tir=C_SelTIR1(
                    		               conn,_inttype,_custcode,_fdate,_tdate);
                            // This row loop fills slots exactly as flag "1" does, including the 23
                            // return and the tier selection.
                            while(rs_tir.next()){
								  found_flag=true;
								  Lr_TIR.fetchResult(rs_tir);
                                if (fsutil.lt(_fdate , Lr_TIR.getEffdate())){
                                         _result = 23;
                                         rs_tir.close();
                                         return _result;
                                }
								if (fsutil.ge(_fdate , Lr_TIR.getEffdate()) && fsutil.le(_tdate , Lr_TIR.getEnddate())){
                                            _diffdays = butil.getBankDay(_tdate , _fdate )+1;
								} else if (fsutil.ge(_fdate , Lr_TIR.getEffdate())  && fsutil.ge(_tdate , Lr_TIR.getEnddate())){
                                            _diffdays = butil.getBankDay(Lr_TIR.getEnddate() , _fdate )+1;
								} else if (fsutil.lt(_fdate , Lr_TIR.getEffdate())  && fsutil.ge(_tdate , Lr_TIR.getEnddate())){
                                            _diffdays = butil.getBankDay(Lr_TIR.getEnddate() , Lr_TIR.getEffdate())+1;
								} else if (fsutil.lt(_fdate , Lr_TIR.getEffdate())  && fsutil.le(_tdate , Lr_TIR.getEnddate())){
                                            _diffdays = butil.getBankDay(_tdate , Lr_TIR.getEffdate())+1;
                                }
                                 for(_loopcounter=1;_loopcounter<=_diffdays;_loopcounter++){
                                     _sumdiffdays++;
                                     INT_RATECOUNT++;
                                     if(INT_RATECOUNT > Max_Int_Days){
                                         dumpLog ("Array of Interest overflow");
                                         abort();
                                     }
                                     if(_sumdiffdays <= Lr_TIR.getDay1()){
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate1()); 
                                     } else if(_sumdiffdays <= Lr_TIR.getDay2()  && _sumdiffdays> Lr_TIR.getDay1()){
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate2()); 
                                     } else if(_sumdiffdays <= Lr_TIR.getDay3()  && _sumdiffdays > Lr_TIR.getDay2()){
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate3()); 
                                     } else if(_sumdiffdays <= Lr_TIR.getDay4()  && _sumdiffdays > Lr_TIR.getDay3()){
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate4()); 
                                     } else if(_sumdiffdays <= Lr_TIR.getDay5()  && _sumdiffdays > Lr_TIR.getDay4()){
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate5()); 
                                     } else if(_sumdiffdays <= Lr_TIR.getDay6() && _sumdiffdays > Lr_TIR.getDay5()){
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate6()); 
                                     } else if(_sumdiffdays <= Lr_TIR.getDay7() && _sumdiffdays > Lr_TIR.getDay6()){
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate7()); 
                                     } else if(_sumdiffdays <= Lr_TIR.getDay8() && _sumdiffdays > Lr_TIR.getDay7()) {
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate8()); 
                                     } else if(_sumdiffdays <= Lr_TIR.getDay9() && _sumdiffdays > Lr_TIR.getDay8()){
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate9()); 
                                     } else if(_sumdiffdays <= Lr_TIR.getDay10() && _sumdiffdays > Lr_TIR.getDay9()){
                                                     INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate10()); 
                                     }
                                INT_RATE[INT_RATECOUNT].put("customer_adj_rate",0);
                              }
                             }
								   // The cursor is closed before the found check.
								   rs_tir.close();
                                    // no interest rate available during this time period
									if (found_flag == false){
										_result = 21;
										return _result;
									}
                                // The HPN pass walks calendar days from the start, and slot n is
                                // the nth day, so it relies on the TIR pass having written slots
                                // from 1 in the same day order.
                                _tempdate = _fdate;
                                _loopcounter=1;
                                while(fsutil.le(_tempdate,_tdate)){
                                                if(fsutil.lt(_tempdate , dblib.getDimTime (refconn,_tdate, 1-PS.NORMAL_DUEDAYS))){
                                                    _tempdate2 = _tempdate;
                                                } else {
                                                    _tempdate2 = dblib.getDimTime (refconn,_tdate, 1-PS.NORMAL_DUEDAYS);
                                                }

                                               // The HPN rate is looked up under the customer's own
                                               // code kept in _kcustcode and added to the TIR base
                                               // rate of the same slot.
                                               INT_RATE[_loopcounter].put("baserate",((BigDecimal) INT_RATE[_loopcounter].get("baserate")
                              				         ).add(	intlib_find_hpnrate(conn,refconn ,_pdate,
                              				        		 _tempdate2,_custacct,_kcustcode)));

                                         _tempdate =  fsutil.plusDate(_tempdate , 1);
                                         _loopcounter++;
                                }

                        }else if(fsutil.eq(PS.MarginIntRateFlag,"6")){
                                    /* use tir and hpn base -- choose greatest one */
                            _kcustcode = _custcode;
                            // Flag "6" builds TIR base rates and then keeps the higher of the TIR
                            // and HPN rate for each day.
                            _custcode = PS.BASE_CUSTCODE;
                          
                            rs_tir=C_SelTIR1(
                    		                conn,_inttype,_custcode,_fdate,_tdate);
                            while(rs_tir.next()){
								found_flag=true;
								Lr_TIR.fetchResult(rs_tir);

								if (fsutil.lt(_fdate , Lr_TIR.getEffdate())){
											 _result = 23;
											 rs_tir.close();
											 return _result;
								}
								if (fsutil.ge(_fdate , Lr_TIR.getEffdate()) && fsutil.le(_tdate , Lr_TIR.getEnddate())){
											_diffdays = butil.getBankDay(_tdate , _fdate )+1;
								} else if (fsutil.ge(_fdate , Lr_TIR.getEffdate())  && fsutil.ge(_tdate , Lr_TIR.getEnddate())){
											_diffdays = butil.getBankDay(Lr_TIR.getEnddate() , _fdate )+1;
								} else if (fsutil.lt(_fdate , Lr_TIR.getEffdate())  && fsutil.ge(_tdate , Lr_TIR.getEnddate())){
											_diffdays = butil.getBankDay(Lr_TIR.getEnddate() , Lr_TIR.getEffdate())+1;
								} else if (fsutil.lt(_fdate , Lr_TIR.getEffdate())  && fsutil.le(_tdate , Lr_TIR.getEnddate())){
											_diffdays = butil.getBankDay(_tdate , Lr_TIR.getEffdate())+1;
								}

								// Same day fill as the other TIR flags; here a counter past Day10
								// falls to the final else and reuses Intrate10.
								for(_loopcounter=1;_loopcounter<=_diffdays;_loopcounter++){
											_sumdiffdays++;
											INT_RATECOUNT++;
								   if(INT_RATECOUNT > Max_Int_Days){
											dumpLog ("Array of Interest overflow");
											abort();
								   }

								   if (_sumdiffdays <= Lr_TIR.getDay1())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate1());
								   else if (_sumdiffdays <= Lr_TIR.getDay2() && _sumdiffdays > Lr_TIR.getDay1())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate2());
								   else if (_sumdiffdays <= Lr_TIR.getDay3()  && _sumdiffdays > Lr_TIR.getDay2())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate3());
								   else if (_sumdiffdays <= Lr_TIR.getDay4()  && _sumdiffdays > Lr_TIR.getDay3())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate4());
								   else if (_sumdiffdays <= Lr_TIR.getDay5()  && _sumdiffdays > Lr_TIR.getDay4())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate5());
								   else if (_sumdiffdays <= Lr_TIR.getDay6() && _sumdiffdays > Lr_TIR.getDay5())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate6());
								   else if (_sumdiffdays <= Lr_TIR.getDay7() && _sumdiffdays > Lr_TIR.getDay6())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate7());
								   else if (_sumdiffdays <= Lr_TIR.getDay8() && _sumdiffdays > Lr_TIR.getDay7())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate8());
								   else if (_sumdiffdays <= Lr_TIR.getDay9() && _sumdiffdays > Lr_TIR.getDay8())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate9());
								   else if (_sumdiffdays <= Lr_TIR.getDay10() && _sumdiffdays > Lr_TIR.getDay9())
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate10());
								   else
											INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate10());
							  
								   INT_RATE[INT_RATECOUNT].put ("customer_adj_rate",0);
								}
								   
							   
                          }
								 rs_tir.close();
									// no interest rate available during this time period
								   if (found_flag == false){
									   _result = 21;
									   return _result;
								   }

										// Second pass over the same calendar days; slot n holds
										// the nth day from the start.
										_tempdate = _fdate;
										_loopcounter=1;
										while ( fsutil.le(_tempdate,_tdate)){

								   // normal duedays as max hpnrate calc
										if(fsutil.lt( _tempdate,dblib.getDimTime (refconn,_tdate, 1-PS.NORMAL_DUEDAYS))){
										_tempdate2 = _tempdate;
								   } else {
										_tempdate2 = dblib.getDimTime (refconn,_tdate, 1-PS.NORMAL_DUEDAYS);
								   }

		
										  _hpnrate = intlib_find_hpnrate(conn,refconn,
																_pdate,_tempdate2,_custacct,_kcustcode);
								   // use the larger one
										if(fsutil.lt(((BigDecimal) INT_RATE[_loopcounter].get("baserate")),  _hpnrate)){
													INT_RATE[_loopcounter].put("baserate", _hpnrate);
								   }

										_tempdate = fsutil.plusDate(_tempdate,1 );
										_loopcounter++;
								 }

							}else if(fsutil.eq(PS.MarginIntRateFlag , "7")) {

                     // Flag "7" fills TIR base rates, then replaces each day's rate with a nonzero
                     // HPN rate.
                     _kcustcode = _custcode;
                     _custcode = PS.BASE_CUSTCODE;

                     rs_tir=C_SelTIR1(
            		                	conn,_inttype,_custcode,_fdate,_tdate);
                    while(rs_tir.next()){
                                found_flag=true;
                                Lr_TIR.fetchResult(rs_tir);
                                if (fsutil.lt(_fdate , Lr_TIR.getEffdate())){
                                        _result = 23;
                                        rs_tir.close();
                                        return _result;
                                }
                                if (fsutil.ge(_fdate , Lr_TIR.getEffdate()) && fsutil.le(_tdate , Lr_TIR.getEnddate())){
                                    _diffdays = butil.getBankDay(_tdate , _fdate )+1;
                                } else if(fsutil.ge(_fdate , Lr_TIR.getEffdate()) && fsutil.ge(_tdate , Lr_TIR.getEnddate())){
                                    _diffdays = butil.getBankDay(Lr_TIR.getEnddate() , _fdate )+1;
                                } else if(fsutil.lt(_fdate ,Lr_TIR.getEffdate())  && fsutil.ge(_tdate , Lr_TIR.getEnddate())) {
                                    _diffdays = butil.getBankDay(Lr_TIR.getEnddate() , Lr_TIR.getEffdate())+1;
                                } else  if(fsutil.lt(_fdate ,Lr_TIR.getEffdate())  && fsutil.le(_tdate , Lr_TIR.getEnddate())) {
                                    _diffdays = butil.getBankDay(_tdate ,Lr_TIR.getEffdate())+1;
                               }

                        // Counters past Day10 reuse Intrate10, as in flag "6".
                        for(_loopcounter=1;_loopcounter<=_diffdays;_loopcounter++){
                                _sumdiffdays++;
                                INT_RATECOUNT++;
                                if(INT_RATECOUNT > Max_Int_Days){
                                    dumpLog ("Array of Interest overflow");
                                    abort();
                                }

                                    if (_sumdiffdays <= Lr_TIR.getDay1()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate1());
                                    } else if (_sumdiffdays <= Lr_TIR.getDay2() && _sumdiffdays > Lr_TIR.getDay1()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate2());
                                    } else if (_sumdiffdays <= Lr_TIR.getDay3() && _sumdiffdays > Lr_TIR.getDay2()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate3());
                                    } else if(_sumdiffdays <= Lr_TIR.getDay4() && _sumdiffdays > Lr_TIR.getDay3()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate4());
                                    } else if (_sumdiffdays <= Lr_TIR.getDay5() && _sumdiffdays > Lr_TIR.getDay4()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate5());
                                    } else if (_sumdiffdays <=Lr_TIR.getDay6() &&_sumdiffdays > Lr_TIR.getDay5()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate6());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay7()  && _sumdiffdays > Lr_TIR.getDay6()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate7());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay8()  && _sumdiffdays > Lr_TIR.getDay7()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate8());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay9()  && _sumdiffdays > Lr_TIR.getDay8()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate9());
                                    } else if(_sumdiffdays <=Lr_TIR.getDay10()  && _sumdiffdays > Lr_TIR.getDay9()){
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate10());
                                    } else {
                                                    INT_RATE[INT_RATECOUNT].put("baserate",Lr_TIR.getIntrate10());
                                    }
                            INT_RATE[INT_RATECOUNT].put ("customer_adj_rate",0);
                      }
                  }
								 // The cursor is closed before the found check.
								 rs_tir.close();               
			
									// no interest rate available during this time period
								 if (found_flag == false){
									 _result = 21;
									 return _result;
								 }

					  // Days whose HPN rate is zero keep the TIR rate written above.
					  _tempdate = _fdate;
					  _loopcounter=1;
	
					  while (fsutil.le(_tempdate,_tdate)){ 
							 if(fsutil.lt( _tempdate,
							 dblib.getDimTime (refconn,_tdate, 1-PS.NORMAL_DUEDAYS))){
								 _tempdate2 = _tempdate;
							 } else {
								 _tempdate2 = dblib.getDimTime (refconn,_tdate, 1-PS.NORMAL_DUEDAYS);
							 }

							 // The lookup uses the customer's own code, with the same last-days
							 // cutoff as the other HPN passes.
							 _hpnrate = intlib_find_hpnrate(conn,refconn,
															_pdate,_tempdate2,_custacct,_kcustcode);

							 // non-zero hpn rate replaces the base rate
							 if(!(fsutil.eq(_hpnrate, G_zero)))
								 INT_RATE[_loopcounter].put("baserate", _hpnrate);

							 _tempdate = fsutil.plusDate(_tempdate,1);
							 _loopcounter++;
					  }
						
							} // end  MarginIntRateFlag=7
							
                  } //end  if _result=0

                    // The flags that reach this line return 0, and an unmatched flag also returns
                    // 0 with INT_RATECOUNT left at 0.
                    return _result;

        } //endfind_margin_base_interest
          
         /**
          * 建立每日客戶調整利率陣列
          * @param conn
          * @param _fdate
          * @param _tdate
          * @param _duedate
          * @param _custacct
          * @param _custcode
          * @return int
          */
         public int find_margin_custintrate( Connection conn
                              ,java.sql.Date _fdate
                              ,java.sql.Date _tdate
                              ,java.sql.Date _duedate
                              ,String   _custacct
                              ,String   _custcode) throws Exception{
    
                            /******************************
                            * return values
                            *code description
                            *    0           normal
                            *    1           postdate or tdate not exist
                            *   11          _fdate and _duedate intial error
                            *   12          inst cash account type
                            ********************************/ 
                    TIRPACKAGETYPEContent  Lr_TIR =new TIRPACKAGETYPEContent();
                    // Unlike the base method, this one keeps no found flag, so a customer with no
                    // package keeps the zero adjustments written by the base pass.
                    int 	_diffdays = 0;
                    int 	_loopcounter = 0;
                    // Slot index for this pass; it is separate from INT_RATECOUNT so the base-rate
                    // count is left as it was.
                    int 	_indexcounter = 0;

                    int _result = 0;

                    String 	_inttype = null;

                    // The tier counter starts at the same due-date offset as in
                    // find_margin_baseintrate, so both passes use the same tier boundaries for a
                    // given day.
                    int  _sumdiffdays = butil.getBankDay(_fdate, _duedate);                  

                     // Same account-type to interest-type mapping as the base-rate method.
                     if(fsutil.eq(_custacct,"2")){
                               _inttype = "3";
                     }else if(fsutil.eq(_custacct, "3")){
                               _inttype = "4";
                     }else if(fsutil.eq(_custacct, "4")){
                               _inttype = "5";
                      } 

                     // Same precondition checks and return codes as find_margin_baseintrate.
                     if((_fdate !=null ) && (_tdate !=null )){
						 if(_sumdiffdays < 0) _result = 11;
						 else if(butil.isInset(_custacct, PS.CASH_ACCTYPE)) _result = 12;
                     }else{
                             _result = 1;
                            }


                      ResultSet rs_tir=null;
                      if (_result == 0){
    
                                 // The customer's own code is queried here, not the base code, so
                                 // the adjustments come from packages set up for this customer.
                                 rs_tir=C_SelTIR1(
                         		                     conn, _inttype, _custcode, _fdate, _tdate);
    
                                  while(rs_tir.next()){
                                             Lr_TIR.fetchResult(rs_tir);
                                             // A package starting after the period start moves the
                                             // index to its day offset, so its days land on the
                                             // matching slots. Example: a package effective 5 days
                                             // into the period writes slots 6 onward.
                                             if(fsutil.lt(_fdate , Lr_TIR.getEffdate())){
                                                        _indexcounter = butil.getBankDay(Lr_TIR.getEffdate(),_fdate);
                                             }
                                             if(fsutil.ge(_fdate , Lr_TIR.getEffdate()) && fsutil.le(_tdate , Lr_TIR.getEnddate())){
                                                   _diffdays = butil.getBankDay(_tdate , _fdate )+1;
                                             } else if(fsutil.ge(_fdate , Lr_TIR.getEffdate()) && fsutil.ge(_tdate , Lr_TIR.getEnddate())){
                                                   _diffdays = butil.getBankDay(Lr_TIR.getEnddate() , _fdate )+1;
                                             } else if(fsutil.lt(_fdate ,Lr_TIR.getEffdate()) && fsutil.ge(_tdate , Lr_TIR.getEnddate())){
                                                   _diffdays = butil.getBankDay(Lr_TIR.getEnddate() , Lr_TIR.getEffdate())+1;
                                                } else if(fsutil.lt(_fdate ,Lr_TIR.getEffdate()) && fsutil.le(_tdate , Lr_TIR.getEnddate()) ){
                                                   _diffdays = butil.getBankDay(_tdate ,Lr_TIR.getEffdate())+1;
                                             }

                                             // Each overlapping day overwrites the adjustment of
                                             // its slot; the base rate in that slot is left as it
                                             // is.
                                             for(_loopcounter=1;_loopcounter<= _diffdays;_loopcounter++){
                                                 _sumdiffdays++;
                                                 _indexcounter++;
                                                 // The index is checked against Max_Int_Days before
                                                 // writing, as in the base method.
                                                 if(_indexcounter > Max_Int_Days){
                                                     dumpLog ("Array of Interest overflow");
                                                     abort();
                                                   }
                                                   // Tier selection matches the base method, with
                                                   // counters past Day10 reusing Intrate10.
                                                   if(_sumdiffdays <= Lr_TIR.getDay1()){
                                                            INT_RATE[_indexcounter].put("customer_adj_rate",Lr_TIR.getIntrate1() );
                                                   } else if(_sumdiffdays <= Lr_TIR.getDay2()  && _sumdiffdays > Lr_TIR.getDay1()){
                                                            INT_RATE[_indexcounter].put("customer_adj_rate",Lr_TIR.getIntrate2() );
                                                   } else if(_sumdiffdays <= Lr_TIR.getDay3()  && _sumdiffdays > Lr_TIR.getDay2()){
                                                            INT_RATE[_indexcounter].put("customer_adj_rate",Lr_TIR.getIntrate3() );
                                                   } else if(_sumdiffdays <=Lr_TIR.getDay4()  && _sumdiffdays > Lr_TIR.getDay3()){
                                                            INT_RATE[_indexcounter].put("customer_adj_rate",Lr_TIR.getIntrate4() );
                                                   } else if(_sumdiffdays <=Lr_TIR.getDay5()  && _sumdiffdays > Lr_TIR.getDay4()){
                                                            INT_RATE[_indexcounter].put("customer_adj_rate",Lr_TIR.getIntrate5() );
                                                   } else if(_sumdiffdays <=Lr_TIR.getDay6() && _sumdiffdays > Lr_TIR.getDay5()){
                                                            INT_RATE[_indexcounter].put("customer_adj_rate",Lr_TIR.getIntrate6() );
                                                   } else if(_sumdiffdays <=Lr_TIR.getDay7() && _sumdiffdays > Lr_TIR.getDay6()){
                                                            INT_RATE[_indexcounter].put("customer_adj_rate",Lr_TIR.getIntrate7() );
                                                   } else if(_sumdiffdays <=Lr_TIR.getDay8() && _sumdiffdays > Lr_TIR.getDay7()){
                                                            INT_RATE[_indexcounter].put("customer_adj_rate",Lr_TIR.getIntrate8() );
                                                        } else if(_sumdiffdays <=Lr_TIR.getDay9() && _sumdiffdays > Lr_TIR.getDay8()){
                                                            INT_RATE[_indexcounter ].put("customer_adj_rate",Lr_TIR.getIntrate9() );
                                                        }	else if(_sumdiffdays <=Lr_TIR.getDay10() && _sumdiffdays > Lr_TIR.getDay9()){
                                                            INT_RATE[_indexcounter].put("customer_adj_rate",Lr_TIR.getIntrate10() );
                                                        }else {
                                                            INT_RATE[_indexcounter].put( "customer_adj_rate",Lr_TIR.getIntrate10() );
                                                        }
                                                      }
                                    }
									   //跳出while時關閉資料集 
									   rs_tir.close();
                    }
                
                    // 0 means the adjustments were applied or no package matched; 1, 11 and 12
                    // mean nothing was written.
                    return _result;

         }//find_margin_custinterest 

                      /**
                     * 以每日利率組合成利率區段陣列
                     * @param refconn
                     * @param INTEREST_COUNTER
                     * @param INTEREST_RECORD
                     * @param _fdate1(客戶還款金額的起始日期)
                     * @param _tdate1(客戶還款金額的終了日期)
                     * @param _fdate2(客戶需提早還款的起始日期)
                     * @param _tdate2(客戶需提早還款的終了日期)
                     * @return HashMap with INTEREST_COUNTER and INTEREST_RECORD
                     * @throws Exception
                     */
                     public  HashMap findarray_margin_intrate( Connection refconn
                              ,int INTEREST_COUNTER, HashMap [] INTEREST_RECORD
                              ,java.sql.Date   _fdate1
                              ,java.sql.Date   _tdate1
                              ,java.sql.Date   _fdate2
                              ,java.sql.Date   _tdate2) throws Exception{
						//INTEREST_COUNTER  起息陣列  
						//INTEREST_RECORD   起息結構 
						//INT_RATE;         利率結構(INTEREST_RECORD)
                                       
						java.sql.Date _fdate = null;
                        // The period that is turned into rate segments: the second pair when both
                        // of its ends are given, else the first pair.
                        java.sql.Date _tdate = null;
                        java.sql.Date  _cdate =null;

						// Slot index into INT_RATE; slot 1 is read for the period's first day, so
						// the rate arrays must have been built starting from that same date.
						int	_counter = 0;
                        BigDecimal   _intrate = G_zero;
        
						/* 客戶需提早還款的期間 */
						if(_fdate2 != null && _tdate2 != null){  
							// Both second-period dates must be present for the split to apply.
							_fdate=_fdate2;
							_tdate=_tdate2;
					
				    /*第一筆起息是不用提早還的部分  */ 
							INTEREST_COUNTER = 1;
							// Record 1 covers the first part with a null rate, which makes
							// calinterest store the average amount for it instead of computing
							// interest.
							INTEREST_RECORD[INTEREST_COUNTER].put("INT_FROMDATE",_fdate1);
							INTEREST_RECORD[INTEREST_COUNTER].put("INT_TODATE",_tdate1);
							INTEREST_RECORD[INTEREST_COUNTER].put("INT_RATE",null);
							INTEREST_RECORD[INTEREST_COUNTER].put("INT_AMT",G_zero); 
                 
						}else{ 
							_fdate=_fdate1;
							_tdate=_tdate1;
						    // With no split the segments are numbered from 1.
						    INTEREST_COUNTER = 0;    	
						}  


						// A null rate makes the first day always open a new segment.
						_intrate = null;	
						_counter  = 0;
						_cdate = _fdate;
						BigDecimal _rate2=G_zero;	
						// With either end null no segment is added, and the counter stays at 0, or
						// at 1 after a split.
						if((_fdate != null) && (_tdate != null)) {
							// The merge runs only when the end is not before the start.
							if(!fsutil.lt(_tdate,_fdate)) { 					
								while(fsutil.ge(_tdate,_cdate)){
									// One slot is read for each calendar day, in order.
									_counter = _counter + 1;
									/* 加上客戶的調整利率 */
									_rate2 = ((BigDecimal)INT_RATE[_counter].get("baserate")).add(new BigDecimal(String.valueOf(INT_RATE[_counter].get("customer_adj_rate"))));   
									// A day whose total rate differs from the running rate opens a
									// new segment. Example: day rates 5, 5 and 6 give one segment
									// for the first two days at 5 and one for the third at 6.
									if(_intrate == null || !fsutil.eq(_intrate,_rate2)){
										_intrate = _rate2;
										INTEREST_COUNTER = INTEREST_COUNTER + 1;
										INTEREST_RECORD[INTEREST_COUNTER].put("INT_FROMDATE",_cdate);
										INTEREST_RECORD[INTEREST_COUNTER].put("INT_RATE",_intrate );
										INTEREST_RECORD[INTEREST_COUNTER].put("INT_AMT",G_zero); 
									}
									// Each day pushes the current segment's end forward, so a
									// segment ends on the last day that had its rate.
									INTEREST_RECORD[INTEREST_COUNTER].put("INT_TODATE",_cdate);
									_cdate = fsutil.plusDate(_cdate,1);
							}     
							}else{ 
								// A reversed period is logged and written as a single zero-rate
								// record ending on _tdate1; in the split case this replaces record
								// 1.
								G_msg = "Goto Sameday";
								dumpLog( G_msg);
								INTEREST_COUNTER = 1;
								INTEREST_RECORD[INTEREST_COUNTER].put("INT_FROMDATE",_fdate);
								INTEREST_RECORD[INTEREST_COUNTER].put("INT_TODATE",_tdate1 );
								INTEREST_RECORD[INTEREST_COUNTER].put("INT_RATE",G_zero);
								INTEREST_RECORD[INTEREST_COUNTER].put("INT_AMT",G_zero); 
							}
						} 	

						// Returns the new counter and the same record array under the key names
						// calinterest expects.
						HashMap _hash = new HashMap();
		
						_hash.put("INTEREST_COUNTER", INTEREST_COUNTER);
						_hash.put("INTEREST_RECORD", INTEREST_RECORD);
						return _hash;


    }

    /**
     * 初始環境
     * @param conn
     * @param _ps
     * @throws Exception
     */
    public void initial( Connection conn,PostSystemValue _ps ) throws Exception{

    		// Every interest method reads settings from PS, so this call has to come before any of
    		// them.
    		PS = _ps;
            // Runs after PS is set.
            prepareTCC2(conn);

    }


 }
