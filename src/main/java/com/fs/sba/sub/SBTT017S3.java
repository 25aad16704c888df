/*
 * Supplies share prices and margin-rate records to a posting unit, mostly from in-memory snapshots
 * instead of a query per call. optimize loads the newest TML row per account and the newest TSP
 * price row per share code, both as of the post date, into maps held by DataManager. initial must
 * run before the price methods because it sets PS, the StockLibrary and the USEBIDPRICE setting
 * they read. get_closeprice, get_bidprice, get_bidprice2 and find_CB_MMrate each keep their last
 * key and result in G_ fields, so a repeated call with the same key returns at once. get_bidprice2
 * adds notice, maturity and board checks on top of get_bidprice.
 */
package com.fs.sba.sub;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.struct.TSP;
import com.fs.sba.template.SBAPostUnit;
import com.fs.sba.util.DataManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class SBTT017S3 extends SBAPostUnit {

	/**
	 * Replaced in initial by a library bound to the global bean and PS.
	 */
	private StockLibrary slib = new StockLibrary();

	/**
	 * Holds the share info last looked up by get_bidprice2.
	 */
	private SharecodeContent share = null;

	/**
	 * Comma-separated share types tested with butil.isInset in get_bidprice2; shares of these
	 * types go through the maturity check.
	 */
	private String G_Warrent = "V,W,X,Y";	
	private String G_USEBIDPRICE = null;

	/**
	 * Cache for get_closeprice, keyed by G_sharecode and G_closedate.
	 */
	BigDecimal G_closeprice        = null;
	String     G_sharecode         = null;
	Date       G_closedate         = null;
	/**
	 * Cache for get_bidprice, keyed by G_bidshare and G_biddate.
	 */
	BigDecimal G_bidprice          = null;
	String     G_bidshare          = null;
	Date       G_biddate           = null;
	/**
	 * Cache for get_bidprice2, keyed by G_bidshare2 and G_biddate2.
	 */
	BigDecimal G_bidprice2         = null;
	String     G_bidshare2         = null;
	Date       G_biddate2          = null;
	/**
	 * Cache for find_CB_MMrate, keyed by the four G_tml fields below it.
	 */
	TMLContent G_tmlcontent        = null;
	String     G_tmlcustacct       = null;
	String     G_tmlcustcode       = null;
	Date       G_tmldate           = null;
	String     G_tmlmargflag       = null;

    public SBTT017S3(){
		this(null);
	}

    public SBTT017S3(GlobalBean global){
		super("SBTP017S3");
		setGlobalBean(global);
	}

	/*========================================================================================================================*/
	private void createTML(Connection conn, Date _effdate) throws Exception {
		// Reuses the shared map if it already exists, then clears it so only rows from this query
		// remain.
		Map<String, TMLContent> tmlmap = (Map)DataManager.get("tmltemp");
		if(tmlmap==null){
			tmlmap = new HashMap<String, TMLContent>();
			DataManager.put("tmltemp",tmlmap);
		}
		tmlmap.clear();

		Map<String, TMLContent> xtmlmap = (Map)DataManager.get("xtmltemp");
		if(xtmlmap==null){
			xtmlmap = new HashMap<String, TMLContent>();
			DataManager.put("xtmltemp",xtmlmap);
		}
		xtmlmap.clear();

		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from tml ");
		knsql.append("where s_effdate <= ?effdate ");
		knsql.append("order by s_effdate desc ");

		knsql.setParameter("effdate", _effdate);
		ResultSet rs = knsql.executeQuery(conn);
		// Rows arrive newest effective date first, so only the first row seen per key is kept; an
		// account with rows effective on two days before _effdate keeps the later one. The second
		// map keys by account, a dash and exchange market, so it holds the newest row per market.
		while(rs.next()) {
			TMLContent t = new TMLContent();
			t.fetchResult(rs);
			if(tmlmap.get(t.getCustacct())==null){
				tmlmap.put(t.getCustacct(), t);
			}
			if(xtmlmap.get(t.getCustacct()+"-"+t.getXchgmkt())==null){
				xtmlmap.put(t.getCustacct()+"-"+t.getXchgmkt(), t);
			}
		}
		close(rs);
		Trace.info(this,"create TML = "+tmlmap.size()+" records.");
	}

	private void createTSP(Connection conn, Date _closedate) throws Exception {
		Map<String, TSP> datamap = (Map)DataManager.get("temptsp");
		if(datamap==null){
			datamap = new HashMap<String, TSP>();
			DataManager.put("temptsp",datamap);
		}
		datamap.clear();

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_sharecode,s_closedate,s_bidprice,s_closeprice from tsp ");
		knsql.append("where s_closedate <= ?closedate ");
		knsql.append("order by s_closedate desc ");
		knsql.setParameter("closedate", _closedate);
		ResultSet rs = knsql.executeQuery(conn);
		// Newest close date comes first, so each share code keeps its latest price row on or
		// before _closedate.
		while(rs.next()) {
			TSP t = new TSP();
			t.fetchResult(rs);
			if(datamap.get(t.s_sharecode)==null){
				datamap.put(t.s_sharecode, t);
			}
		}
		close(rs);
		Trace.info(this,"create TSP = "+datamap.size()+" records.");
	}


	/*========================================================================================================================*/


	public BigDecimal getClosePrice(Connection conn, String _sharecode, Date _pdate) throws Exception 	{
		// Reads only the temptsp snapshot built by createTSP; a missing map, a missing share or a
		// null close price all give zero.
		BigDecimal result = BigDecimal.ZERO;

		Map<String, TSP> datamap = (Map)DataManager.get("temptsp");
		if(datamap!=null){
			TSP t = datamap.get(_sharecode);
			if(t!=null) {
				     result = t.s_closeprice==null?BigDecimal.ZERO:t.s_closeprice;
			}
		}

		return result;
	}


	public BigDecimal getClosePriceTST( Connection conn, String _sharecode ) throws Exception
	{
		BigDecimal result = BigDecimal.ZERO;
		// The table name is resolved through getTableName before it is built into the query text.
		String tabname = getTableName(conn,"temp_share_table");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_closeprice,s_closedate ");
		knsql.append("from "+tabname+" ");
		knsql.append("where s_sharecode = ?s_sharecode ");
		knsql.setParameter("s_sharecode", _sharecode);
		ResultSet rs = knsql.executeQuery(conn);

		if (rs != null)
		{
			// Only the first matching row is read; a null column comes back as null, which
			// get_closeprice turns into zero.
			if (rs.next())
					result = rs.getBigDecimal("s_closeprice");
		}

				rs.close();

		return result;
	}



	/**
	 * Returns a single-row count of notices of type C or SP for the share whose period covers the
	 * given dates; the caller reads and closes the result set.
	 */
	private ResultSet selectSPShare(Connection conn, String _sharecode, Date _effdate, Date _enddate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select count(*) num from tnt ");
		knsql.append("where s_noticetype in ('C','SP')  ");
		knsql.append("and s_sharecode = ?sharecode ");
		knsql.append("and (s_effdate <= ?effdate and s_enddate >= ?enddate) ");
		knsql.setParameter("sharecode", _sharecode);
		knsql.setParameter("effdate", _effdate);
		knsql.setParameter("enddate", _enddate);
		return knsql.executeQuery(conn);
	}

	/**
	 * The caller reads the first maturity date and closes the result set.
	 */
	private ResultSet selectTNST(Connection conn, String _sharecode) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_maturitycontrdate from tnst ");
		knsql.append("where s_sharecode = ?sharecode ");
		knsql.setParameter("sharecode", _sharecode);
		return knsql.executeQuery(conn);
	}

	/**
	 * Appends this class and its revision tag to the parent's version text.
	 */
	public String fetchVersion() {
		return super.fetchVersion()+SBTT017S3.class+"=$Revision: FS-20131218-103040 $\n";
	}

// /*===============================find_CB_MMrate=====================================*/

	public TMLContent find_CB_MMrate(Connection conn, String _custacct, String _custcode, Date _pdate, String Gr_MargRateFlag) throws Exception {
			// Single-entry cache keyed by account, customer code, date and margin rate flag.
			if( fsutil.eq( G_tmlcustacct, _custacct ) && fsutil.eq( G_tmlcustcode, _custcode )
					&& fsutil.eq(G_tmldate, _pdate) && fsutil.eq(G_tmlmargflag, Gr_MargRateFlag) ) {
				return G_tmlcontent;
			}
			TMLContent Lr_TML = null;

			Map<String, TMLContent> tmlmap = (Map)DataManager.get("tmltemp");
			if(tmlmap!=null){
				TMLContent t = tmlmap.get(_custacct);
				if(t!=null) {
					// A new TMLContent is filled from the map entry through retain, and the rates
					// below are set on it.
					Lr_TML = new TMLContent();
					Lr_TML.init(getGlobal());
					Lr_TML.retain(t);
				}
			}

			if(Lr_TML!=null) {
				log("========================= Gr_MargRateFlag ======================================="+Gr_MargRateFlag);
	   		log("========================= Lr_TML.getCompinitialrate() ======================================="+Lr_TML.getCompinitialrate());
	   		// Each of the six rates is passed with its current value and a type code from 1 to 6
	   		// to findCBMarginRate, and the returned value replaces it; the first three are stored
	   		// through intValue, which drops any fraction, so 35.7 becomes 35.
	   		Lr_TML.setCompinitialrate( slib.findCBMarginRate(conn, _custacct, _custcode,
								"", new BigDecimal(Lr_TML.getCompinitialrate()), _pdate, "1",Gr_MargRateFlag  ).intValue() ) ;
	   		Lr_TML.setCompcallrate( slib.findCBMarginRate(conn, _custacct, _custcode,
								"", new BigDecimal(Lr_TML.getCompcallrate()), _pdate, "2",Gr_MargRateFlag  ).intValue() )   ;
	   		Lr_TML.setCompforcesellrate( slib.findCBMarginRate(conn, _custacct, _custcode,
								"", new BigDecimal(Lr_TML.getCompforcesellrate()), _pdate, "3",Gr_MargRateFlag  ).intValue() )  ;
	    	Lr_TML.setCompsinitialrate( slib.findCBMarginRate(conn, _custacct, _custcode,
							"", Lr_TML.getCompsinitialrate(), _pdate, "4",Gr_MargRateFlag  ) ) ;
	   		Lr_TML.setCompscallrate( slib.findCBMarginRate(conn, _custacct, _custcode,
							"", Lr_TML.getCompscallrate(), _pdate, "5",Gr_MargRateFlag  ) )   ;
	   		Lr_TML.setCompsforcerate( slib.findCBMarginRate(conn, _custacct, _custcode,
								"", Lr_TML.getCompsforcerate(), _pdate, "6",Gr_MargRateFlag  ) )  ;
	   		// The cache is filled only on success, so an account with no TML entry is looked up
	   		// again on the next call.
	   		G_tmlcustacct = _custacct ;
 	   		G_tmlcustcode = _custcode ;
 	   		G_tmldate = _pdate ;
	   		G_tmlmargflag = Gr_MargRateFlag ;
	   		G_tmlcontent = Lr_TML ;
	    	return Lr_TML;
			}

	   	Trace.info(this,"fin MM Rate conn="+conn);
			// Reached when the snapshot map is absent or holds no row for the account.
			throw new Exception("** Error ** Not Found Maintenance Margin Rate in TML") ;
	}


/*============================= get_bidprice ===========================================*/
	public BigDecimal get_bidprice( Connection conn, String _sharecode, Date _pdate ) throws Exception 	{
		if( fsutil.eq(G_bidshare, _sharecode) && fsutil.eq(G_biddate, _pdate) ) {
					return G_bidprice;
			}
			BigDecimal bidprice = BigDecimal.ZERO ;
			BigDecimal closeprice = BigDecimal.ZERO ;
		// Bid and close prices come from the temptsp snapshot; a missing entry or null column
		// leaves zero.
		Map<String, TSP> datamap = (Map)DataManager.get("temptsp");
		if(datamap!=null){
			TSP t = datamap.get(_sharecode);
			if(t!=null) {
				bidprice = t.s_bidprice==null?BigDecimal.ZERO:t.s_bidprice;
				closeprice = t.s_closeprice==null?BigDecimal.ZERO:t.s_closeprice;
			}
		}


	   	// The cache key is stored before the price is chosen; every branch below then stores the
	   	// matching G_bidprice.
	   	G_bidshare = _sharecode ;
	   	G_biddate = _pdate ;

	   	log ( "==================>" + "G_USEBIDPRICE : " + G_USEBIDPRICE);
	   	// G_USEBIDPRICE must already be set by prepareTCC2. With "1", a positive bid wins: bid 0
	   	// and close 5.25 give 5.25, bid 5.30 gives 5.30. Any other setting uses the close price.
	   	if ( G_USEBIDPRICE.equals( "1" ) ) {
	   		if ( bidprice.compareTo( BigDecimal.ZERO ) > 0 ){
	   			G_bidprice = bidprice ;
	  		  	return bidprice ;
				}
			else	{
				G_bidprice = closeprice ;
	  		  	return closeprice ;
				}
	   	}	else {
	   		G_bidprice = closeprice ;
				return closeprice ;
			}
	}



/*============================= get_bidprice2 ===========================================*/
	public BigDecimal get_bidprice2( Connection conn, String _sharecode, Date _pdate ) throws Exception 	{
		if( fsutil.eq(G_bidshare2, _sharecode) && fsutil.eq(G_biddate2, _pdate) ) {
				return G_bidprice2;
			}

			BigDecimal bidprice = BigDecimal.ZERO ;
			int count_SP ;
			Date maturitydate ;
			int remainday ;
			String warrentcode = G_Warrent;

				bidprice = BigDecimal.ZERO;
				// Both dates are _pdate, so a notice counts only if its period covers that day.
				ResultSet rs = selectSPShare( conn, _sharecode, _pdate, _pdate );
				try{
					// The key is set before the work; the catch block clears G_bidshare2 so a
					// failed call is not served from cache.
					G_bidshare2 = _sharecode ;
	   			G_biddate2 = _pdate ;

					if (rs.next()){
	   				count_SP = rs.getInt("num");
	   				// Any C or SP notice on the date makes the price zero.
	   				if ( count_SP > 0 ) {
								G_bidprice2 = BigDecimal.ZERO ;
								return BigDecimal.ZERO ;
							}

						share = slib.getSharecodeInfo(conn, _sharecode);
						String sharetype = share.getSharetype();
						// Only share types listed in G_Warrent are tested against their maturity
						// date.
						if ( butil.isInset(warrentcode, sharetype) ){
							maturitydate = null;
							ResultSet rs_tnst = selectTNST(conn, _sharecode);
							if(rs_tnst.next())
								maturitydate = rs_tnst.getDate("s_maturitycontrdate");
							rs_tnst.close();

							if (maturitydate != null){
								// The bank-day count from butil.getBankDay between maturity and
								// pricing date must reach 365; below that the price is zero, and a
								// null maturity skips the test.
								remainday  = butil.getBankDay( maturitydate, _pdate, false );
								if ( remainday < 365 ) {
									G_bidprice2 = BigDecimal.ZERO ;
									return BigDecimal.ZERO ;
								}
							}
						}



						// Shares whose board is not L are priced through get_bidprice with a null
						// share code instead of their own.
						String _board = slib.getSharecodeInfo(conn, _sharecode).getBoard();
						if ( !butil.isInset(_board,"L") )
						    _sharecode = null ;
						bidprice = get_bidprice( conn, _sharecode, _pdate );
				}

			}catch (Exception ex){
				G_bidshare2 = null ;
				throw ex;
			}finally{
				try{ rs.close(); }catch (Exception ignore){}
			}
		// Also reached when the count query returns no row, which stores and returns zero.
		G_bidprice2 = bidprice ;
		return bidprice;
	}

//-------------------------------------------------------------------
//  function : get_closeprice
//
//------------------------------------------------------------------
	public BigDecimal get_closeprice( Connection conn, String _sharecode, Date _pdate ) throws Exception 	{

	   	// A repeat of the same share and date returns the cached price without any lookup.
	   	if( fsutil.eq(G_sharecode,_sharecode) && fsutil.eq(G_closedate, _pdate) ) {
					return G_closeprice;
			}

	   	// When only the date differs for the same share, the price already held is returned and
	   	// only G_closedate moves.
	   	if( ! fsutil.eq(G_sharecode,_sharecode) )	{
				// Dates before PS.KNDATE use the TSP snapshot; later dates query the temp share
				// table.
				if ( fsutil.lt( _pdate, PS.KNDATE) ) {
					G_closeprice = getClosePrice(conn, _sharecode, _pdate );
			    } else {
						G_closeprice = getClosePriceTST( conn, _sharecode ) ;
			    }
					if( G_closeprice == null ) G_closeprice = BigDecimal.ZERO ;
			}
	   	G_sharecode = _sharecode ;
	   	G_closedate = _pdate ;
	   	return G_closeprice ;
	}
//-------------------------------------------------------------------
//  function : initial
//
//-------------------------------------------------------------------

	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		// PS must be set first because the new StockLibrary and prepareTCC2 both read it.
		PS = _ps;
		slib = new StockLibrary(getGlobal(), PS);
		slib.obtain(this);
		prepareTCC2(conn);
	}

	public void optimize(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) throws Exception {
		// Both snapshots are built at the post date and replace any earlier contents.
		createTML(conn,getPostdate());
		createTSP(conn,getPostdate());
	}
	public void prepareTCC2(Connection conn) {

		// The setting comes from TCC2 under USEBIDPRICE and CB at PS.KNDATE; a null or empty value
		// falls back to "1", which makes get_bidprice prefer a positive bid.
		G_USEBIDPRICE = dblib.getTCC2String( conn, "USEBIDPRICE", "CB", PS.KNDATE ) ;
		if( G_USEBIDPRICE == null || fsutil.eq(G_USEBIDPRICE, "") ) {
				G_USEBIDPRICE = "1" ;
			}
	}

}
