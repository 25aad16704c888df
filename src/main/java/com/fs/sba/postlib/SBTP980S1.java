/*
 * Applies a customer's monthly net interest (interest minus tax from a JPI record)
 * first-in-first-out against the customer's outstanding DN notes. The entry point is
 * net_fifo_monthly_interest. It reads JCDM note headers oldest first and takes as much of each
 * note's remainder as the interest still covers. For each note it writes a JCQ and a JRPM row
 * under a fresh RV reference. It then spreads the same amount over that note's JCDD lines,
 * updating each line and writing one JRPD row per line. initial sets PS, which the final margin
 * check reads, and replaces alib with one built from the global bean.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JPIContent;
import com.fs.dev.smart.db.JRPDContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBTP980S1 extends SBAPostUnit 
{
	// Instance Field Declaration
	private AccountLibrary alib = new AccountLibrary();
    /**
     * Shared generator for the RV reference numbers; one number is drawn per note that receives
     * interest.
     */
    private GenerateRefer grefer = GenerateRefer.getInstance();

	/**
	 * Shared zero, used both as the starting value for amounts and in every zero comparison.
	 */
	private BigDecimal G_zero = BigDecimal.ZERO;
	/**
	 * Scratch log text, overwritten by each step before it is traced and dumped.
	 */
	private String G_msg=null;

	// Constructor Section
	public SBTP980S1()
	{
		// Passes a null global bean, so getGlobal returns null unless setGlobalBean is called
		// afterwards.
		this(null);
	}
	
	public SBTP980S1(GlobalBean global)
	{
		super("SBTP980S1");
		setGlobalBean(global);
	}
	
	// [SQL]	
	// -----------------------------------------------------------
	// SelJCDD
	// -----------------------------------------------------------
	private ResultSet C_SelJCDD(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception
	{
		// Returns the detail lines of one note, keyed by type, date and number, with the same
		// transtype2 '4' filter used for headers; the caller must close the result set.
		KnSQL knsql=new KnSQL(this);
		//--------------------------------------------
		knsql.append("select * ");
		knsql.append("  from jcdd " ); 
		knsql.append(" where s_cdrefdate  = ?s_cdrefdate "); 
		knsql.append("   and s_cdrefno    = ?s_cdrefno "); 
		knsql.append("   and s_cdreftype  = ?s_cdreftype "); 
		knsql.append("   and s_transtype2 = '4' "); 
		
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.setParameter("s_cdreftype",_cdreftype);

		return knsql.executeQuery(conn);
	}

	// [SQL]	
	// -----------------------------------------------------------
	// SelJCDM
	// -----------------------------------------------------------
	private ResultSet C_SelJCDM(Connection conn, String _custacct, String _custcode, Date _cdrefdate) throws Exception
	{
		// Orders by note date ascending, which is what makes the application FIFO. The strict
		// less-than leaves a note dated on the posting date itself untouched, and only notes with
		// a positive due remainder are returned.
		KnSQL knsql=new KnSQL(this);
		//--------------------------------------------
		knsql.append("select * "); 
		knsql.append("  from jcdm "); 
		knsql.append(" where s_custacct     = ?s_custacct "); 
		knsql.append("   and s_custcode     = ?s_custcode "); 
		knsql.append("   and s_cdreftype    = 'DN' "); 
		knsql.append("   and s_cdrefdate    < ?s_cdrefdate "); 
		knsql.append("   and s_transtype2   = '4' "); 
		knsql.append("   and s_dueremainamt > 0 "); 
		knsql.append(" order by s_cdrefdate "); 
		
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		
		return knsql.executeQuery(conn);
	}

	/**
	 * Writes back the three remainders of one detail line, matched on the note key plus s_cdseqno
	 * so that only that line changes.
	 */
	private ResultSet Ex_UpdJCDD(Connection conn, JCDDContent Lr_JCDD) throws Exception
	{
		KnSQL knsql=new KnSQL(this);
		//--------------------------------------------
		knsql.append("update jcdd ");
		knsql.append("   set s_remainamt        = ?s_remainamt, ");
		knsql.append("       s_dueremainamt     = ?s_dueremainamt, ");
		knsql.append("       s_chqpassremainamt = ?s_chqpassremainamt ");
		knsql.append(" where s_cdrefdate        = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno          = ?s_cdrefno ");
		knsql.append("   and s_cdreftype        = ?s_cdreftype ");
		knsql.append("   and s_cdseqno          = ?s_cdseqno ");
		
		knsql.setParameter("s_remainamt",Lr_JCDD.getRemainamt()); 
		knsql.setParameter("s_dueremainamt",Lr_JCDD.getDueremainamt()); 
		knsql.setParameter("s_chqpassremainamt",Lr_JCDD.getChqpassremainamt()); 
		knsql.setParameter("s_cdrefdate",Lr_JCDD.getCdrefdate()); 
		knsql.setParameter("s_cdrefno",Lr_JCDD.getCdrefno()); 
		knsql.setParameter("s_cdreftype",Lr_JCDD.getCdreftype()); 
		knsql.setParameter("s_cdseqno",Lr_JCDD.getCdseqno()); 
		return knsql.executeQuery(conn);
	}

	/**
	 * Writes back the three remainders of a note header, matched on type, date and number only.
	 */
	private ResultSet Ex_UpdJCDM(Connection conn, JCDMContent Lr_JCDM) throws Exception
	{
		KnSQL knsql=new KnSQL(this);
		//--------------------------------------------
		knsql.append("update jcdm ");
		knsql.append("   set s_remainamt        = ?s_remainamt, ");
		knsql.append("       s_dueremainamt     = ?s_dueremainamt, ");
		knsql.append("       s_chqpassremainamt = ?s_chqpassremainamt ");
		knsql.append(" where s_cdrefdate        = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno          = ?s_cdrefno ");
		knsql.append("   and s_cdreftype        = ?s_cdreftype ");
		
		knsql.setParameter("s_remainamt",Lr_JCDM.getRemainamt()); 
		knsql.setParameter("s_dueremainamt",Lr_JCDM.getDueremainamt()); 
		knsql.setParameter("s_chqpassremainamt",Lr_JCDM.getChqpassremainamt()); 
		knsql.setParameter("s_cdrefdate",Lr_JCDM.getCdrefdate()); 
		knsql.setParameter("s_cdrefno",Lr_JCDM.getCdrefno()); 
		knsql.setParameter("s_cdreftype",Lr_JCDM.getCdreftype()); 
		return knsql.executeQuery(conn);
	}

	/**
	 * Empty hook that initial calls during setup.
	 */
	private void prepareTCC2(Connection conn) throws Exception
	{
		// nothing to prepare
	}

	/**
	 * Builds the receipt row that ties the RV reference to one note for the amount applied. Its
	 * settle, effective and clearing dates are all the last day of the posting month.
	 */
	private void sbtp980_create_jcq(Connection     conn
	                               ,Connection     refconn
	                               ,JCDMContent    Lr_JCDM
	                               ,BigDecimal     fifo_amt
	                               ,String         _rpreftype
	                               ,Date           _rprefdate
	                               ,String         _rprefno
	                               ,Date           _pdate) throws Exception
	{
		TRXContent trx;
		JCQContent Lr_JCQ = new JCQContent();
		Lr_JCQ.init(getGlobal());


		G_msg = "Create JCQ";
		Trace.info(G_msg); 
		dumpLog(G_msg);
		
        Lr_JCQ.setRpreftype  (_rpreftype);
        Lr_JCQ.setRprefdate  (_rprefdate);
        Lr_JCQ.setRprefno    (_rprefno);
	    Lr_JCQ.setCdreftype  (Lr_JCDM.getCdreftype());
	    Lr_JCQ.setCdrefdate  (Lr_JCDM.getCdrefdate());
	    Lr_JCQ.setCdrefno    (Lr_JCDM.getCdrefno());
	    Lr_JCQ.setCusttype   (Lr_JCDM.getCusttype());
	    Lr_JCQ.setCustacct   (Lr_JCDM.getCustacct());
	    Lr_JCQ.setCustcode   (Lr_JCDM.getCustcode());
	    Lr_JCQ.setAccount    (Lr_JCDM.getAccount());
	    Lr_JCQ.setSettledate (fsutil.getLastDateOfMonth(_pdate));
	    Lr_JCQ.setEffdate    (Lr_JCQ.getSettledate());
	    Lr_JCQ.setClearingdate(Lr_JCQ.getSettledate());
		
		// Must run before getReceiveInfo, since it loads the receive and pay info read on the next
		// line.
		alib.loadRecPayInfo(conn,Lr_JCQ.getAccount());
        Lr_JCQ.setClearbankcode(alib.getReceiveInfo("TRADE").getClearbankcode());
		
        Lr_JCQ.setPaytype    ("28");
		Lr_JCQ.setTotalamt   (fifo_amt);
		Lr_JCQ.setUseamt     (fifo_amt);
		Lr_JCQ.setUserid     ("9999999999");
		Lr_JCQ.setUserbranch ("00");
		Lr_JCQ.setPostflag   ("1");
		Lr_JCQ.setPostdate   (_pdate);							

		// Transaction branch, market, settle and team codes are resolved from the note's account
		// and market as of the posting date.
		trx = alib.getTrxInfo(conn,Lr_JCDM.getAccount(),Lr_JCDM.getXchgmkt(),_pdate);
		Lr_JCQ.setTrxbranch    (trx.getTrxbranch());     
		Lr_JCQ.setTrxmktid    (trx.getTrxmktid());     
		Lr_JCQ.setTrxsettleid    (trx.getTrxsettleid());     
		Lr_JCQ.setTrxteamid    (trx.getTrxteamid());     
		Lr_JCQ.insert(conn);
	}

	/**
	 * Writes one payment-detail row per JCDD line, carrying that line's own ref key and seqno. The
	 * amount is what was applied to the line, which is zero when the line had no positive
	 * remainder.
	 */
	private void sbtp980_create_jrpd(Connection conn
	                                ,Connection refconn
	                                ,JCDDContent Lr_JCDD
	                                ,BigDecimal  fifo_amt
	                                ,String      _rpreftype
	                                ,Date        _rprefdate
	                                ,String      _rprefno
	                                ,int         _seqno
	                                ,Date        _pdate) throws Exception
	{
		TRXContent trx;
		JRPDContent Lr_JRPD = new JRPDContent();
		Lr_JRPD.init(getGlobal());

		G_msg = "Create JRPD";
		Trace.info(G_msg); 
		dumpLog(G_msg);
		
        Lr_JRPD.setRpreftype  (_rpreftype);
        Lr_JRPD.setRprefdate  (_rprefdate);
        Lr_JRPD.setRprefno    (_rprefno);
	    Lr_JRPD.setReftype    (Lr_JCDD.getReftype());
	    Lr_JRPD.setRefdate    (Lr_JCDD.getRefdate());
	    Lr_JRPD.setRefno      (Lr_JCDD.getRefno());
	    Lr_JRPD.setSeqno      (Lr_JCDD.getSeqno());
		Lr_JRPD.setPayamt     (fifo_amt);
		Lr_JRPD.setXchgmkt    (Lr_JCDD.getXchgmkt());

		trx = alib.getTrxInfo(conn,Lr_JCDD.getAccount(),Lr_JCDD.getXchgmkt(),_pdate);
		Lr_JRPD.setTrxbranch    (trx.getTrxbranch());     
		Lr_JRPD.setTrxmktid    (trx.getTrxmktid());     
		Lr_JRPD.setTrxsettleid    (trx.getTrxsettleid());     
		Lr_JRPD.setTrxteamid    (trx.getTrxteamid()); 		
	
		Lr_JRPD.insert(conn);
	}

	/**
	 * Writes the payment header for one note under the same RV reference as its JCQ row. It is
	 * marked due-posted at the posting date, not yet printed, and effective at month end.
	 */
	private void sbtp980_create_jrpm(Connection conn
	                                ,Connection refconn
	                                ,JCDMContent Lr_JCDM
	                                ,BigDecimal  fifo_amt
	                                ,String      _rpreftype
	                                ,Date        _rprefdate
	                                ,String      _rprefno
	                                ,Date        _pdate) throws Exception
	{
		TRXContent trx;
		JRPMContent Lr_JRPM = new JRPMContent();
		Lr_JRPM.init(getGlobal());


		G_msg = "Create JRPM";
		Trace.info(G_msg); 
		dumpLog(G_msg);
	
        Lr_JRPM.setRpreftype  (_rpreftype);
        Lr_JRPM.setRprefdate  (_rprefdate);
        Lr_JRPM.setRprefno    (_rprefno);
	    Lr_JRPM.setCdreftype  (Lr_JCDM.getCdreftype());
	    Lr_JRPM.setCdrefdate  (Lr_JCDM.getCdrefdate());
	    Lr_JRPM.setCdrefno    (Lr_JCDM.getCdrefno());
    	Lr_JRPM.setTranstype1 (Lr_JCDM.getTranstype1());
    	Lr_JRPM.setTranstype2 (Lr_JCDM.getTranstype2());
	    Lr_JRPM.setCusttype   (Lr_JCDM.getCusttype());
	    Lr_JRPM.setCustacct   (Lr_JCDM.getCustacct());
	    Lr_JRPM.setCustcode   (Lr_JCDM.getCustcode());
	    Lr_JRPM.setAccount    (Lr_JCDM.getAccount());
	    Lr_JRPM.setDuepostflag("1");
	    Lr_JRPM.setDuepostdate(_pdate);
		Lr_JRPM.setPayamt     (fifo_amt);
		Lr_JRPM.setUserid     ("9999999999");
		Lr_JRPM.setUserbranch ("00");
		Lr_JRPM.setPrintflag  ("0");
		Lr_JRPM.setXchgmkt    (Lr_JCDM.getXchgmkt());
		Lr_JRPM.setEffdate    (fsutil.getLastDateOfMonth(_pdate));

		trx = alib.getTrxInfo(conn,Lr_JCDM.getAccount(),Lr_JCDM.getXchgmkt(),_pdate);
		Lr_JRPM.setTrxbranch    (trx.getTrxbranch());     
		Lr_JRPM.setTrxmktid    (trx.getTrxmktid());     
		Lr_JRPM.setTrxsettleid    (trx.getTrxsettleid());     
		Lr_JRPM.setTrxteamid    (trx.getTrxteamid());     

		Lr_JRPM.insert(conn);
	}


	@Override
    public String fetchVersion()
    {
        // Appends this class and its revision tag to the superclass version text, so the result
        // lists every level of the hierarchy.
        return new StringBuilder(String.valueOf(super.fetchVersion())).append(SBTP980S1.class).append("=$Revision: FS-20131218-103040 $\n").toString();
    }

    public void initial(Connection conn,PostSystemValue _ps) throws Exception
    {
    	PS = _ps;
    	alib = new AccountLibrary(getGlobal());
    	prepareTCC2(conn);
    }
	
	/**
	 * Returns the same JPI object it was given, changed in place unless the account type is a
	 * margin type. Each note touched yields one JCQ row, one JRPM row, a header update, and one
	 * JRPD row plus one update per qualifying line.
	 */
	public JPIContent net_fifo_monthly_interest(Connection conn
	                                           ,Connection refconn
	                                           ,JPIContent Lp_JPI
	                                           ,Date _pdate) throws Exception
	{
		JCDMContent Lr_JCDM = new JCDMContent();
		Lr_JCDM.init(getGlobal());
		
		BigDecimal fifo_amt = G_zero;
		BigDecimal _intamt  = G_zero;
    
		String  _rpreftype = null;
		Date    _rprefdate = null;
		String  _rprefno   = null;
		int     _seqno     = 0;
		
		JCDDContent Lr_JCDD = new JCDDContent();
		Lr_JCDD.init(getGlobal());
		
		// Net amount to apply, for example interest 100 less tax 15 gives 85.
		_intamt = Lp_JPI.getIntamt().subtract(Lp_JPI.getInttax());
		
		G_msg = "Net FIFO Monthly Interest";
		Trace.info(G_msg); 
		dumpLog(G_msg);
				
		ResultSet rs_jcdd = null;
        ResultSet rs_jcdm = C_SelJCDM(conn,Lp_JPI.getCustacct(),Lp_JPI.getCustcode(),_pdate);
		try {
		while(rs_jcdm.next())
		{
			Lr_JCDM.fetchResult(rs_jcdm);
			
			// Checked after each fetch, so once the net amount is used up the remaining notes get
			// no rows at all; a zero net amount writes nothing.
			if (fsutil.eq(_intamt,G_zero))
			    break;

        	// The header takes min(remainamt, unapplied interest). Example: with 85 to apply and
        	// notes holding 50 and 60, the first takes 50, leaving 35. The second takes 35,
        	// leaving it 25, and the next fetch then breaks.
        	fifo_amt = Lr_JCDM.getRemainamt().min(_intamt);
            Lr_JCDM.setRemainamt  (Lr_JCDM.getRemainamt().subtract(fifo_amt));
            Lr_JCDM.setDueremainamt(Lr_JCDM.getDueremainamt().subtract(fifo_amt));
            Lr_JCDM.setChqpassremainamt(Lr_JCDM.getChqpassremainamt().subtract(fifo_amt));

            Ex_UpdJCDM(conn,Lr_JCDM);

            _intamt = _intamt.subtract(fifo_amt);
            
			_rpreftype = "RV";
            _rprefdate = _pdate;
			// A fresh number is drawn per note, so each note's JCQ, JRPM and JRPD rows share their
			// own RV key.
			_rprefno   = grefer.generateRefNo("#####", _rpreftype, _rprefdate.toString());
			
            sbtp980_create_jcq(conn,refconn,Lr_JCDM,fifo_amt,_rpreftype,_rprefdate,_rprefno,_pdate);
            sbtp980_create_jrpm(conn,refconn,Lr_JCDM,fifo_amt,_rpreftype,_rprefdate,_rprefno,_pdate);

            // Counter restarted at 1 for each note and advanced once per detail line.
            _seqno = 1;
            // Tracks how much of this note's amount is still to be spread over its lines in result
            // order. Example: 50 over lines holding 30 and 40 gives 30, then 20. Once it reaches
            // zero, later lines with a positive remainder still get a zero-amount update.
            BigDecimal _left = fifo_amt;
            
			rs_jcdd = C_SelJCDD(conn,Lr_JCDM.getCdreftype(),Lr_JCDM.getCdrefdate(),Lr_JCDM.getCdrefno());
			while(rs_jcdd.next())
			{
				Lr_JCDD.fetchResult(rs_jcdd);
				BigDecimal _pay = G_zero;
				if (fsutil.gt(Lr_JCDD.getRemainamt(),G_zero))
                {
                    // Each line takes min(remainamt, amount still unapplied for this note), taken
                    // before any setter runs, and the same amount comes off all three remainders.
                    _pay = Lr_JCDD.getRemainamt().min(_left);
                    Lr_JCDD.setChqpassremainamt(Lr_JCDD.getChqpassremainamt().subtract(_pay));
                    Lr_JCDD.setDueremainamt(Lr_JCDD.getDueremainamt().subtract(_pay));
                    Lr_JCDD.setRemainamt(Lr_JCDD.getRemainamt().subtract(_pay));
                    _left = _left.subtract(_pay);

                    Ex_UpdJCDD(conn,Lr_JCDD);
                }			    
                
 		        // Runs for every line, including lines with no positive remainder, which get a
 		        // zero amount.
 		        sbtp980_create_jrpd(conn,refconn,Lr_JCDD,_pay,_rpreftype,_rprefdate,_rprefno,_seqno,_pdate);
		        _seqno = _seqno + 1;
			}
			// Closes this note's detail cursor before the next header's query opens another one.
			rs_jcdd.close();
		}
		} finally {
			// The nested finally closes the header cursor even if closing the detail cursor
			// throws. It also covers an exception thrown partway through a note.
			try { if (rs_jcdd != null) rs_jcdd.close(); } finally { rs_jcdm.close(); }
		}

        // margin account types keep their interest and tax unchanged
        if (!butil.isInset(Lp_JPI.getCustacct(),PS.CBMARGIN_ACCTYPE)) {
	        // The unapplied remainder replaces the gross interest. Tax is zeroed because the
	        // remainder was computed after tax; in the 85 example it becomes 0.
	        Lp_JPI.setIntamt(_intamt);
	        Lp_JPI.setInttax(G_zero);
        }    
       
     	// Callers receive the same object they passed in.
     	return Lp_JPI;
	}
}
