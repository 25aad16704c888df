/*
 * Reverses mcredit rows flagged as failed by undoing their effects across jea, mar or mcq,
 * mcredit, jcdd, jcdm, jcq, mcbl and hmcbl. post first runs init_val, which reads the bank's
 * CGSYSTEM mode value from tcc2, opens the import file when it is needed and creates the tempjea
 * and temprev work tables. For each bank code, sbrp740s_optimization sets the shared G_ fields and
 * copies the matching open jea rows into tempjea; the queries that follow read those fields, so it
 * must run before any posting step. In mode 1 a pipe-delimited file is loaded into temprev and
 * turned into mcredit rows, while modes 2 and 3 use mcredit rows already present. sbrp740s_forPost
 * then matches each failed mcredit row to a tempjea row by reference and amount, and undoes it,
 * finishing with a rule-reversed recalculation of mcbl and hmcbl balances.
 */
package com.fs.sba.post;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.HMCBLContent;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JEAContent;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.LMARContent;
import com.fs.dev.smart.db.LMCQContent;
import com.fs.dev.smart.db.MARContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.MCREDITContent;
import com.fs.generate.GenerateRefer;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAImport;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SBRP740 extends SBAImport
{
	/**
	 * Shared GenerateRefer instance, used only by sbrp740s_reverse_JCQ_JRPM to draw new RR
	 * reference numbers.
	 */
	private GenerateRefer grefer = GenerateRefer.getInstance();
	private BigDecimal G_ZERO = BigDecimal.ZERO;
	/**
	 * Opened by init_val only when recflag is 1 or 2 and the bank's mode value is "1", which is
	 * also the only path that calls sbrp740s_get_datafile; that method reads and closes it. On
	 * every other path it stays null.
	 */
	private FileInputStream FILE_IN=null;
	private BufferedReader BR=null;
	/**
	 * Set per bank by sbrp740s_optimization: PS.KNDATE in mode 1, the export date otherwise. It is
	 * the post-date filter for C_SelMCREDIT, C_SelJCBL and Ex_UpdMCREDIT, and the start of the
	 * hmcbl range in sbrp740s_post_update_MCBL.
	 */
	private Date G_postdate = null;
	
	/**
	 * Scratch text for log messages only; nothing reads it back.
	 */
	private String prg_msg1;
	/**
	 * G_BANKCODE has two roles: after init_val it holds the tcc2 value stored under
	 * "BANKCODE"+bankcode, which post treats as the mode, and once sbrp740s_optimization runs it
	 * holds the bank code itself. G_cdreftype is DN or CN and G_atstab is the table name mar or
	 * mcq, spliced straight into SQL text.
	 */
	private String G_BANKCODE=null,G_cdreftype=null,G_atstab=null;
	/**
	 * Chosen in sbrp740s_optimization from recflag and mode (CG122 or CG120 for DN, CG132 or CG130
	 * for CN). It filters C_SelMCREDIT, is stamped on new mcredit rows and picks the jea lookup in
	 * sbrp740s_forPost. It is never reset, so a mode value other than 1, 2 or 3 keeps the previous
	 * value.
	 */
	private String G_msgcode=null;
	/**
	 * Rules accepted for the img and adv balance changes. sbrp740s_revRule only produces F+1, F-1,
	 * L+1 or L-1, and all four are in this list.
	 */
	private String Gr_Set_Rule="F1,F+1,F-1,L1,L+1,L-1";
	
	public SBRP740()
	{
		super("SBRP740");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP740");
	}

    /**
     * The process exits with status 1 after an exception, else 0.
     */
    public static void main(String[] args) {
        // With no arguments only the usage text prints and the process still exits with status 0.
        // Any argument starts a run: the poster is created, setConnectionPool(false) is applied,
        // and all arguments go to mainpost.
        try {
            if (args.length > 0) {
            	SBRP740 poster = new SBRP740();
                poster.setConnectionPool(false);
                poster.mainpost(args);
            } else {
                usage();
            }
        } catch (SQLException ex) {
            ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + ex.getErrorCode());
            System.exit(1);
         } catch (Throwable ex) {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
        System.exit(0);
    }
	
	public static void usage()
	{
		usage (SBRP740.class);
		usageInfo ();
	}
	
	public static void usageInfo()
	{
		// The base class prints its shared options first; the lines below add the options this
		// class reads through its property getters.
		SBAImport.usageInfo ();		
		System.out.println ("\t-exportdate yyyymmdd");		
		System.out.println ("\t-effdate    yyyymmdd");
		// post only imports or posts for recflag 1 or 2; for any other value, 4 included, the run
		// stops after init_val has created the work tables.
		System.out.println ("\t-recflag    [1 = (DN) (for EOD1_YYYYMMDD.xls), 2 = (CN) (for EOD2_YYYYMMDD.xls), 4 = (Block)]");
		System.out.println ("\t-bankcode   bankcode");
		System.out.println ("\t-filename   filename");
	}
	
    public String getInformation ()
    {
    	return "Post of SBRP740";
    }
	
	@Override
	public String fetchVersion() 
	{
		// Appends this class and its revision tag to the version text gathered from the base
		// class.
		return super.fetchVersion() + SBRP740.class + "=$Revision: 1.1 $\n";
	}
	
	/**
	 * Both dates are stored as Date objects in the properties map and read back with
	 * getDateProperty; post sets either one to PS.KNDATE when it is unset. The export date selects
	 * the jea batch, and effdate is the latest cdrefdate copied into tempjea.
	 */
	public void setExportdate (Date exportdate) { getProperties ().put ("exportdate", exportdate); }	
    public Date    getExportdate () { return getDateProperty ("exportdate"); }
    
    public void setEffdate (Date effdate) { getProperties ().put ("effdate", effdate); }	
    public Date    getEffdate () { return getDateProperty ("effdate"); }	
    
    /**
     * A recflag of "1" selects DN and mar in sbrp740s_optimization, and any other value selects CN
     * and mcq.
     */
    public void setRecflag (String recflag) { setProperty ("recflag", recflag); }
	public String getRecflag () { return getProperty("recflag");}	
	
    /**
     * The bank code forms the tcc2 key "BANKCODE"+bankcode read by init_val and post.
     */
    public void	   setBcode (String bcode) { setProperty ("bankcode", bcode); }
    public String  getBcode () { return getProperty("bankcode");}
    
    /**
     * The file name is appended to getImportpath() with no separator added, so the import path
     * must end with its own separator.
     */
    public void	   setFilename (String filename) { setProperty ("filename", filename); }
    public String  getFilename () { return getProperty("filename");}
    
    /**
     * Must run before any posting step: it leaves G_BANKCODE holding the mode value, opens FILE_IN
     * when needed and creates both work tables.
     */
    private void init_val(Connection conn) throws Exception
    {
    	G_BANKCODE = dblib.getTCC2String(conn,"BANKCODE" + getBcode(),"CGSYSTEM",PS.KNDATE);
    	log("G_BANKCODE=[" +G_BANKCODE+ "]");
    	
    	// A file is needed only for recflag 1 or 2 with mode "1", the one path in post that calls
    	// sbrp740s_get_datafile.
    	if ((butil.isInset(getRecflag(), "1,2")) && (fsutil.eq(G_BANKCODE, "1") ))
    	{
    		if ( getFilename()==null)
    		{
    			log("Input Filename is null");
    			// A missing file name is logged and abort() is called, and FILE_IN stays null.
    			abort();
    		}
    		else
    		{
    			// If the file does not exist, FileInputStream throws FileNotFoundException, which
    			// leaves post before any table is created.
    			FILE_IN = new FileInputStream(getImportpath()+ getFilename());
    		}
    	}

    	// The work tables are created on every run, even when recflag means nothing will be
    	// posted. tempjea starts empty with jea's columns, and temprev is shaped to hold one file
    	// line per row.
    	Gen_tempjea(conn);
    	create_temprev(conn);
    }
    
    /**
     * Loads the file opened by init_val into temprev with one insert per data line. It returns 1,
     * or 0 when no row was inserted. post does not check the result, so an empty file still goes
     * on to sbrp740s_for_main_call, which then finds no temprev rows and posts only mcredit rows
     * already present for the day.
     */
    private int sbrp740s_get_datafile(Connection conn) throws Exception
	{
		int ret_stat=1,loop,rowin = 0;
		String line = null;
		StringTokenizer st;
		
		try
		{
			log("File Name[" +FILE_IN.toString()+ "]");
            
			// InputStreamReader is given no charset, so the file is decoded with the platform
			// default encoding, and the file must match it.
			BR = new BufferedReader(new InputStreamReader(FILE_IN));
			
			loop = 0;			
			while ((line = BR.readLine())!=null)
            {
				// loop counts every physical line, header and blank lines included. rowin counts
				// only the rows the inserts report.
				loop = loop + 1;
				Trace.debug("loop : " + loop);
				Trace.debug("======lline : "+  line.length());
				// the first line is the header; a blank line holds no row
                if (loop > 1 && line.trim().length() > 0)
                {
                	// Each data line holds twelve "|"-separated fields in temprev order.
                	// StringTokenizer skips empty fields, so a blank field shifts every later
                	// value. A short line throws, which ends the import and stops the run before
                	// anything is posted.
                	st = new StringTokenizer(line,"|");
                	// insert_temprev builds a new statement object for each line, so parameter
                	// values are set afresh from that line's tokens.
                	KnSQL knsql = insert_temprev(conn);
					knsql.setParameter("s_no",				st.nextToken());
					knsql.setParameter("s_settlementdate",	st.nextToken());
					knsql.setParameter("s_debitacctno",		st.nextToken());
					knsql.setParameter("s_debitacctname",	st.nextToken());
					knsql.setParameter("s_creditacctno",	st.nextToken());
					knsql.setParameter("s_creditacctname",	st.nextToken());
					knsql.setParameter("s_currency",		st.nextToken());
					knsql.setParameter("s_transamount",		st.nextToken());
					knsql.setParameter("s_tradingdate",		st.nextToken());
					knsql.setParameter("s_remark",			st.nextToken());
					knsql.setParameter("s_brokerrefer",		st.nextToken());
					knsql.setParameter("s_resultstatus",	st.nextToken());
				    rowin += knsql.executeUpdate(conn);	 
                }
            }
			
			BR.close();
            FILE_IN.close();
            
            // A file holding only a header, or nothing at all, is logged and gives 0 rather than
            // an exception.
            if (rowin ==0)
            {
            	log("No data to import");
            	ret_stat=0;
            }
		}
		catch (Exception ex)
		{
			// Any read or insert failure is traced and rethrown, so post stops before
			// sbrp740s_for_main_call runs.
			ret_stat = 0;
			Trace.error(ex);
			throw ex;
		}
		finally
		{
			// These repeat the closes from the success path. Closing an already closed
			// BufferedReader or FileInputStream has no effect, and any error here is swallowed so
			// it cannot hide the original exception.
			try
			{
				if (BR   !=null) { BR.close(); }
		
			}
			catch (Exception e){}
			try
			{
				if (FILE_IN!=null) {	FILE_IN.close();	}
			}
			catch (Exception e){}
		}
		return ret_stat;
	}
    
    /**
     * Entry point for one run. It returns 0 on every path that reaches the end, and failures leave
     * as exceptions.
     */
    public int post(Connection conn,Connection refconn,String userid,String userbranch)throws Exception	
	{
		log("Post with user id [" +userid+ "]  branch [" +userbranch+ "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		if (getExportdate()==null)
		{
			setExportdate(PS.KNDATE);
		}
		
		if (getEffdate()==null)
		{
			setEffdate(PS.KNDATE);
		}
		
		// init_val must run before the branch below so that G_BANKCODE holds the tcc2 mode value
		// when it is tested.
		init_val(conn);
	    
		String d_colname=null,d_colval=null;
		int leng_colname=0;
		if (butil.isInset(getRecflag(), "1,2"))
		{
			// A null mode value means no single bank applies, so every tcc2 CGSYSTEM row whose
			// name starts with BANKCODE is processed in turn.
			if (G_BANKCODE==null)
			{
				prg_msg1 = "*** Start Loop CG for each bankcode " + BeanUtility.getCurrentTimestamp() + "...";
				log(prg_msg1);
				
				ResultSet rs_tcc2 = C_CGbankcode(conn);
				while (rs_tcc2.next())
				{
					d_colname = rs_tcc2.getString("s_colname");
					d_colval  = rs_tcc2.getString("s_colval");
					leng_colname = d_colname.length();
					// Strips the eight-character "BANKCODE" prefix, so a column name BANKCODE014
					// gives bank code 014.
					G_BANKCODE	= d_colname.substring(8,leng_colname);
					
					// In this loop a bank with mode "1" only has tempjea filled and then cleared,
					// because the file import runs only in single-bank mode; banks with mode 2 or
					// 3 are posted.
					sbrp740s_optimization(conn,G_BANKCODE,d_colval);
					
					if (butil.isInset(d_colval, "2,3"))
					{
						sbrp740s_forPost(conn,G_BANKCODE);
					}
					
					// tempjea is emptied after each bank so the next bank's lookups cannot match
					// rows copied for an earlier one.
					delete_tempjea(conn);	
				}
				rs_tcc2.close();
				
				prg_msg1 = "*** End Loop CG" +"bankcode " + BeanUtility.getCurrentTimestamp() + "...";
				log(prg_msg1);
		    }
            else
            {
            	// The mode value is saved here because sbrp740s_optimization overwrites G_BANKCODE
            	// with the bank code itself.
            	String _bankcode = G_BANKCODE;
            	
            	d_colname = "BANKCODE" + getBcode();
            	// Reads the same tcc2 key as init_val, so d_colval is the same mode value held in
            	// _bankcode.
            	d_colval = dblib.getTCC2String(conn,d_colname,"CGSYSTEM",PS.KNDATE);
            	
				sbrp740s_optimization(conn,getBcode(),d_colval);
				
				// Mode "1" imports the file, checks it and posts it. Modes 2 and 3 post mcredit
				// rows already present. Any other value only fills and clears tempjea.
				if (_bankcode.equals("1"))
				{
					sbrp740s_get_datafile(conn);
					sbrp740s_for_main_call(conn,getBcode(),getExportdate());
				}
				else if (butil.isInset(_bankcode, "2,3"))
				{
					sbrp740s_forPost(conn,getBcode());
				}
				
				delete_tempjea(conn);	
            }
		}
		
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		return 0;
	}
	
	/**
	 * Must be called once per bank before any lookup or posting, because it sets every shared G_
	 * field those steps read. For example, recflag "2" with mode "3" gives G_msgcode CG130,
	 * G_cdreftype CN, G_atstab mcq and G_postdate equal to the export date.
	 */
	private void sbrp740s_optimization(Connection conn,String _colval,String _dcolval) throws Exception
	{
		G_BANKCODE = _colval;
		G_postdate = getExportdate();
		
		if (_dcolval.equals("1"))
		{
			G_postdate = PS.KNDATE;
		}
		else if (butil.isInset(_dcolval,"2,3"))
		{
			G_postdate = getExportdate();
		}
		
		if (getRecflag().equals("1"))
		{
			if (_dcolval.equals("1"))
			{
				G_msgcode  = "CG122";
			}
			else if (butil.isInset(_dcolval,"2,3"))
			{
				G_msgcode  = "CG120";
			}
			G_cdreftype= "DN";
			G_atstab   = "mar";
		}
		else
		{
			if (_dcolval.equals("1"))
			{
				G_msgcode  = "CG132";
			}
			else if (butil.isInset(_dcolval,"2,3"))			
			{
				G_msgcode  = "CG130";
			}
			G_cdreftype= "CN";
			G_atstab   = "mcq";
		}
		
		// Copies only the jea rows for this bank and export date with the chosen DN or CN type, a
		// cdrefdate on or before effdate and no return date. Ex_UpdJEA sets s_returndate, so rows
		// already reversed by an earlier run are left out. select * works because Gen_tempjea
		// built tempjea from jea's own columns.
		String tempjea = getTableName(conn, "tempjea");
		KnSQL knsql = new KnSQL(this);
		knsql.append(" insert into "+tempjea+" ");
		knsql.append(" select * ");
		knsql.append("   from jea ");
		knsql.append("  where s_cbankcode  = ?bankcode ");
		knsql.append("    and s_exportdate = ?exportdate ");
		knsql.append("    and s_cdrefdate <= ?cdrefdate ");
		knsql.append("    and s_cdreftype  = ?cdreftype ");
		knsql.append("    and s_returndate is null ");
		knsql.setParameter("bankcode",G_BANKCODE);
		knsql.setParameter("exportdate",getExportdate());
		knsql.setParameter("cdrefdate",getEffdate());
		knsql.setParameter("cdreftype",G_cdreftype);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Every temprev row must carry a settlement date equal to the export date. A mismatch is
	 * logged and abort() is called. Rows are read in whatever order the database returns, since
	 * C_SelTEMPREV has no ORDER BY. Once all rows are in mcredit they are posted, and temprev is
	 * dropped only on this path.
	 */
	private void sbrp740s_for_main_call(Connection conn,String _bankcode,Date _exportdate) throws Exception
	{
		log("# Step Import ");
		ResultSet rs_temprev = C_SelTEMPREV(conn);
		while (rs_temprev.next())
		{
			if (fsutil.eq(rs_temprev.getDate("s_settlementdate"),_exportdate))
			{
				sbrp740s_insertMCREDIT(conn,_bankcode,rs_temprev);
			}
			else
			{
				prg_msg1 = "Error!! Settlement Date[" +bformat.formatDate(rs_temprev.getDate("s_settlementdate"),"yyyyMMdd")+ "] is not eq Export Date[" +bformat.formatDate(_exportdate,"yyyyMMdd")+ "]";
				log(prg_msg1);
				abort();
			}
		}
		rs_temprev.close();
		
		sbrp740s_forPost(conn,_bankcode);
		drop_temprev(conn);
	}
	
	/**
	 * Builds and inserts one mcredit row from the current temprev row. It is reached only in mode
	 * 1, where G_postdate equals PS.KNDATE, so the row's post date matches what C_SelMCREDIT asks
	 * for later in the same run.
	 */
	private void sbrp740s_insertMCREDIT(Connection conn,String _bankcode,ResultSet rs_temprev) throws Exception
	{
		MCREDITContent mcredit_rec = new MCREDITContent();
		mcredit_rec.init(getGlobal());
		
		mcredit_rec.setMsgcode(G_msgcode);
		
		// The broker refer must be at least 17 characters: 0-1 are the type, 3-10 are the date
		// text passed to fsutil.getSQLDate, and 12-16 are the number; characters 2 and 11 are
		// skipped. A shorter value throws StringIndexOutOfBoundsException.
		String _rpreftype = rs_temprev.getString("s_brokerrefer").substring(0,2);
		Date   _rprefdate = fsutil.getSQLDate(rs_temprev.getString("s_brokerrefer").substring(3, 11));
		String _rprefno   = rs_temprev.getString("s_brokerrefer").substring(12, 17);
		
		mcredit_rec.setRefer(rs_temprev.getString("s_brokerrefer"));
		mcredit_rec.setReftype(_rpreftype);	
		mcredit_rec.setRefdate(_rprefdate);
		mcredit_rec.setRefno(_rprefno);
		
		mcredit_rec.setTranstype(null);
		
		String _rptype=null,_bankaccno=null,_account=null;
		String _bankbranchcode=null;
		
		// CN rows are matched by their credit account with rptype P, and DN rows by their debit
		// account with rptype R; the same choice sets the bank account number further down.
		if (G_cdreftype.equals("CN"))
		{
			_rptype = "P";
			_bankaccno = rs_temprev.getString("s_creditacctno");
		}
		else
		{
			_rptype = "R";
			_bankaccno = rs_temprev.getString("s_debitacctno");
		}
		
		// The account and bank branch come from a vtaccpayment TRADE row effective on PS.KNDATE.
		// If no row is found, an error is logged and abort() is called.
		ResultSet rs_tba = C_SelVTACCPAYMENT(conn,_rptype,_bankaccno);
		if (rs_tba!=null && rs_tba.next())
		{
			_account = rs_tba.getString("v_account");
			_bankbranchcode	= rs_tba.getString("v_bankbranchcode");
		}
		else
		{
			prg_msg1 = "Error!! Not Found In TACCPAYMENT at rptype[" +_rptype+ "], bankaccno[" +_bankaccno+ "]";
			log(prg_msg1);
			abort();
		}
		rs_tba.close();
		
		mcredit_rec.setAccount(_account);
		mcredit_rec.setTradedate(rs_temprev.getDate("s_tradingdate"));
		mcredit_rec.setDuedate(rs_temprev.getDate("s_settlementdate"));
		
		mcredit_rec.setBankcode(_bankcode);		
		mcredit_rec.setBankbranchcode(_bankbranchcode);
		
		if (fsutil.eq(G_cdreftype, "CN"))
		{
			mcredit_rec.setBankaccno(rs_temprev.getString("s_creditacctno"));
		}
		else
		{
			mcredit_rec.setBankaccno(rs_temprev.getString("s_debitacctno"));
		}
		
		mcredit_rec.setAmt(rs_temprev.getBigDecimal("s_transamount"));
		
		// Lock, cash and available balances start at zero. updflag "0" marks the row as not yet
		// reversed, which is what C_SelMCREDIT and Ex_UpdMCREDIT look for.
		mcredit_rec.setLockamt(G_ZERO);
		mcredit_rec.setCashbalance(G_ZERO);
		mcredit_rec.setAvailbalance(G_ZERO);
		
		mcredit_rec.setPostdate(PS.KNDATE);
		mcredit_rec.setEditdate(PS.KNDATE);
		mcredit_rec.setEdittime(BeanUtility.getCurrentTime());
		mcredit_rec.setUpdflag("0");
		
		// Only a result status of FAIL, in any letter case, gives statusflag F, the only flag
		// sbrp740s_forPost selects; every other status is stored as P and is never reversed.
		if (rs_temprev.getString("s_resultstatus").equalsIgnoreCase("FAIL"))
			mcredit_rec.setStatusflag("F");
		else
			mcredit_rec.setStatusflag("P");
		
		if (mcredit_rec.getReftype()==null)
		{
			prg_msg1 = "Error!! Not Found Refer at MCREDIT";
			log(prg_msg1);
			abort();
		}
		else
		{
			mcredit_rec.insert(conn);	
		}
		
	}
	
	/**
	 * Reverses each failed mcredit row for this bank. The row is matched to a tempjea row, and the
	 * amounts must agree. The jea row is then marked returned, the mar or mcq row is logged,
	 * cleared and logged again, and mcredit is flagged done. If the mar or mcq row carried an rp
	 * reference, the jcdd and jcdm remain amounts are restored, jcq is marked RR, and the jcbl
	 * balance movements are reversed through mcbl and hmcbl.
	 */
	private void sbrp740s_forPost(Connection conn,String _bankcode) throws Exception
	{
		log("POST START..." +_bankcode);
		
		String _statusflag="F";
		MCREDITContent mcredit_rec = new MCREDITContent();
		mcredit_rec.init(getGlobal());
		
		JEAContent	 jea_rec = new JEAContent();
		MARContent	 mar_rec = new MARContent();
		MCQContent	 mcq_rec = new MCQContent();
		
		String 	   _refno=null,_cdseqno=null,_errcode=null;
		Date 	   r1_postdate=null,r1_rprefdate=null;
		String     r1_rpreftype=null,r1_rprefno=null;
		BigDecimal r1_amount=null;
		ResultSet rs_jea=null;
		
		// Selects rows with the current G_msgcode and G_postdate, status F, this bank and updflag
		// '0'. Ex_UpdMCREDIT sets updflag to '1', so a rerun skips rows already reversed.
		ResultSet rs_mcredit = C_SelMCREDIT(conn,_statusflag,_bankcode);
		while (rs_mcredit.next())
		{
			// The same record objects are reused for every row; jea_rec is re-initialised and the
			// r1_ values cleared so nothing carries over from the previous mcredit row.
			mcredit_rec.fetchResult(rs_mcredit);
			
			log("MSG Code [" +G_msgcode+ "]");
			
			jea_rec.init(getGlobal());
			r1_postdate = null;
			r1_rpreftype = null;
			r1_rprefdate = null;
			r1_rprefno = null;
			r1_amount = null;
			
			// In modes 2 and 3 the mcredit refno carries more than the jea number: characters 0-4
			// are the jea cdrefno and character 8 is the cdseqno. A refno starting 123450017 gives
			// cdrefno 12345 and cdseqno 7, and any refno shorter than nine characters throws.
			if (fsutil.eq(G_msgcode, "CG120")||fsutil.eq(G_msgcode, "CG130"))
			{
				_refno =mcredit_rec.getRefno().substring(0, 5);
				_cdseqno = mcredit_rec.getRefno().substring(8, 9);
				log(" REFNO ["+ _refno+"] CDREFNO ["+ _cdseqno+"]");
				rs_jea = C_SelJEA1(conn,mcredit_rec,_refno,_cdseqno);
			}
			else
			{
				// Mode 1 rows match on the full refno, the refdate and the type, without a
				// sequence number; only the first matching row is used.
				rs_jea = C_SelJEA(conn,mcredit_rec);
			}
			
			// When no tempjea row matches, the mcredit row is passed over and keeps updflag '0'.
			if (rs_jea != null && rs_jea.next())
			{
				jea_rec.fetchResult(rs_jea);
				
				// A matched jea row with a null amount is logged and abort() is called. An amount
				// that differs from the mcredit amount is only logged, and that row is left
				// unreversed.
				if (jea_rec.getAmt()!=null)
				{
					if (fsutil.eq(jea_rec.getAmt(),mcredit_rec.getAmt()))
					{
						// The code "99" is written to jea.s_errcode here and to jcq.s_failcond
						// later.
						_errcode = "99";
						
						// Under SQL null rules, the cdrefdate <= filter in sbrp740s_optimization
						// already keeps null cdrefdate rows out of tempjea.
						if (jea_rec.getCdrefdate()!=null )
						{
							log("=> UPDATE JEA");
							// Sets status 9 and the return date on the jea row, which keeps it out
							// of tempjea on later runs.
							Ex_UpdJEA(conn,_errcode,_bankcode,jea_rec);
							
							mar_rec.init(getGlobal());
							mcq_rec.init(getGlobal());
							
							// Both branches read the same G_atstab table. They must run before
							// Ex_Upd_M, because that update nulls the postdate and rp reference
							// fields these values come from.
							if (G_atstab.equals("mar"))
							{
								ResultSet rs_mar = C_Sel_M(conn, jea_rec); 
								if (rs_mar.next())
								{
									mar_rec.fetchResult(rs_mar);
									// The log row written with old flag "1" is a snapshot taken
									// before the row is cleared.
									sbrp740s_insertMAR_MCQLOG(conn,jea_rec,"1");
									
									r1_postdate = mar_rec.getPostdate();
									r1_rpreftype= mar_rec.getRpreftype();
									r1_rprefdate= mar_rec.getRprefdate();
									r1_rprefno  = mar_rec.getRprefno();
									r1_amount   = mar_rec.getAmt();
								}
								rs_mar.close();							
							}
							else
							{
								ResultSet rs_mcq = C_Sel_M(conn,jea_rec); 
								if (rs_mcq.next())
								{
									mcq_rec.fetchResult(rs_mcq);
									sbrp740s_insertMAR_MCQLOG(conn,jea_rec,"1");
									
									r1_postdate = mcq_rec.getPostdate();
									r1_rpreftype= mcq_rec.getRpreftype();
									r1_rprefdate= mcq_rec.getRprefdate();
									r1_rprefno  = mcq_rec.getRprefno();
									r1_amount   = mcq_rec.getAmt();
								}
								rs_mcq.close();
							}
							
							log("=> UPDATE MARMCQ");
							// After clearing, the row is logged again with old flag "0".
							// C_SelATSTab ignores transactionno, so it still finds the row even
							// though transactionno is now null.
							if (Ex_Upd_M(conn,jea_rec) > 0)
							{
								sbrp740s_insertMAR_MCQLOG(conn,jea_rec,"0");
							}
							// Flags the mcredit row as done so later runs leave it alone.
							Ex_UpdMCREDIT(conn,mcredit_rec);
							
							// The jcd, jcq and jcbl reversal runs only when the mar or mcq row
							// carried an rp reference date. If that row was not found, every r1_
							// value is null and this part is skipped.
							if (r1_rprefdate != null)
							{
								BigDecimal amount = G_ZERO;
								
								Date	_duepostdate = null;	
								String	_duepostflag = null;
								Date	_postdate	 = null;
								String	_postflag	 = null;
								
								// The jrpm due-post flag and the jcq post flag decide which extra
								// remain amounts are restored. With no row found, the dates stay
								// null and those updates are skipped.
								ResultSet rs_jrpm = C_SelJRPM(conn,r1_rpreftype,r1_rprefdate,r1_rprefno);
								if (rs_jrpm !=null && rs_jrpm.next())
								{
									_duepostdate = rs_jrpm.getDate("s_duepostdate");
									_duepostflag = rs_jrpm.getString("s_duepostflag");
								}
								rs_jrpm.close();
								
								ResultSet rs_jcq = C_SelJCQ(conn,r1_rpreftype,r1_rprefdate,r1_rprefno);
								if (rs_jcq !=null && rs_jcq.next())
								{
									_postdate = rs_jcq.getDate("s_postdate");
									_postflag = rs_jcq.getString("s_postflag");
								}
								rs_jcq.close();
								
								JRCQContent jrcq_rec = new JRCQContent();
								jrcq_rec.init(getGlobal());

								ResultSet rs_jrcq = C_SelJRCQ(conn,jea_rec);
								// Each jrcq matamt is added back to its own jcdd row and also
								// summed for jcdm. For matamts 40 and 60, the two jcdd rows gain
								// 40 and 60 and jcdm gains 100. jcdd and jcdm are updated only
								// when the mar or mcq row had a post date.
								while (rs_jrcq.next())
								{
									jrcq_rec.fetchResult(rs_jrcq);
									
									amount = amount.add(jrcq_rec.getMatamt());
									
									if (r1_postdate != null)
									{
										Ex_Upd_JCDDre(conn,jrcq_rec,jea_rec);								
										// The flag is read only when its date is present, so a row
										// with a null date and a null flag does not throw.
										if (_duepostdate != null &&  _duepostflag.equals("1"))
										{
											Ex_Upd_JCDDdue(conn,jrcq_rec,jea_rec);
										}										
										if (_postdate != null &&  _postflag.equals("1"))
										{
											Ex_Upd_JCDDchq(conn,jrcq_rec,jea_rec);
										}										
										log("=> UPDATE JCDD");
									}
								}
								rs_jrcq.close();
								
								if (r1_postdate != null)
								{
									Ex_Upd_JCDMre(conn,amount,jea_rec);
									if (_duepostdate != null &&  _duepostflag.equals("1"))
									{
										Ex_Upd_JCDMdue(conn,amount,jea_rec);
									}
									if (_postdate != null &&  _postflag.equals("1"))
									{
										Ex_Upd_JCDMchq(conn,amount,jea_rec);
									}
									log("=> UPDATE JCDM");
								}
								
								// Finally, the rp reference is marked returned in jcq, and the
								// jcbl balance movements for this jea reference are reversed.
								sbrp740s_reverse_JCQ_JRPM(conn,r1_postdate,r1_rpreftype,r1_rprefdate,r1_rprefno,r1_amount,_errcode);
								sbrp740s_reverse_JCBL02(conn,jea_rec,_bankcode);
							}
						}
					}
					else
					{
						prg_msg1 = "Error!! Amt TxtFile[" + bformat.formatDecimal(mcredit_rec.getAmt(),"###,###,##0.00") + "] is not eq to JEA.amount[" +bformat.formatDecimal(jea_rec.getAmt(),"###,###,##0.00")+ "] at Broker Refer["+mcredit_rec.getReftype()+"-" +bformat.formatDate(mcredit_rec.getRefdate(),"yyyyMMdd")+ "-" +mcredit_rec.getRefno()+"]";
						log(prg_msg1);
						prg_msg1 = " Broker Refer["+mcredit_rec.getReftype()+"-" +bformat.formatDate(mcredit_rec.getRefdate(),"yyyyMMdd")+ "-" +mcredit_rec.getRefno()+"]";
						log(prg_msg1);
					}
				}
				else
				{
					prg_msg1 = "Error!! Not Found In JEA of Broker Refer[" + mcredit_rec.getReftype() + "-" + bformat.formatDate(mcredit_rec.getRefdate(),"yyyyMMdd")+ "-" +mcredit_rec.getRefno() + "] with amt=" +bformat.formatDecimal(mcredit_rec.getAmt(),"###,###,##0.00");
					log(prg_msg1);
					abort();
				}
			}
			rs_jea.close();
		}

		rs_mcredit.close();
	}
	
	/**
	 * Copies the current mar or mcq row, matched on cd type, date, number and sequence (first row
	 * only), into LMAR or LMCQ. The copy gets action U, sequence 1, the fixed user id 9999999999
	 * and _flag as its old flag. When no row exists, only a message is logged.
	 */
	private void sbrp740s_insertMAR_MCQLOG(Connection conn,JEAContent jea_rec,String _flag) throws Exception
	{
		ResultSet rs_mar = null;
		ResultSet rs_mcq = null;
		
		MARContent  mar_rec = new MARContent();
		mar_rec.init(getGlobal());
		MCQContent  mcq_rec = new MCQContent();
		mcq_rec.init(getGlobal());
		
		if (G_atstab.equals("mcq"))
		{
			rs_mcq = C_SelATSTab(conn,jea_rec);
			if (rs_mcq != null && rs_mcq.next())
			{
				mcq_rec.fetchResult(rs_mcq);
				
				LMCQContent lmcq_rec = new LMCQContent();
				lmcq_rec.init(getGlobal());
				lmcq_rec.retain(mcq_rec);
				lmcq_rec.setLoguserid("9999999999");
				lmcq_rec.setLoguserbranch(getUserbranch());
				lmcq_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
				lmcq_rec.setLogprogname(getProgram());
				lmcq_rec.setLogeditdate(PS.KNDATE);
				lmcq_rec.setLogaction("U");
				lmcq_rec.setLogseqno(1);
				lmcq_rec.setLogoldflag(_flag);
				lmcq_rec.insert(conn);	
			}
			else
			{
				prg_msg1 = "Error! Not Found " +jea_rec.getCdreftype()+ "-" +bformat.formatDate(jea_rec.getCdrefdate(),"yyyyMMdd")+ "-" +jea_rec.getCdrefno()+ "-" +jea_rec.getCdseqno();
				log(prg_msg1);
			}
		}
		else
		{
			rs_mar = C_SelATSTab(conn,jea_rec);
			if (rs_mar !=null && rs_mar.next())
			{
				mar_rec.fetchResult(rs_mar);
				
				LMARContent lmar_rec = new LMARContent();
				lmar_rec.init(getGlobal());
				lmar_rec.retain(mar_rec);
				lmar_rec.setLoguserid("9999999999");
				lmar_rec.setLoguserbranch(getUserbranch());
				lmar_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
				lmar_rec.setLogprogname(getProgram());
				lmar_rec.setLogeditdate(PS.KNDATE);
				lmar_rec.setLogaction("U");
				lmar_rec.setLogseqno(1);
				lmar_rec.setLogoldflag(_flag);
				lmar_rec.insert(conn);
			}
			else
			{
				prg_msg1 = "Error! Not Found -" +bformat.formatDate(jea_rec.getCdrefdate(),"yyyyMMdd")+ "-" +jea_rec.getCdrefno()+ "-" +jea_rec.getCdseqno();
				log(prg_msg1);
			}
		}
	}
	
	/**
	 * Draws a new RR number for PS.KNDATE, with the date passed as the yyyy-mm-dd text of
	 * java.sql.Date.toString, and stamps the return reference, fail condition and return date on
	 * the matching jcq row. Only jcq is updated here; r1_postdate and r1_amount appear only in the
	 * log line.
	 */
	private void sbrp740s_reverse_JCQ_JRPM(Connection conn,Date r1_postdate,String r1_rpreftype,Date r1_rprefdate,String r1_rprefno,BigDecimal r1_amount,String _errcode) throws Exception
	{
		prg_msg1 = "Reverse JCQ and JRPM "+r1_rpreftype+ "-" + bformat.formatDate(r1_rprefdate,"yyyyMMdd") + "-" + r1_rprefno + " amount=" + r1_amount;
		log(prg_msg1);
		
		String _rrreftype="RR";
		Date   _rrrefdate=PS.KNDATE;
		String _rrrefno=grefer.generateRefNo("#####",_rrreftype,_rrrefdate.toString());
		
		Ex_UpdJCQ1(conn,_rrrefno,_errcode,r1_rpreftype,r1_rprefdate,r1_rprefno);
	}
	
	/**
	 * Runs only when the bank's tbankcode mobivi flag is not "0"; a missing row or a null flag
	 * counts as "0". Each jcbl row of this jea reference posted on G_postdate has all six rules
	 * flipped, and the row is re-applied to mcbl and hmcbl so the original movement is undone. The
	 * flipped rules stay in memory, and the jcbl rows themselves are not rewritten.
	 */
	private void sbrp740s_reverse_JCBL02(Connection conn,JEAContent jea_rec,String _bankcode) throws Exception
	{
		String _mbvflag= C_SelMobivi(conn,_bankcode);
		if (_mbvflag==null)
		{
			_mbvflag="0";
		}
		
		if (!_mbvflag.equals("0"))
		{
			
			JCBLContent jcbl_rec = new JCBLContent();
			jcbl_rec.init(getGlobal());
			
			ResultSet rs_jcbl = C_SelJCBL(conn,jea_rec);
			while (rs_jcbl.next())
			{
				jcbl_rec.fetchResult(rs_jcbl);
				jcbl_rec.setImgrule(sbrp740s_revRule(jcbl_rec.getImgrule()));
				jcbl_rec.setAdvrule(sbrp740s_revRule(jcbl_rec.getAdvrule()));
				jcbl_rec.setAvailrule(sbrp740s_revRule(jcbl_rec.getAvailrule()));
				jcbl_rec.setCashrule(sbrp740s_revRule(jcbl_rec.getCashrule()));
				jcbl_rec.setMargrule(sbrp740s_revRule(jcbl_rec.getMargrule()));
				jcbl_rec.setAvailmargrule(sbrp740s_revRule(jcbl_rec.getAvailmargrule()));
				
				sbrp740s_post_update_MCBL(conn,jcbl_rec,G_postdate);

				prg_msg1 = "**Reverse JCBL02[" +jcbl_rec.getCdreftype()+ "-" +bformat.formatDate(jcbl_rec.getCdrefdate(),"yyyyMMdd")+ "-" +jcbl_rec.getCdrefno()+ "] Amt [" +jcbl_rec.getAmt()+ "] " ;
				log(prg_msg1);
			}
			rs_jcbl.close();
		}
	}
	
	/**
	 * Flips a balance rule so the same JCBL row undoes its first effect. The first letter F
	 * becomes L and any other letter becomes F. A "-" sign becomes "+1" and a "+" or no sign
	 * becomes "-1". Example: "F+1" or "F1" gives "L-1", and "L-1" gives "F+1". The digit is always
	 * rewritten as 1, and null or an empty rule gives null. A one-character rule throws.
	 */
	private String sbrp740s_revRule(String _rule) throws Exception
	{
		String _flrule = "";
		String _revrule= "";
		
		if (_rule !=null && _rule.length() != 0)
		{
			if (fsutil.eq(_rule.substring(0, 1), "F"))
			{
				_flrule = "L";
			}
			else
			{
				_flrule = "F";
			}
			
			if (!fsutil.eq(_rule.substring(1, 2), "-"))
			{
				_revrule = _flrule.trim() + "-1";
			}
			else
			{
				_revrule = _flrule.trim() + "+1";
			}
		}
		else
		{
			_revrule = null;
		}
		
		return _revrule;
	}
	
	/**
	 * Applies one rule-reversed jcbl movement to the customer's mcbl row, then to every hmcbl row
	 * dated on or after _pdate. If any of these would need more cash than the balance holds,
	 * abort() is called.
	 */
	private void sbrp740s_post_update_MCBL(Connection conn,JCBLContent jcbl_rec,Date _pdate) throws Exception
	{
		boolean found_mcbl = true;
		MCBLContent mcbl_rec = new MCBLContent();
		
		mcbl_rec.init(getGlobal());

		ResultSet rs_mcbl = C_SelMCBL(conn,jcbl_rec);
		// With no mcbl row, a zero-balance record is built for the same four keys and inserted
		// once the calculation passes.
		if (rs_mcbl != null && rs_mcbl.next())
		{
			mcbl_rec.fetchResult(rs_mcbl);
		}
		else
		{
		    found_mcbl = false;
		    mcbl_rec.setCustacct(jcbl_rec.getCustacct());
		    mcbl_rec.setCustcode(jcbl_rec.getCustcode());
		    mcbl_rec.setAccount(jcbl_rec.getAccount());
		    mcbl_rec.setXchgmkt(jcbl_rec.getXchgmkt());
		    mcbl_rec.setImgbalance(G_ZERO);
		    mcbl_rec.setAdvbalance(G_ZERO);		    
		    mcbl_rec.setCashbalance(G_ZERO);
		    mcbl_rec.setAvailbalance(G_ZERO);
		    mcbl_rec.setMargbalance(G_ZERO);
		    mcbl_rec.setAvailmargbalance(G_ZERO);
		}
		rs_mcbl.close();
		
		// The calculation changes the passed objects and returns them in a map with matmargamt,
		// the part of the amount the cash balance could not cover. For example, an amount of 100
		// under a "-" cash rule with a cash balance of 60 leaves matmargamt 40, which aborts
		// below.
		HashMap hash_cb = sbrp740s_post_cash_margin_balance(jcbl_rec,mcbl_rec);			
		jcbl_rec = (JCBLContent) hash_cb.get("Lr_JCBL");
		mcbl_rec = (MCBLContent) hash_cb.get("Lr_MCBL");
		BigDecimal _matmargamt = (BigDecimal)hash_cb.get("matmargamt");
		
		if (fsutil.gt(_matmargamt,G_ZERO))
		{
			prg_msg1 = "Error!! Please delete [" +jcbl_rec.getCdreftype()+ "-" +bformat.formatDate(jcbl_rec.getCdrefdate(),"yyyyMMdd")+ "-" +jcbl_rec.getCbrefno()+"] of ["+jcbl_rec.getReftype()+"-" +bformat.formatDate(jcbl_rec.getRefdate(),"yyyyMMdd")+ "-" +jcbl_rec.getRefno()+"]"+" transaction make cash balance less than zero.";
			log(prg_msg1);
			abort();
		}
		else
		{
		    // An existing row is updated first, and then each later history row is recalculated
		    // with the same rules and checked against its own cash balance.
		    if (found_mcbl == true)
		    {
				Ex_UpdMCBL(conn,mcbl_rec);
				prg_msg1 = "Update Account: " + jcbl_rec.getAccount() + " Date: " + _pdate + " Balance:" + mcbl_rec.getCashbalance();
				log(prg_msg1);
				
				HMCBLContent hmcbl_rec = new HMCBLContent();
				hmcbl_rec.init(getGlobal());
				
				ResultSet rs_hmcbl = C_SelHMCBL(conn,jcbl_rec,_pdate);
				while(rs_hmcbl.next())
				{
					hmcbl_rec.fetchResult(rs_hmcbl);
					
					HashMap hmcbl_hash = sbrp740s_post_cash_margin_balance_hmcbl(jcbl_rec,hmcbl_rec);						
					jcbl_rec = (JCBLContent) hmcbl_hash.get("Lr_JCBL");
					hmcbl_rec = (HMCBLContent) hmcbl_hash.get("Lr_MCBL");
					_matmargamt = (BigDecimal)hmcbl_hash.get("matmargamt");
					
					if (fsutil.gt(_matmargamt,G_ZERO))
					{
						prg_msg1 = "Error!! Can not reverse [" +jcbl_rec.getCdreftype()+ "-" +bformat.formatDate(jcbl_rec.getCdrefdate(),"yyyyMMdd")+ "-" +jcbl_rec.getCbrefno()+"] of ["+jcbl_rec.getReftype()+"-" +bformat.formatDate(jcbl_rec.getRefdate(),"yyyyMMdd")+ "-" +jcbl_rec.getRefno()+"]"+" transaction make cash balance less than zero on"+hmcbl_rec.getPostdate();
						log(prg_msg1);
						abort();
					}
					else
					{									
						Ex_UpdHMCBL(conn,hmcbl_rec);
					}								
				}
				rs_hmcbl.close();
		    }
		    else
		    {
				prg_msg1 = "Insert MCBL Account " + jcbl_rec.getAccount();
				log(prg_msg1);
		    	// A new mcbl row is inserted, and no hmcbl row is touched in that case.
		    	mcbl_rec.insert(conn);
		    }	    
			prg_msg1 = "Reverse Transaction :  [" +jcbl_rec.getCdreftype()+ "-" +bformat.formatDate(jcbl_rec.getCdrefdate(),"yyyyMMdd")+ "-" +jcbl_rec.getCbrefno()+"] of ["+jcbl_rec.getReftype()+"-" +bformat.formatDate(jcbl_rec.getRefdate(),"yyyyMMdd")+ "-" +jcbl_rec.getRefno()+"]"+" Cash balance after reverse : [" +mcbl_rec.getAvailbalance()+" ]";
			log(prg_msg1);
		}	
	}
	
	/**
	 * Applies the six jcbl rules to an mcbl record. Character 0 of a rule picks which balance is
	 * drawn first, and characters 1-2 are parsed as a signed multiplier. Rules reaching here come
	 * from sbrp740s_revRule, so they are null or three characters long, such as L-1.
	 */
	private HashMap sbrp740s_post_cash_margin_balance(JCBLContent jcbl_rec, MCBLContent mcbl_rec) throws Exception
	{
		BigDecimal	_matcashamt = G_ZERO;
		BigDecimal	_matmargamt = G_ZERO;
		BigDecimal	_matavailamt = G_ZERO;
		BigDecimal	_matavailmargamt = G_ZERO;
		
		// For a QR cb type with a DC reference type, the two availability rules are nulled on
		// jcbl_rec itself. That change persists into the hmcbl pass that reuses the same record.
		if (jcbl_rec.getCbreftype().equals("QR") && jcbl_rec.getReftype().equals("DC"))
		{
			jcbl_rec.setAvailrule(null);
			jcbl_rec.setAvailmargrule(null);
		}
		
		if ((!(jcbl_rec.getImgrule() == null || jcbl_rec.getImgrule().length() == 0))
				&& (butil.isInset(jcbl_rec.getImgrule(), Gr_Set_Rule)))
		{
			// Adds amount times the sign, so an amount of 100 with rule L-1 lowers the img balance
			// by 100.
			mcbl_rec.setImgbalance(mcbl_rec.getImgbalance().add(jcbl_rec.getAmt().multiply(new BigDecimal(jcbl_rec.getImgrule().substring(1, 3)))));
		}
		
		if ((!(jcbl_rec.getAdvrule() == null || jcbl_rec.getAdvrule().length() == 0))
				&& (butil.isInset(jcbl_rec.getAdvrule(), Gr_Set_Rule)))
		{
			mcbl_rec.setAdvbalance(mcbl_rec.getAdvbalance().add(jcbl_rec.getAmt().multiply(new BigDecimal(jcbl_rec.getAdvrule().substring(1, 3)))));
			// matcashamt becomes the signed adv amount here, but a non-null cash rule replaces it
			// below.
			_matcashamt = jcbl_rec.getAmt().multiply(new BigDecimal(jcbl_rec.getAdvrule().substring(1, 3)));
		}
		
		if (jcbl_rec.getCashrule()!=null)
		{
			/*
			{======================================================}
			{ Psudo code :                                         }
			{   If "+" => no cash margin                           }
			{   If "-" => 1. check cash margin                     }
			{             2. If enough to cover, => quit           }
			{             3. If not enough, => use margin          }
			{                                                      }
			{======================================================}
			*/
			if (fsutil.eq(jcbl_rec.getCashrule().substring(1, 2),"+"))
			{
				_matcashamt = jcbl_rec.getAmt();
			}
			else
			{
					_matcashamt = jcbl_rec.getAmt();
					if (fsutil.gt(_matcashamt,mcbl_rec.getCashbalance()))
					{
						_matcashamt = mcbl_rec.getCashbalance();
					}					
			}		
			
		    // Cash moves by sign times matcashamt, and the uncovered rest becomes matmargamt. With
		    // amount 100, a "-" rule and cash 60, matcashamt is 60, cash drops to 0 and matmargamt
		    // is 40; with "+", cash rises by 100 and matmargamt is 0.
		    mcbl_rec.setCashbalance(mcbl_rec.getCashbalance().add(new BigDecimal(jcbl_rec.getCashrule().substring(1, 3)).multiply(_matcashamt)));
			_matmargamt = jcbl_rec.getAmt().subtract(_matcashamt);			
		}
		
		if (jcbl_rec.getAvailrule()!=null)
		{
			// A rule starting with F draws on the available balance first and sends the rest to
			// the avail-margin balance.
			if (fsutil.eq(jcbl_rec.getAvailrule().substring(0, 1),"F"))
			{						
		        if (fsutil.eq(jcbl_rec.getAvailrule().substring(1, 2),"+"))
		        {
		            _matavailamt = jcbl_rec.getAmt();
		        }
		        else 
		        {		        
		            _matavailamt = jcbl_rec.getAmt();
		            if (fsutil.gt(_matavailamt,mcbl_rec.getAvailbalance()))
		            {
		                _matavailamt = mcbl_rec.getAvailbalance();
		            }
		        }
		        // With amount 100, available balance 30 and rules F-1 and L-1, matavailamt is 30,
		        // available drops to 0, and the remaining 70 lowers avail-margin by 70.
		        // availmargrule must be non-null whenever availrule is.
		        mcbl_rec.setAvailbalance(mcbl_rec.getAvailbalance().add(new BigDecimal(jcbl_rec.getAvailrule().substring(1, 3)).multiply(_matavailamt)));
		        _matavailmargamt = jcbl_rec.getAmt().subtract(_matavailamt);
		        
		        mcbl_rec.setAvailmargbalance(mcbl_rec.getAvailmargbalance().add(new BigDecimal(jcbl_rec.getAvailmargrule().substring(1, 3)).multiply(_matavailmargamt)));
			}
			else
			{		
		        // Any other first letter draws on the avail-margin balance first and sends the
		        // rest to the available balance. With amount 100, avail-margin 25 and "-" rules,
		        // avail-margin drops by 25 and available drops by 75.
		        if (fsutil.eq(jcbl_rec.getAvailmargrule().substring(1, 2),"+"))
		        {
		            _matavailmargamt = jcbl_rec.getAmt();
		        }
		        else
		        {					 
		            _matavailmargamt = mcbl_rec.getAvailmargbalance();
		            if (fsutil.gt(_matavailmargamt,jcbl_rec.getAmt()))
		            {
		                _matavailmargamt = jcbl_rec.getAmt();
		            }					 
		        }
		        mcbl_rec.setAvailmargbalance(mcbl_rec.getAvailmargbalance().add(new BigDecimal(jcbl_rec.getAvailmargrule().substring(1, 3)).multiply(_matavailmargamt)));
		        _matavailamt = jcbl_rec.getAmt().subtract(_matavailmargamt);
		        mcbl_rec.setAvailbalance(mcbl_rec.getAvailbalance().add(new BigDecimal(jcbl_rec.getAvailrule().substring(1, 3)).multiply(_matavailamt)));				
			}			
		}
		
		// Null margin balances default to zero only after the arithmetic above; this method never
		// changes the margin balance itself.
		if (mcbl_rec.getMargbalance()==null)
		{
			mcbl_rec.setMargbalance(G_ZERO);
		}
		
		if (mcbl_rec.getAvailmargbalance()==null)
		{
			mcbl_rec.setAvailmargbalance(G_ZERO);
		}
		// The caller reads the Lr_JCBL, Lr_MCBL and matmargamt keys.
		HashMap _hash = new HashMap<Object,Object>();
		_hash.put("Lr_JCBL", jcbl_rec);
		_hash.put("Lr_MCBL", mcbl_rec);
		_hash.put("matcashamt", _matcashamt);
		_hash.put("matmargamt", _matmargamt);
	    
		return _hash;
	}
	
	/**
	 * Holds the same arithmetic as sbrp740s_post_cash_margin_balance, applied to one hmcbl history
	 * row, so a change to either method must be made to both. Each history row is checked against
	 * its own balances.
	 */
	private HashMap sbrp740s_post_cash_margin_balance_hmcbl(JCBLContent jcbl_rec, HMCBLContent hmcbl_rec) throws Exception
	{
		BigDecimal	_matcashamt = G_ZERO;
		BigDecimal	_matmargamt = G_ZERO;
		BigDecimal	_matavailamt = G_ZERO;
		BigDecimal	_matavailmargamt = G_ZERO;
		
		if (jcbl_rec.getCbreftype().equals("QR") && jcbl_rec.getReftype().equals("DC"))
		{
			jcbl_rec.setAvailrule(null);
			jcbl_rec.setAvailmargrule(null);
		}
		
		if ((!(jcbl_rec.getImgrule() == null || jcbl_rec.getImgrule().length() == 0))
				&& (butil.isInset(jcbl_rec.getImgrule(), Gr_Set_Rule)))
		{
			hmcbl_rec.setImgbalance(hmcbl_rec.getImgbalance().add(jcbl_rec.getAmt().multiply(new BigDecimal(jcbl_rec.getImgrule().substring(1, 3)))));
		}
		
		if ((!(jcbl_rec.getAdvrule() == null || jcbl_rec.getAdvrule().length() == 0))
				&& (butil.isInset(jcbl_rec.getAdvrule(), Gr_Set_Rule)))
		{
			hmcbl_rec.setAdvbalance(hmcbl_rec.getAdvbalance().add(jcbl_rec.getAmt().multiply(new BigDecimal(jcbl_rec.getAdvrule().substring(1, 3)))));
			_matcashamt = jcbl_rec.getAmt().multiply(new BigDecimal(jcbl_rec.getAdvrule().substring(1, 3)));
		}
		
		if (jcbl_rec.getCashrule()!=null)
		{
			/*
			{======================================================}
			{ Psudo code :                                         }
			{   If "+" => no cash margin                           }
			{   If "-" => 1. check cash margin                     }
			{             2. If enough to cover, => quit           }
			{             3. If not enough, => use margin          }
			{                                                      }
			{======================================================}
			*/
			if (fsutil.eq(jcbl_rec.getCashrule().substring(1, 2),"+"))
			{
				_matcashamt = jcbl_rec.getAmt();
			}
			else
			{
					_matcashamt = jcbl_rec.getAmt();
					if (fsutil.gt(_matcashamt,hmcbl_rec.getCashbalance()))
					{
						_matcashamt = hmcbl_rec.getCashbalance();
					}					
			}		
			
			hmcbl_rec.setCashbalance(hmcbl_rec.getCashbalance().add(new BigDecimal(jcbl_rec.getCashrule().substring(1, 3)).multiply(_matcashamt)));
			_matmargamt = jcbl_rec.getAmt().subtract(_matcashamt);			
		}
		
		if (jcbl_rec.getAvailrule()!=null)
		{
			if (fsutil.eq(jcbl_rec.getAvailrule().substring(0, 1),"F"))
			{						
		        if (fsutil.eq(jcbl_rec.getAvailrule().substring(1, 2),"+"))
		        {
		            _matavailamt = jcbl_rec.getAmt();
		        }
		        else 
		        {		        
		            _matavailamt = jcbl_rec.getAmt();
		            if (fsutil.gt(_matavailamt,hmcbl_rec.getAvailbalance()))
		            {
		                _matavailamt = hmcbl_rec.getAvailbalance();
		            }
		        }
		        hmcbl_rec.setAvailbalance(hmcbl_rec.getAvailbalance().add(new BigDecimal(jcbl_rec.getAvailrule().substring(1, 3)).multiply(_matavailamt)));
		        _matavailmargamt = jcbl_rec.getAmt().subtract(_matavailamt);
		        
		        hmcbl_rec.setAvailmargbalance(hmcbl_rec.getAvailmargbalance().add(new BigDecimal(jcbl_rec.getAvailmargrule().substring(1, 3)).multiply(_matavailmargamt)));
			}
			else
			{		
		        if (fsutil.eq(jcbl_rec.getAvailmargrule().substring(1, 2),"+"))
		        {
		            _matavailmargamt = jcbl_rec.getAmt();
		        }
		        else
		        {					 
		            _matavailmargamt = hmcbl_rec.getAvailmargbalance();
		            if (fsutil.gt(_matavailmargamt,jcbl_rec.getAmt()))
		            {
		                _matavailmargamt = jcbl_rec.getAmt();
		            }					 
		        }
		        hmcbl_rec.setAvailmargbalance(hmcbl_rec.getAvailmargbalance().add(new BigDecimal(jcbl_rec.getAvailmargrule().substring(1, 3)).multiply(_matavailmargamt)));
		        _matavailamt = jcbl_rec.getAmt().subtract(_matavailmargamt);
		        hmcbl_rec.setAvailbalance(hmcbl_rec.getAvailbalance().add(new BigDecimal(jcbl_rec.getAvailrule().substring(1, 3)).multiply(_matavailamt)));				
			}			
		}
		
		if (hmcbl_rec.getMargbalance()==null)
		{
			hmcbl_rec.setMargbalance(G_ZERO);
		}
		
		if (hmcbl_rec.getAvailmargbalance()==null)
		{
			hmcbl_rec.setAvailmargbalance(G_ZERO);
		}
		HashMap _hash = new HashMap<Object,Object>();
		_hash.put("Lr_JCBL", jcbl_rec);
		_hash.put("Lr_MCBL", hmcbl_rec);
		_hash.put("matcashamt", _matcashamt);
		_hash.put("matmargamt", _matmargamt);
	    
		return _hash;
	}
	
	/**
	 * Finds the jcbl movements of the jea's cd reference that were posted on G_postdate.
	 */
	private ResultSet C_SelJCBL(Connection conn,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from jcbl ");
		knsql.append("  where s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_postdate  = ?postdate ");
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdreftype",jea_rec.getCdreftype());
		knsql.setParameter("postdate",G_postdate);
		
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Keyed by customer code, customer account, account and exchange market; the caller uses only
	 * the first row.
	 */
	private ResultSet C_SelMCBL(Connection conn,JCBLContent jcbl_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from mcbl ");
		knsql.append("  where s_custcode = ?custcode ");
		knsql.append("    and s_custacct = ?custacct ");
		knsql.append("    and s_account  = ?account ");
		knsql.append("    and s_xchgmkt  = ?xchgmkt ");
		knsql.setParameter("custcode",jcbl_rec.getCustcode());
		knsql.setParameter("custacct",jcbl_rec.getCustacct());
		knsql.setParameter("account",jcbl_rec.getAccount());
		knsql.setParameter("xchgmkt",jcbl_rec.getXchgmkt());
		
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Builds tempjea as an empty copy of jea; the where 1 = 2 condition matches no rows, so only
	 * the structure is copied. Informix needs INTO TEMP ... WITH NO LOG after the FROM clause,
	 * while other databases take SELECT ... INTO before it.
	 */
	private void Gen_tempjea(Connection conn) throws Exception
	{
		boolean informix = KN0001.isINFORMIX(conn);
		String tempjea = getTableName(conn, "tempjea");
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		if (informix==false)
		{
			knsql.append("into "+tempjea+" ");
		}
		knsql.append("   from jea ");
		knsql.append("  where 1 = 2 ");
		if (informix)
		{
			knsql.append(" into temp "+tempjea+" with no log");
		}
		knsql.executeUpdate(conn);
	}
	
	/**
	 * The type codes match java.sql.Types: 4 INTEGER, 91 DATE, 12 VARCHAR with its length, and 3
	 * DECIMAL(20,2). The column order must match both the positional VALUES list in insert_temprev
	 * and the field order of the file lines.
	 */
	private void create_temprev(Connection conn) throws Exception
	{
		TemporaryTable t = createTemporaryTable("temprev");
		t.addSchema("s_no",				 4);
		t.addSchema("s_settlementdate",	91);
		t.addSchema("s_debitacctno",	12,20);
		t.addSchema("s_debitacctname",  12,120);
		t.addSchema("s_creditacctno",	12,20);
		t.addSchema("s_creditacctname", 12,120);
		t.addSchema("s_currency",		12,10);
		t.addSchema("s_transamount",	 3,20,2);
		t.addSchema("s_tradingdate",	91);
		t.addSchema("s_remark",			12,180);
		// The width of 17 matches the 17-character broker refer that sbrp740s_insertMCREDIT splits
		// by position.
		t.addSchema("s_brokerrefer",	12,17);
		t.addSchema("s_resultstatus",	12,10);
		t.create(conn);
	}
	
	/**
	 * Returns the insert without running it; the caller binds all twelve parameters and executes
	 * it. Because VALUES is positional, the column order in create_temprev decides which value
	 * lands in which column.
	 */
	private KnSQL insert_temprev(Connection conn) throws Exception
	{
		String temprev = getTableName(conn, "temprev");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+temprev+" ");
		knsql.append("values(?s_no,?s_settlementdate,?s_debitacctno,?s_debitacctname,?s_creditacctno, ");
		knsql.append("       ?s_creditacctname,?s_currency,?s_transamount,?s_tradingdate,?s_remark, ");
		knsql.append("       ?s_brokerrefer,?s_resultstatus) ");
		return knsql;
	}
	
	/**
	 * The table is whichever of mar or mcq G_atstab names. The match leaves out transactionno so
	 * the row can still be found after Ex_Upd_M has nulled it.
	 */
	private ResultSet C_SelATSTab(Connection conn,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+G_atstab+" ");
		knsql.append(" where s_cdreftype = ?cdreftype ");
		knsql.append("   and s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno   = ?cdrefno ");
		knsql.append("   and s_cdseqno   = ?cdseqno ");
		knsql.setParameter("cdreftype",jea_rec.getCdreftype());
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdseqno",jea_rec.getCdseqno());
		
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Unlike the getTCC2String reads, this query applies no date, so every BANKCODE row in
	 * CGSYSTEM is returned.
	 */
	private ResultSet C_CGbankcode(Connection conn) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_colname,s_colval ");
		knsql.append("  from tcc2 ");
		knsql.append(" where s_category = 'CGSYSTEM' ");
		knsql.append("   and s_colname like 'BANKCODE%' ");
		return knsql.executeQuery(conn);
	}
	
	private ResultSet C_SelTEMPREV(Connection conn) throws Exception
	{
		String temprev = getTableName(conn, "temprev");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+temprev+" ");
		return knsql.executeQuery(conn);
	}
	
	/**
	 * A payment row qualifies when PS.KNDATE falls between its effective date and end date, both
	 * ends included.
	 */
	private ResultSet C_SelVTACCPAYMENT(Connection conn,String _rptype,String _bankaccno) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select v_account,v_bankbranchcode ");
		knsql.append("  from vtaccpayment ");
		knsql.append(" where v_transtype = 'TRADE' ");
		knsql.append("   and v_effdate  <= ?kndate ");
		knsql.append("   and v_enddate  >= ?kndate ");
		knsql.append("   and v_rptype    = ?rptype ");
		knsql.append("   and v_bankaccno = ?bankaccno ");
		knsql.setParameter("kndate",PS.KNDATE);
		knsql.setParameter("rptype",_rptype);
		knsql.setParameter("bankaccno",_bankaccno);
		return knsql.executeQuery(conn);
	}

	/**
	 * Reads tempjea, so only rows copied for the current bank and export date can match. The
	 * sequence number is part of the match here, unlike in C_SelJEA.
	 */
	private ResultSet C_SelJEA1(Connection conn,MCREDITContent mcredit_rec,String _refno,String _cdseqno) throws Exception
	{
		String tempjea = getTableName(conn, "tempjea");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+tempjea+" ");
		knsql.append(" where s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno   = ?cdrefno ");
		knsql.append("   and s_cdreftype = ?cdreftype ");
		knsql.append("   and s_cdseqno   = ?cdseqno ");
		knsql.setParameter("cdrefdate",mcredit_rec.getRefdate());
		knsql.setParameter("cdrefno",_refno);
		knsql.setParameter("cdreftype",mcredit_rec.getReftype());
		knsql.setParameter("cdseqno",_cdseqno);
		return knsql.executeQuery(conn);
	}
	
	
	private ResultSet C_SelJEA(Connection conn,MCREDITContent mcredit_rec) throws Exception
	{
		String tempjea = getTableName(conn, "tempjea");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+tempjea+" ");
		knsql.append(" where s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno   = ?cdrefno ");
		knsql.append("   and s_cdreftype = ?cdreftype ");
		knsql.setParameter("cdrefdate",mcredit_rec.getRefdate());
		knsql.setParameter("cdrefno",mcredit_rec.getRefno());
		knsql.setParameter("cdreftype",mcredit_rec.getReftype());
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Unlike C_SelATSTab, this query also matches transactionno, so it must run before Ex_Upd_M
	 * nulls that column.
	 */
	private ResultSet C_Sel_M(Connection conn,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("  from "+G_atstab+" ");
		knsql.append(" where s_cdrefdate     = ?cdrefdate ");
		knsql.append("   and s_cdrefno       = ?cdrefno ");
		knsql.append("   and s_cdreftype     = ?cdreftype ");
		knsql.append("   and s_cdseqno       = ?cdseqno ");
		knsql.append("   and s_transactionno = ?transactionno ");
		knsql.setParameter("cdreftype",jea_rec.getCdreftype());
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdseqno",	 jea_rec.getCdseqno());
		knsql.setParameter("transactionno",jea_rec.getTransactionno());
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Only the due-post date and flag are read; the caller uses the first row.
	 */
	private ResultSet C_SelJRPM(Connection conn,String r1_rpreftype,Date r1_rprefdate,String r1_rprefno) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_duepostdate,s_duepostflag ");
		knsql.append("  from jrpm ");
		knsql.append(" where s_rprefdate = ?rprefdate ");
		knsql.append("   and s_rprefno   = ?rprefno ");
		knsql.append("   and s_rpreftype = ?rpreftype ");
		knsql.setParameter("rprefdate",r1_rprefdate);
		knsql.setParameter("rprefno",r1_rprefno);
		knsql.setParameter("rpreftype",r1_rpreftype);
		return knsql.executeQuery(conn);
	}
	
	
	private ResultSet C_SelJCQ(Connection conn,String r1_rpreftype,Date r1_rprefdate,String r1_rprefno) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select s_postdate,s_postflag ");
		knsql.append("   from jcq ");
		knsql.append("  where s_rprefdate = ?rprefdate ");
		knsql.append("    and s_rprefno   = ?rprefno ");
		knsql.append("    and s_rpreftype = ?rpreftype ");
		knsql.setParameter("rprefdate",r1_rprefdate);
		knsql.setParameter("rprefno",r1_rprefno);
		knsql.setParameter("rpreftype",r1_rpreftype);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns every jrcq row of the jea's cd reference and transaction, and each one is restored
	 * into its own jcdd row.
	 */
	private ResultSet C_SelJRCQ(Connection conn,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from jrcq ");
		knsql.append("  where s_cdrefdate     = ?cdrefdate ");
		knsql.append("    and s_cdrefno       = ?cdrefno ");
		knsql.append("    and s_cdreftype     = ?cdreftype ");
		knsql.append("    and s_transactionno = ?transactionno ");
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdreftype",jea_rec.getCdreftype());
		knsql.setParameter("transactionno",jea_rec.getTransactionno());
		return knsql.executeQuery(conn);
	}
	
	private ResultSet C_SelMCREDIT(Connection conn,String _statusflag,String _bankcode) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from mcredit ");
		knsql.append("  where s_msgcode    = ?msgcode ");
		knsql.append("    and s_postdate   = ?postdate ");
		knsql.append("    and s_statusflag = ?statusflag ");
		knsql.append("    and s_bankcode   = ?bankcode ");
		knsql.append("    and s_updflag    = '0' ");
		knsql.setParameter("msgcode",G_msgcode);
		knsql.setParameter("postdate",G_postdate);
		knsql.setParameter("statusflag",_statusflag);
		knsql.setParameter("bankcode",_bankcode);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Every history row from _pdate onward is returned without ordering, and each is recalculated
	 * and updated on its own.
	 */
	private ResultSet C_SelHMCBL(Connection conn,JCBLContent jcbl_rec,Date _pdate) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from hmcbl ");
		knsql.append("  where s_postdate >= ?postdate ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_custacct  = ?custacct ");
		knsql.append("    and s_account   = ?account ");
		knsql.append("    and s_xchgmkt   = ?xchgmkt ");
		knsql.setParameter("postdate",_pdate);
		knsql.setParameter("custcode",jcbl_rec.getCustcode());
		knsql.setParameter("custacct",jcbl_rec.getCustacct());
		knsql.setParameter("account",jcbl_rec.getAccount());
		knsql.setParameter("xchgmkt",jcbl_rec.getXchgmkt());
		
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns the flag from the first tbankcode row, or null when the bank has no row.
	 */
	private String C_SelMobivi(Connection conn,String _bankcode) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select s_mobiviflag ");
		knsql.append("   from tbankcode ");
		knsql.append("  where s_bankcode = ?bankcode ");
		knsql.setParameter("bankcode",_bankcode);
		
		ResultSet rs = knsql.executeQuery(conn);
		
		if (rs != null && rs.next())
		{
			String _flag = rs.getString("s_mobiviflag");
			close(rs);
			return _flag;
		}
		else
		{
			close(rs);
			return null;
		}
	}
	
	/**
	 * Matches the jea row on its full identity, so only the row found in tempjea is marked
	 * returned.
	 */
	private void Ex_UpdJEA(Connection conn,String _errcode,String _bankcode,JEAContent jea_rec) throws Exception
	{	
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jea ");
		knsql.append("    set s_status        = '9', ");
		knsql.append("        s_errcode       = ?errcode, ");
		knsql.append("        s_returndate    = ?returndate ");
		knsql.append("  where s_cbankcode     = ?bankcode ");
		knsql.append("    and s_exportdate    = ?exportdate ");
		knsql.append("    and s_cdreftype     = ?cdreftype ");
		knsql.append("    and s_cbankaccno    = ?bankaccno ");
		knsql.append("    and s_exportno      = ?exportno ");
		knsql.append("    and s_transactionno = ?transactionno ");
		knsql.append("    and s_cdrefdate     = ?cdrefdate ");
		knsql.append("    and s_cdrefno       = ?cdrefno ");
		knsql.append("    and s_cdseqno       = ?cdseqno ");
		knsql.setParameter("errcode",_errcode);
		knsql.setParameter("returndate",PS.KNDATE);
		knsql.setParameter("bankcode",_bankcode);
		knsql.setParameter("exportdate",getExportdate());
		knsql.setParameter("cdreftype",G_cdreftype);
		knsql.setParameter("bankaccno",jea_rec.getCbankaccno());
		knsql.setParameter("exportno",jea_rec.getExportno());
		knsql.setParameter("transactionno",jea_rec.getTransactionno());
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdseqno",jea_rec.getCdseqno());
		
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Clears the link to the rp reference and resets status to 0 in the G_atstab table. For mcq it
	 * also sets a return remark. The returned count decides whether a second log row is written.
	 */
	private int Ex_Upd_M(Connection conn,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update "+G_atstab+" ");
		knsql.append("   set s_transactionno = null, ");
		knsql.append("       s_status        = '0', ");
		knsql.append("       s_printdate     = null, ");
		knsql.append("       s_rpreftype     = null, ");
		knsql.append("       s_rprefdate     = null, ");
		knsql.append("       s_rprefno       = null, ");
		knsql.append("       s_postdate      = null, ");
		knsql.append("       s_receivedate   = null ");
		if (G_atstab.equals("mcq"))
		knsql.append(" ,s_remark = 'Return Transaction' ");
		knsql.append(" where s_cdrefdate     = ?cdrefdate ");
		knsql.append("   and s_cdrefno       = ?cdrefno ");
		knsql.append("   and s_cdreftype     = ?cdreftype ");
		knsql.append("   and s_cdseqno       = ?cdseqno ");
		knsql.append("   and s_transactionno = ?transactionno ");
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdreftype",jea_rec.getCdreftype());
		knsql.setParameter("cdseqno",jea_rec.getCdseqno());
		knsql.setParameter("transactionno",jea_rec.getTransactionno());
			
		return knsql.executeUpdate(conn);
	}
	
	/**
	 * Matches on reference, post date and bank rather than on one row's identity, so all
	 * unreversed mcredit rows sharing that reference are flagged together.
	 */
	private void Ex_UpdMCREDIT(Connection conn,MCREDITContent mcredit_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update mcredit set s_updflag = '1' ");
		knsql.append("  where s_reftype  = ?reftype ");
		knsql.append("    and s_refdate  = ?refdate ");
		knsql.append("    and s_refno    = ?refno ");
		knsql.append("    and s_postdate = ?postdate ");
		knsql.append("    and s_bankcode = ?bankcode ");
		knsql.append("    and s_updflag  = '0' ");
		knsql.setParameter("reftype",mcredit_rec.getReftype());
		knsql.setParameter("refdate",mcredit_rec.getRefdate());
		knsql.setParameter("refno",mcredit_rec.getRefno());
		knsql.setParameter("postdate",G_postdate);
		knsql.setParameter("bankcode",mcredit_rec.getBankcode());
			
		knsql.executeUpdate(conn);
	}
	
	/**
	 * G_cdreftype is used in place of the jea row's own type; the two are the same, because
	 * tempjea was filled with that type only. The two updates that follow follow the same pattern
	 * for the due and cheque remain amounts.
	 */
	private void Ex_Upd_JCDDre(Connection conn,JRCQContent jrcq_rec,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jcdd set s_remainamt = s_remainamt + ?remainamt ");
		knsql.append("  where s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.append("    and s_refno     = ?refno ");
		knsql.append("    and s_reftype   = ?reftype ");
		knsql.append("    and s_seqno     = ?seqno ");
		knsql.setParameter("remainamt",jrcq_rec.getMatamt());
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdreftype",G_cdreftype);
		knsql.setParameter("refdate",jrcq_rec.getRefdate());
		knsql.setParameter("refno",jrcq_rec.getRefno());
		knsql.setParameter("reftype",jrcq_rec.getReftype());
		knsql.setParameter("seqno",jrcq_rec.getSeqno());
		
		knsql.executeUpdate(conn);
	}
	
	private void Ex_Upd_JCDDdue(Connection conn,JRCQContent jrcq_rec,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jcdd set s_dueremainamt = s_dueremainamt + ?dueremainamt ");
		knsql.append("  where s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.append("    and s_refno     = ?refno ");
		knsql.append("    and s_reftype   = ?reftype ");
		knsql.append("    and s_seqno     = ?seqno ");
		knsql.setParameter("dueremainamt",jrcq_rec.getMatamt());
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdreftype",G_cdreftype);
		knsql.setParameter("refdate",jrcq_rec.getRefdate());
		knsql.setParameter("refno",jrcq_rec.getRefno());
		knsql.setParameter("reftype",jrcq_rec.getReftype());
		knsql.setParameter("seqno",jrcq_rec.getSeqno());
		
		knsql.executeUpdate(conn);
	}
	
	private void Ex_Upd_JCDDchq(Connection conn,JRCQContent jrcq_rec,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jcdd set s_chqpassremainamt = s_chqpassremainamt + ?chqpassremainamt ");
		knsql.append("  where s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.append("    and s_refno     = ?refno ");
		knsql.append("    and s_reftype   = ?reftype ");
		knsql.append("    and s_seqno     = ?seqno ");
		knsql.setParameter("chqpassremainamt",jrcq_rec.getMatamt());
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdreftype",G_cdreftype);
		knsql.setParameter("refdate",jrcq_rec.getRefdate());
		knsql.setParameter("refno",jrcq_rec.getRefno());
		knsql.setParameter("reftype",jrcq_rec.getReftype());
		knsql.setParameter("seqno",jrcq_rec.getSeqno());
		
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Restores the summed jrcq matamt to the jcdm header; the due and cheque versions below use
	 * the same key.
	 */
	private void Ex_Upd_JCDMre(Connection conn,BigDecimal _amount,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jcdm set s_remainamt = s_remainamt + ?remainamt ");
		knsql.append("  where s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.setParameter("remainamt",_amount);
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdreftype",G_cdreftype);
		
		knsql.executeUpdate(conn);
	}
	
	private void Ex_Upd_JCDMdue(Connection conn,BigDecimal _amount,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jcdm set s_dueremainamt = s_dueremainamt + ?dueremainamt ");
		knsql.append("  where s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.setParameter("dueremainamt",_amount);
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdreftype",G_cdreftype);
		
		knsql.executeUpdate(conn);
	}
	
	private void Ex_Upd_JCDMchq(Connection conn,BigDecimal _amount,JEAContent jea_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jcdm set s_chqpassremainamt = s_chqpassremainamt + ?chqpassremainamt ");
		knsql.append("  where s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.setParameter("chqpassremainamt",_amount);
		knsql.setParameter("cdrefdate",jea_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jea_rec.getCdrefno());
		knsql.setParameter("cdreftype",G_cdreftype);
		
		knsql.executeUpdate(conn);
	}
	
	/**
	 * 'RR' is written as literal text, and the return date uses the same PS.KNDATE value as the RR
	 * reference date.
	 */
	private void Ex_UpdJCQ1(Connection conn,String rrrefno,String _errcode,String r1_rpreftype,Date r1_rprefdate,String r1_rprefno) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jcq ");
		knsql.append("    set s_rrreftype  = 'RR', ");
		knsql.append("        s_rrrefdate  = ?kndate, ");
		knsql.append("        s_rrrefno    = ?rrrefno, ");
		knsql.append("        s_failcond   = ?failcond, ");
		knsql.append("        s_returndate = ?kndate ");
		knsql.append(" where s_rprefdate = ?rprefdate ");
		knsql.append("   and s_rprefno   = ?rprefno ");
		knsql.append("   and s_rpreftype = ?rpreftype ");
		knsql.setParameter("kndate", PS.KNDATE);
		knsql.setParameter("rrrefno",rrrefno);
		knsql.setParameter("failcond",_errcode);
		knsql.setParameter("rprefdate",r1_rprefdate);
		knsql.setParameter("rprefno",r1_rprefno);
		knsql.setParameter("rpreftype",r1_rpreftype);
		
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Writes five balances back to the mcbl row. The margin balance is not written here, unlike in
	 * the hmcbl update.
	 */
	private void Ex_UpdMCBL(Connection conn,MCBLContent mcbl_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update mcbl ");
		knsql.append("    set s_imgbalance   = ?imgbalance, ");
		knsql.append("        s_advbalance   = ?advbalance, ");
		knsql.append("        s_cashbalance  = ?cashbalance, ");
		knsql.append("        s_availbalance = ?availbalance, ");
		knsql.append("        s_availmargbalance = ?availmargbalance ");
		knsql.append("  where s_custcode     = ?custcode ");
		knsql.append("    and s_custacct     = ?custacct ");
		knsql.append("    and s_account      = ?account ");
		knsql.append("    and s_xchgmkt      = ?xchgmkt ");
		knsql.setParameter("imgbalance",mcbl_rec.getImgbalance());
		knsql.setParameter("advbalance",mcbl_rec.getAdvbalance());
		knsql.setParameter("cashbalance",mcbl_rec.getCashbalance());
		knsql.setParameter("availbalance",mcbl_rec.getAvailbalance());
		knsql.setParameter("availmargbalance",mcbl_rec.getAvailmargbalance());
		knsql.setParameter("custcode",mcbl_rec.getCustcode());
		knsql.setParameter("custacct",mcbl_rec.getCustacct());
		knsql.setParameter("account",mcbl_rec.getAccount());
		knsql.setParameter("xchgmkt",mcbl_rec.getXchgmkt());
		
		knsql.executeUpdate(conn);
	}
	
	private void Ex_UpdHMCBL(Connection conn,HMCBLContent hmcbl_rec) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update hmcbl ");
		knsql.append("    set s_imgbalance   = ?imgbalance, ");
		knsql.append("        s_advbalance   = ?advbalance, ");
		knsql.append("        s_cashbalance  = ?cashbalance, ");
		knsql.append("        s_margbalance  = ?margbalance, ");
		knsql.append("        s_availbalance = ?availbalance, ");
		knsql.append("        s_availmargbalance = ?availmargbalance ");
		knsql.append("  where s_postdate     = ?postdate ");
		knsql.append("    and s_custcode     = ?custcode ");
		knsql.append("    and s_custacct     = ?custacct ");
		knsql.append("    and s_account      = ?account ");
		knsql.append("    and s_xchgmkt      = ?xchgmkt ");
		knsql.setParameter("imgbalance",hmcbl_rec.getImgbalance());
		knsql.setParameter("advbalance",hmcbl_rec.getAdvbalance());
		knsql.setParameter("cashbalance",hmcbl_rec.getCashbalance());
		knsql.setParameter("margbalance",hmcbl_rec.getMargbalance());
		knsql.setParameter("availbalance",hmcbl_rec.getAvailbalance());
		knsql.setParameter("availmargbalance",hmcbl_rec.getAvailmargbalance());
		knsql.setParameter("postdate",hmcbl_rec.getPostdate());
		knsql.setParameter("custcode",hmcbl_rec.getCustcode());
		knsql.setParameter("custacct",hmcbl_rec.getCustacct());
		knsql.setParameter("account",hmcbl_rec.getAccount());
		knsql.setParameter("xchgmkt",hmcbl_rec.getXchgmkt());
		
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Empties tempjea rather than dropping it, so the table can be refilled for the next bank in
	 * the same run.
	 */
	private void delete_tempjea(Connection conn)  throws Exception
	{
		String tempjea = getTableName(conn, "tempjea");
		KnSQL knsql = new KnSQL(this);
		knsql.append(" delete from "+tempjea+" ");
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Called only at the end of the mode 1 import, after every temprev row has been turned into
	 * mcredit and posted.
	 */
	private void drop_temprev(Connection conn)  throws Exception
	{
		String temprev = getTableName(conn, "temprev");
		KnSQL knsql = new KnSQL(this);
		knsql.append(" drop table "+temprev+" ");
		knsql.executeUpdate(conn);
	}
	
}
