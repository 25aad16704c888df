package com.fs.sba.postlib;
import com.fs.bean.misc.Trace;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.MXRDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBXP210S1 extends SBAPostUnit
{

	/* value lib */
	private StockLibrary slib = new StockLibrary();
	private CustomerLibrary custlib = new CustomerLibrary();

	/* record */
	private SharecodeContent share = null;

	/* Refer General */
	private GenerateRefer grefer = GenerateRefer.getInstance();

	private SBTP011S6 sbtp011_6 = null;
	private SBTP410S1 post_mcq = null;

	/* message */
	private BigDecimal G_zero = BigDecimal.ZERO;
	private String G_msg = "";
	private String G_TAX_reftype = "TX";
	
	/* system */
	private String G_XI_SHARETYPE = null; /* share type process for corporate */
	private String G_XRPortTaxExempt = "0"; /* 0=ForceCalOddlot, 1=NotForceCalOddlot */

	/*===================================================================*/
	/* SBXP210 : Procedure Method */
	/*===================================================================*/

	/**
	 * xroddlot_byscr : post cash odd lot
	 * @return the last customer trans type used, or null if nothing was posted
	 * @throws Exception
	 */
	public String xroddlot_byscr(Connection conn, Connection refconn, String _sharecode, Date _xdate, int _seqno, Date _pdate) throws Exception
	{
		/* local */
		TXRDContent Lr_TXRD = new TXRDContent(); Lr_TXRD.init(getGlobal());
		MXRDContent Lr_MXRD = new MXRDContent(); Lr_MXRD.init(getGlobal());
		String _oldaccount = null;
		String _transtype2 = null;
		String _subtype = null;
		String _gencndnflag = null;
		String _trxbranch = null;
		String _trxmktid = null;
		String _trxsettleid = null;
		String _trxteamid = null;
		String _custtype = null;
		String _custacct = null;
		String _custcode = null;
		String _account = null;
		String _sharetype = null; /* share type */
		String _tt2cust = null; /* trans type for customer */
		Date _taxdate = null;
		String _tempdate = null;
		_tempdate = bformat.formatDate(_pdate, "yyyyMMdd"); 
		// The tax period start comes from the yyyyMMdd posting date: flag "0" keeps the first six
		// characters and adds "01" (first of the month), flag "1" keeps the year and adds "0101"
		// (first of the year), and any other flag keeps the posting date.
		if (fsutil.eq(PS.TaxPeriodFlag, "0"))
		{
			_tempdate = _tempdate.substring(0,6) + "01"; //YYYYMM01
		}
		else if (fsutil.eq(PS.TaxPeriodFlag, "1"))
		{
			_tempdate = _tempdate.substring(0,4) + "0101"; //YYYY0101
		}
		_taxdate = fsutil.getSQLDate(_tempdate);

		/* read sharecode information*/
		share = slib.getSharecodeInfo(conn, _sharecode);
		
		/* get share type */
		_sharetype = share.getSharetype();
		
		/* check on corporate */
		if (butil.isInset(_sharetype, G_XI_SHARETYPE))
		{
			_tt2cust = "2";
		}
		else
		{
			_tt2cust = "1";
		}

		/*********************************************
		 * Post Odd Lot Cash / Stop Odd Lot Dividend *
		 *********************************************/

		/* select txrd2 */
		ResultSet rs_txrd = C_SelTXRD21(conn, _sharecode, _xdate, _seqno);
		while (rs_txrd.next())
		{
			Lr_TXRD.fetchResult(rs_txrd);
			// Only rows whose odd-lot pay date equals the posting date are processed.
			if (fsutil.eq(Lr_TXRD.getOddpaydate(), _pdate))
			{
				G_msg = "Program running Post Cash of Odd Lot Transaction";
				dumpLog(G_msg); Trace.info(G_msg);
				
				// Only rows without an odd reference date are posted. The next lines set that date
				// and save it, so a second run on the same pay date skips the row.
				if (Lr_TXRD.getOddrefdate() == null)
				{
					_oldaccount = null;		// for get min XR ref mxr	
					_trxbranch = null;
					_trxmktid = null;
					_trxsettleid = null;
					_trxteamid = null;

					/* update TXRD */
					Lr_MXRD = new MXRDContent(); Lr_MXRD.init(getGlobal());
					Lr_TXRD.setOddreftype("XR");
					Lr_TXRD.setOddrefdate(Lr_TXRD.getXdate());
					// The XR reference is keyed on the XR date, not the posting date.
					Lr_TXRD.setOddrefno(grefer.generateRefNo("#####", "XR", Lr_TXRD.getXdate().toString()));
					Ex_UpdTXRD3(conn, Lr_TXRD);
					
					/* select mxrd */
					ResultSet rs_mxrd = C_SelMXRDodd1(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_TXRD.getSeqno());
					while (rs_mxrd.next())
					{
						Lr_MXRD.fetchResult(rs_mxrd);
						/* get min XR refno for odd lot */
						if ((_oldaccount == null) || (!fsutil.eq(_oldaccount, Lr_MXRD.getAccount())))
						{
							ResultSet rs_min = C_SelMinMXR(conn, Lr_MXRD.getSharecode(), Lr_MXRD.getXdate(), Lr_MXRD.getAccount());
							if ((rs_min!=null) && (rs_min.next()))
							{
								_trxbranch = rs_min.getString("s_trxbranch");
								_trxmktid = rs_min.getString("s_trxmktid");						
								_trxsettleid = rs_min.getString("s_trxsettleid");
								_trxteamid = rs_min.getString("s_trxteamid");
							}
							rs_min.close();
							_oldaccount = Lr_MXRD.getAccount();
						}

						/* Post Amount> 0 */
						if (fsutil.gt(Lr_MXRD.getOddcompamt(), G_zero))
						{
							G_msg = "Read MXRD Account ["+Lr_MXRD.getAccount()+"] OddCompAMT ["+Lr_MXRD.getOddcompamt()+"]";
							dumpLog(G_msg);
							
							/* set transtype2 by normal corporate bizz */
							_transtype2 = _tt2cust;
							_subtype = "0";
							
							custlib = new CustomerLibrary(getGlobal(), Lr_MXRD.getCustcode());
							_gencndnflag = custlib.getCustomerFlagString(conn
													, "EQUITYTRADE"
													, "AUTOGENCNDN"
													, null);
							// When the customer has no AUTOGENCNDN flag, it counts as "1" and the
							// credit/debit note is generated.
							if (_gencndnflag == null)
							{
								_gencndnflag = "1";
							}
							/* call sbxp210_mov_mxrd2jcdd */
							if (fsutil.eq(_gencndnflag, "1"))
							{
								dumpLog("Begin Gen JCDD&JCDM");
								JCDDContent Lr_JCDD = sbxp210_mov_mxrd2jcdd(conn
																		, refconn
																		, Lr_MXRD
																		, _subtype
																		, _transtype2
																		, Lr_TXRD.getOddpaydate()
																		, _pdate
																		, Lr_TXRD.getOddreftype()
																		, Lr_TXRD.getOddrefdate()
																		, Lr_TXRD.getOddrefno()
																		, _trxbranch
																		, _trxmktid
																		, _trxsettleid
																		, _trxteamid);
								/* create cndn */
								_custtype = Lr_JCDD.getCusttype();
								_custacct = Lr_JCDD.getCustacct();
								_custcode = Lr_JCDD.getCustcode();
								_account = Lr_JCDD.getAccount();
								/* sbtp011_6.maingencustcndn */
								JCDMContent Lr_JCDM = sbtp011_6.maingencustcndn(conn
																			, refconn
																			, _pdate
																			, _custtype
																			, _custacct
																			, _custcode
																			, "3"
																			, null
																			, null
																			, null);
								/* link cndn ref to MXRD */
								Lr_MXRD.setOddcdreftype(Lr_JCDM.getCdreftype());
								Lr_MXRD.setOddcdrefdate(Lr_JCDM.getCdrefdate());
								Lr_MXRD.setOddcdrefno(Lr_JCDM.getCdrefno());
								dumpLog("End Gen JCDD&JCDM");
							}
							/* org account */
							if (!fsutil.eq(_account, Lr_MXRD.getAccount()))
							{
								Lr_MXRD.setOrgaccount(_account);
							}
							
							/* tax refno */
							if (((!fsutil.eq(Lr_MXRD.getCusttype(), "5")) || 
								((fsutil.eq(Lr_MXRD.getCusttype(), "5")) && (fsutil.eq(G_XRPortTaxExempt, "0")) )) 
								&& 
								(fsutil.gt(Lr_MXRD.getOddcomptax(), G_zero)))
							{
								Lr_MXRD.setOddtaxreftype(G_TAX_reftype);
								Lr_MXRD.setOddtaxrefdate(_taxdate);
								// The tax reference is keyed on the period start date, so all
								// odd-lot tax in one month or year shares one TX numbering series.
								Lr_MXRD.setOddtaxrefno(grefer.generateRefNo("####", G_TAX_reftype, _taxdate.toString()));	
							}
							/* update MXRD*/
							Ex_UpdMXRD9(conn, Lr_MXRD, _pdate);
						}// mxrd 
					}
					rs_mxrd.close();
					dumpLog("Post MCQ");
					// MCQ is generated once per posted TXRD row, after all its MXRD rows are
					// updated.
					post_mcq.genarateMCQ(conn, _pdate, "1");
					dumpLog("End Post MCQ");
				}
			}
		}
		rs_txrd.close();

		return _transtype2;
	}

	/**
	 * xrtrade_byscr : post trade
	 * @throws Exception
	 */
	public void xrtrade_byscr(Connection conn, Connection refconn, String _sharecode, Date _xdate, int _seqno, Date _pdate) throws Exception
	{
		/* local */
		TXRDContent Lr_TXRD = new TXRDContent(); Lr_TXRD.init(getGlobal());
		Date _closedate = null;

		/*******************
		 * Post Trade Date *
		 ******************/

		/* select txrd */
		ResultSet rs_txrd = C_SelTXRD21(conn, _sharecode, _xdate, _seqno);
		while (rs_txrd.next())
		{
			Lr_TXRD.fetchResult(rs_txrd);
			// Only rows whose XR trade date equals the posting date are posted.
			if (fsutil.eq(Lr_TXRD.getXtradedate(), _pdate))
			{
				G_msg = "Program running Post Trade Stock XR Transaction";
				dumpLog(G_msg);
				
				/* read close date by old sharecode */
				_closedate = C_SelTXR3(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate());
				
				/* update sharedate */
				if (fsutil.eq(PS.XShareDateFlag, "0"))
				{	// xtradedate
					Lr_TXRD.setRxrefdate(Lr_TXRD.getXtradedate());
				}
				else
				{	// xdate
					Lr_TXRD.setRxrefdate(Lr_TXRD.getXdate());
				}

				/* post avg cost */
				if (fsutil.eq(Lr_TXRD.getNewsharecode(), Lr_TXRD.getSharecode()))
				{
					// Average cost is posted only when the share code is unchanged and
					// XAvgPriceFlag is "2".
					if (fsutil.eq(PS.XAvgPriceFlag, "2"))
					{
						sbxp210_post_avgcost_unit(conn, refconn, Lr_TXRD, _pdate, _closedate);
					}
				}
				
				/* post trade stock xr */
				sbxp210_post_1Xto0X(conn, refconn, Lr_TXRD, _pdate, "1");
					
				/* update MCSM */
				Ex_UpdMCSM2(conn, Lr_TXRD.getNewsharecode());
			}
		}
		rs_txrd.close();
	}


}
