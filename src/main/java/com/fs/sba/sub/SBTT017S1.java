/*
 * Posts credit-balance status for the taccstatus accounts with s_custacct '6' and s_acctstatus 'N'
 * in an account range, then replaces their tmg rows for one post date. initial() reads the TCC2
 * settings into the G_ and Gr_ fields and builds the shared SBTT017S8 helper; optimize() runs the
 * helper's optimize and loads the TACCS list; post() then drives mainpostCreditBalance. That
 * method runs the post_find_cash, post_find_mktval, find_arap and post_find_pn steps and
 * post_credit_balance per account through postCreditBalance, writes the helper's TMG records into
 * a session table and swaps them into tmg. The other *CreditBalance methods order the same steps
 * sequentially, per account or with per-thread handlers, and all share the timing fields.
 */
package com.fs.sba.sub;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.post.JMultiPost;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostEvent;
import com.fs.dev.post.PostListener;
import com.fs.dev.post.PostThread;
import com.fs.dev.smart.db.TMGContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.struct.TACCS;
import com.fs.sba.struct.TMGRecord;
import com.fs.sba.template.JMultiPoster;
import com.fs.sba.template.SBAPost;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class SBTT017S1 extends SBAPostUnit {
    /**
     * Set by prepareTCC2 with a default of "1". post_credit_balance calls post_sumloanint only
     * when it is "2" and post_cal_in otherwise; it stays null until prepareTCC2 runs, and
     * post_credit_balance dereferences it.
     */
    private String G_CALJMIMETHOD=null;
    /**
     * These four flags are filled by prepareTCC2 (defaults 1, 9, 9, 1) and are passed unchanged
     * into every helper step.
     */
    int Gr_MargRateFlag=0;
    int Gr_MargCallPN=0;
    int Gr_MargForceSell=0;
    int Gr_CBEEFlag=0;
    /**
     * Helper built in initial(). It is used by optimize, mainpostCreditBalance and the
     * postCreditBalance, postedCreditBalance and postingCreditBalance variants.
     * processCreditBalance uses the per-thread handlers from createPostThread instead.
     */
    SBTT017S8 sbtp017_2 = null;
    /**
     * Millisecond totals for one run: ts1 post_find_cash, ts2 post_find_mktval, ts3 find_arap, ts4
     * post_find_pn, ts5 post_credit_balance, ts6 the helper's hcotime summed after each
     * post_find_pn. Every variant zeroes them before it starts.
     */
    long				ts1 = 0;
    long				ts2 = 0;
    long				ts3 = 0;
    long				ts4 = 0;
    long				ts5 = 0;
    long				ts6 = 0;
    
    /**
     * Totals added by post_credit_balance under the lock of this instance. They are split into the
     * post_cal_status time and whichever of post_sumloanint or post_cal_in ran.
     */
    long post_cal_status_times = 0;
    long post_sum_loanint_times = 0;
    long post_cal_in_times = 0;
    /**
     * Used by main; no GlobalBean is attached.
     */
    public SBTT017S1() {
        this(null);
    }
    /**
     * Private transaction starts on here; initialize() turns it off when only one thread is
     * configured. Errors do not terminate the run.
     */
    public SBTT017S1(GlobalBean global) {
        super("SBTT017S1");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBTP017");
        setGlobalBean(global);
        setTerminateWhenError(false);
        setPrivateTransaction(true);
    }
    /**
     * With arguments, mainpost runs on a non-pooled connection. With none, the usage text is
     * printed and the exit code is still 0. Any failure exits with 1, and an SQLException also
     * prints its vendor error code.
     */
    public static void main(String[] args) {
		try {
			if(args.length > 0) {
				SBTT017S1 poster = new SBTT017S1();
				poster.setConnectionPool(false);
				poster.mainpost(args);
            } else 
            	usage();
		} catch(SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		} catch(Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
    }
    public static void usage() {
    	usage(SBTT017S1.class);
    	usageInfo();
    }
    public static void usageInfo() {
    	// The base options are printed first, then the two range options this unit reads through
    	// getFromaccount and getToaccount.
    	SBAPost.usageInfo();
    	System.out.println("\t-fromaccount\tFrom Account");
    	System.out.println("\t-toaccount\tTo Account");
    }
    /**
     * Copies every row of the session table into tmg with insert ... select *. This relies on
     * temp_tmg having been read from tmg's own columns in mainpostCreditBalance. The old tmg rows
     * for the date and range stay unless deleteTMG ran first.
     */
    private void flushToTMG(Connection conn) throws Exception {
        String tabname = getTableName(conn, "temp_tmg");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into tmg select * from " + tabname + " ");
		knsql.executeUpdate(conn);
    }
    /**
     * Fills the unset inputs, then loads the accounts to post into the data chunk. With no range
     * given, "0000000" to "9999999" spans every account key.
     */
    private void prepareData(Connection conn, Connection refconn) 
    throws Exception {
        if(getPostdate() == null)
            setPostdate(PS.KNDATE);
        if(getFromaccount() == null)
            setFromaccount("0000000");
        if(getToaccount() == null)
            setToaccount("9999999");
    	// Cleared so that a second optimize call replaces the list rather than appending to it.
    	getDataChunk().clear();
		String failfile = getFailfile();
		// With no fail file set, accounts are selected fresh. Otherwise only the TACCS entries
		// read from failpath + failfile are posted.
		if(failfile == null || failfile.trim().length() <= 0) {
			int taccs_records = 0;
			KnSQL knsql = new KnSQL(this);
			knsql.clear();
			knsql.append("select s_account,s_custcode,s_custacct,s_xchgmkt,s_appcreditline ");
			knsql.append("from taccstatus ");
			// The '6' filter matches the s_custacct = '6' condition in deleteTMG, so the rows
			// deleted later belong to the same kind of account.
			knsql.append("where s_custacct = '6' and s_acctstatus = 'N' ");
			knsql.append("and s_account between ?fromaccount and ?toaccount ");
			knsql.setParameter("fromaccount", getFromaccount());
			knsql.setParameter("toaccount", getToaccount());
			// Read from the center connection (refconn), not from the posting connection.
			ResultSet rs = knsql.executeQuery(refconn);
			try {
			while(rs.next()) {
				taccs_records++;
				TACCS taccs = new TACCS();
                taccs.fetchResult(rs);
                addPostData(taccs);
			}
			} finally {
			// Closed even when a fetch or TACCS.fetchResult throws.
			close(rs);
			}
			Trace.info(this, "TACCS = " + taccs_records);
		} else
			loadFailureTransactions(TACCS.class, getFailpath() + getFailfile());
    }
    /**
     * Issues one delete against ttmg for each entry with a non-null key. A null list, null entries
     * and null keys are skipped. The single KnSQL is cleared before each use, so parameters do not
     * carry over.
     */
    void deleteFailureAccounts(Connection conn, Collection<PostDataInterface> datalist) throws Exception {
    	if(datalist == null)
    		return;
		KnSQL knsql = new KnSQL(this);
    	for(PostDataInterface d : datalist) {
    		if(d != null) {
    			String account = d.getKeyable();
    			if(account != null) {
    				knsql.clear();
    				knsql.append("delete from ttmg where s_account = ?account ");
    				knsql.setParameter("account", account);
    		    	knsql.executeUpdate(conn);
    			}
    		}
    	}
    }
    /**
     * Reuses one prepared statement and rebinds both parameters for each non-null entry; the
     * statement is closed even if a delete fails. A null collection does nothing.
     */
    void deleteTMG(Connection conn, Date _postdate, Collection<PostDataInterface> datas) throws Exception {
    	if(datas != null) {
    		StringBuilder sql = new StringBuilder();
    		sql.append("delete from tmg where s_postdate = ? ");
    		sql.append("and s_custacct='6' ");
    		sql.append("and s_account = ? ");
    		Trace.info(this, sql);
    		PreparedStatement ps = conn.prepareStatement(sql.toString());
    		try {
    		for(PostDataInterface d: datas) {
    			if(d != null) {
    				ps.setDate(1, _postdate);
    				ps.setString(2, d.getKeyable());
    				ps.executeUpdate();
    			}
    		}
    		} finally {
    			ps.close();
    		}
    	}
    }
    /**
     * Example: from "0012345" and to "0012345" delete with s_account = ?; from "0012345" to
     * "0012399" use between. _fromaccount must be non-null because equals is called on it.
     */
    void deleteTMG(Connection conn, Date _postdate, String _fromaccount, String _toaccount) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from tmg where s_postdate = ?postdate ");
		if(_fromaccount.equals(_toaccount))
			knsql.append(" and s_account = ?fromaccount ");
		else
			knsql.append(" and s_account between ?fromaccount and ?toaccount ");
		knsql.append("and s_custacct = '6' ");
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);
		knsql.setParameter("postdate", _postdate);
		knsql.executeUpdate(conn);
    }
	/**
	 * Each post thread gets its own SBTT017S8 handler, initialised from this unit's connections
	 * and PS. processCreditBalance reads it back through getHandler() so that workers do not share
	 * lookup state.
	 */
	@Override
	protected PostThread createPostThread(Class<? extends PostThread> clazz,
			JMultiPost poster, int index) throws Exception{
		PostThread pt = super.createPostThread(clazz, poster, index);
		SBTT017S8 sbtp017_2 = new SBTT017S8(getGlobal());
		// The handler copies this unit's settings and connections but is initialised with the
		// unit's own connection and PS, not with the thread's.
		sbtp017_2.obtain(this);
    	sbtp017_2.setAlias(poster.getAlias());
        sbtp017_2.setConnection(getConnection());
        sbtp017_2.setCenterConnection(getCenterConnection());
        sbtp017_2.setGlobalConnection(getGlobalConnection());
        sbtp017_2.initial(getConnection(), PS);
		pt.setHandler(sbtp017_2);
		// With split connections, each worker connection reads uncommitted data. Workers can then
		// see rows that other threads have written but not yet committed.
		if(isSplitConnection()) {
			if(pt.getConnection() != null)
				pt.getConnection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			if(pt.getCenterConnection() != null)
				pt.getCenterConnection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			if(pt.getGlobalConnection() != null)
				pt.getGlobalConnection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		return pt;
	}
	/**
	 * Used by mainpostCreditBalance. The first phase runs the four range-wide steps as separate
	 * tasks on the shared helper and one conn. The second phase runs post_credit_balance for each
	 * account on a pool of workers.
	 */
	protected void postCreditBalance(final Connection conn, final Connection refconn, final java.sql.Date _pdate, final String _fromaccount, final String _toaccount, final int Gr_MargRateFlag, final int Gr_MargCallPN, final int Gr_MargForceSell, final int Gr_CBEEFlag, final String _loanintyesterday, java.util.Collection<PostDataInterface> datas) throws Exception {
        long st1 = System.currentTimeMillis();
        ts1 = 0;
        ts2 = 0;
        ts3 = 0;
        ts4 = 0;
        ts5 = 0;
        ts6 = 0;
        post_cal_status_times = 0;
        post_sum_loanint_times = 0;
        post_cal_in_times = 0;
        // Zeroes the helper's own timers so the summary below reflects only this run.
        sbtp017_2.find_mktval_bu02_times = 0;
        sbtp017_2.find_mmrate_times = 0;
        sbtp017_2.post_cal_status_times = 0;
        sbtp017_2.cust_rate_times = 0;
		// Each task covers the whole _fromaccount.._toaccount range in a single call. Its elapsed
		// time goes into one of ts1..ts4.
		PostThread pt1 = createTask("SBAPostFindCash", new PostListener() {
			public void notifyPost(PostEvent e) throws Exception {
                long st2 = System.currentTimeMillis();
                Trace.info(this, "****** Program Running In Step Find Cash ******");												
				sbtp017_2.post_find_cash(conn, _pdate, _fromaccount, _toaccount, Gr_CBEEFlag);
                long st3 = System.currentTimeMillis();
                Trace.info(this, "sbtp017_2.post_find_cash response time " + (st3 - st2) + " msec.");
                ts1 += (st3 - st2);
			}
		});
		PostThread pt2 = createTask("SBAPostFindMktVal", new PostListener() {
			public void notifyPost(PostEvent e) throws Exception {
				long st3 = System.currentTimeMillis();
                Trace.info(this, "****** Program Running In Step Find Mktval ******");		
                sbtp017_2.post_find_mktval(conn, refconn, _pdate, _fromaccount, _toaccount, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell);
                long st4 = System.currentTimeMillis();
                Trace.info(this, "sbtp017_2.post_find_mktval response time " + (st4 - st3) + " msec.");
                ts2 += (st4 - st3);
			}
		});
		PostThread pt3 = createTask("SBAPostFindARAP", new PostListener() {
			public void notifyPost(PostEvent e) throws Exception {
                long st4 = System.currentTimeMillis();
                Trace.info(this, "****** Program Running In Step Find ARAP ******");		
                sbtp017_2.find_arap(conn, _pdate, _fromaccount, _toaccount);
                long st5 = System.currentTimeMillis();
                Trace.info(this, "sbtp017_2.find_arap response time " + (st5 - st4) + " msec.");
                ts3 += (st5 - st4);
			}
		});
		PostThread pt4 = createTask("SBAPostFindPN", new PostListener() {
			public void notifyPost(PostEvent e) throws Exception {
                long st5 = System.currentTimeMillis();
                Trace.info(this, "****** Program Running In Step Find PN Amount ******");	
                sbtp017_2.post_find_pn(conn, _pdate, _fromaccount, _toaccount);
                long st6 = System.currentTimeMillis();
                Trace.info(this, "sbtp017_2.post_find_pn response time " + (st6 - st5) + " msec.");
                ts4 += (st6 - st5);
                // hcotime is read from the helper right after post_find_pn returns and added to
                // ts6.
                ts6 +=sbtp017_2.hcotime;
			}
		});
		processTask(new PostThread[]{pt1, pt2, pt3, pt4});
        // Cache cleared between the range-wide phase and the per-account phase.
        sbtp017_2.clearCache();
        
		// Worker count: a thread count of 0 or 1 still gives 4 workers; a thread count of 8 gives
		// 8. Each event carries one account's entry.
		processTask(getThreadCount() <= 1 ? 4 : getThreadCount(), false, false, new PostListener() {
			public void notifyPost(PostEvent e) throws Exception {
		    	PostThread p = (PostThread) e.getSource();
		    	// The worker's own connections are used, but the calls go through the shared
		    	// helper field, not through the thread's handler.
		    	Connection conn = p.getConnection();
		    	Connection refconn = p.getCenterConnection();
		    	String account = e.getDataInterface().getKeyable();
                long st7 = System.currentTimeMillis();
				// The range is narrowed to one account by passing its key as both ends.
				post_credit_balance(sbtp017_2, e.getDataInterface(), conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);
                long st8 = System.currentTimeMillis();
                Trace.info(this, "post_credit_balance response time " + (st8 - st7) + " msec.");
                // This locks the same monitor as the synchronized(this) blocks in
                // post_credit_balance, so all these totals share one lock.
                synchronized(SBTT017S1.this) {
                    ts5 += (st8 - st7);
                }
			}
		});
        sbtp017_2.clearCache();
        
        Trace.info(this, "sbtp017_2.post_find_cash summary response time " + ts1 + " msec.");
        Trace.info(this, "sbtp017_2.post_find_mktval summary response time " + ts2 + " msec.");
        Trace.info(this, "sbtp017_2.find_arap summary response time " + ts3 + " msec.");
        Trace.info(this, "sbtp017_2.post_find_pn summary response time " + ts4 + " msec. hcotime = " + ts6 + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance summary response time " + ts5 + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance - post_cal_status response time " + post_cal_status_times + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance - post_sum_loanint response time " + post_sum_loanint_times + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance - post_cal_in summary response time " + post_cal_in_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_in - cust_rate_times response time " + sbtp017_2.cust_rate_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status - find_mktval_bu02_times response time " + sbtp017_2.find_mktval_bu02_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status - find_mmrate_times response time " + sbtp017_2.find_mmrate_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status - post_cal_status_times summary response time " + sbtp017_2.post_cal_status_times + " msec.");
        
        long st9 = System.currentTimeMillis();
        Trace.info(this, "sbtp017.processCreditBalance response time " + (st9 - st1) + " msec.");
    }
    /**
     * Sequential variant. Every step runs on conn for the whole range, and the helper cache is
     * cleared after each step. Then post_credit_balance runs for each entry of datas in order. A
     * null datas skips only the per-account loop, and entries must not be null.
     */
    protected void postedCreditBalance(Connection conn, Connection refconn, java.sql.Date _pdate, String _fromaccount, String _toaccount, int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell, int Gr_CBEEFlag, String _loanintyesterday, java.util.Collection<PostDataInterface> datas) throws Exception{
        long st1 = System.currentTimeMillis();
        ts1 = 0;
        ts2 = 0;
        ts3 = 0;
        ts4 = 0;
        ts5 = 0;
        ts6 = 0;
        post_cal_status_times = 0;
        post_sum_loanint_times = 0;
        post_cal_in_times = 0;
        sbtp017_2.find_mktval_bu02_times = 0;
        sbtp017_2.find_mmrate_times = 0;
        sbtp017_2.post_cal_status_times = 0;
        sbtp017_2.cust_rate_times = 0;
		long st2 = System.currentTimeMillis();
		Trace.info(this, "****** Program Running In Step Find Cash ******");												
		sbtp017_2.post_find_cash(conn, _pdate, _fromaccount, _toaccount, Gr_CBEEFlag);
        sbtp017_2.clearCache();
		long st3 = System.currentTimeMillis();
		Trace.info(this, "sbtp017_2.post_find_cash response time " + (st3 - st2) + " msec.");
		ts1 += (st3 - st2);

		Trace.info(this, "****** Program Running In Step Find Mktval ******");		
        sbtp017_2.post_find_mktval(conn, refconn, _pdate, _fromaccount, _toaccount, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell);
        sbtp017_2.clearCache();
        long st4 = System.currentTimeMillis();
        Trace.info(this, "sbtp017_2.post_find_mktval response time " + (st4 - st3) + " msec.");
        ts2 += (st4 - st3);
		Trace.info(this, "****** Program Running In Step Find ARAP ******");		
        sbtp017_2.find_arap(conn, _pdate, _fromaccount, _toaccount);
        sbtp017_2.clearCache();
        long st5 = System.currentTimeMillis();
        Trace.info(this, "sbtp017_2.find_arap response time " + (st5 - st4) + " msec.");
        ts3 += (st5 - st4);

        Trace.info(this, "****** Program Running In Step Find PN Amount ******");	
        sbtp017_2.post_find_pn(conn, _pdate, _fromaccount, _toaccount);
        sbtp017_2.clearCache();
        long st6 = System.currentTimeMillis();
        Trace.info(this, "sbtp017_2.post_find_pn response time " + (st6 - st5) + " msec.");
        ts4 += (st6 - st5);
        ts6 +=sbtp017_2.hcotime;
        
        if(datas != null) {
	        for(PostDataInterface data : datas) {
	        	String account = data.getKeyable();
		        long st7 = System.currentTimeMillis();
				post_credit_balance(sbtp017_2, data, conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);
		        long st8 = System.currentTimeMillis();
		        Trace.info(this, "post_credit_balance response time " + (st8 - st7) + " msec.");
		        ts5 += (st8 - st7);
	        }
        }
        sbtp017_2.clearCache();
        
        Trace.info(this, "sbtp017_2.post_find_cash summary response time " + ts1 + " msec.");
        Trace.info(this, "sbtp017_2.post_find_mktval summary response time " + ts2 + " msec.");
        Trace.info(this, "sbtp017_2.find_arap summary response time " + ts3 + " msec.");
        Trace.info(this, "sbtp017_2.post_find_pn summary response time " + ts4 + " msec. hcotime = " + ts6 + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance summary response time " + ts5 + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance - post_cal_status response time " + post_cal_status_times + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance - post_sum_loanint response time " + post_sum_loanint_times + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance - post_cal_in summary response time " + post_cal_in_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_in - cust_rate_times response time " + sbtp017_2.cust_rate_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status - find_mktval_bu02_times response time " + sbtp017_2.find_mktval_bu02_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status - find_mmrate_times response time " + sbtp017_2.find_mmrate_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status - post_cal_status_times summary response time " + sbtp017_2.post_cal_status_times + " msec.");
        
        long st9 = System.currentTimeMillis();
        Trace.info(this, "sbtp017.processCreditBalance response time " + (st9 - st1) + " msec.");
    }
    /**
     * Per-account variant: each step is narrowed to one account at a time, and no cache is
     * cleared. Elapsed time for post_credit_balance is measured from st6, the end of post_find_pn.
     */
    protected void postingCreditBalance(Connection conn, Connection refconn, java.sql.Date _pdate, String _fromaccount, String _toaccount, int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell, int Gr_CBEEFlag, String _loanintyesterday, java.util.Collection<PostDataInterface> datas) throws Exception{
        long st1 = System.currentTimeMillis();
        ts1 = 0;
        ts2 = 0;
        ts3 = 0;
        ts4 = 0;
        ts5 = 0;
        ts6 = 0;
        post_cal_status_times = 0;
        post_sum_loanint_times = 0;
        post_cal_in_times = 0;
        sbtp017_2.find_mktval_bu02_times = 0;
        sbtp017_2.find_mmrate_times = 0;
        sbtp017_2.post_cal_status_times = 0;
        sbtp017_2.cust_rate_times = 0;
        
        if(datas != null) {
	        for(PostDataInterface data : datas) {
	        	String account = data.getKeyable();
				long st2 = System.currentTimeMillis();
				Trace.info(this, "****** Program Running In Step Find Cash ******");												
				sbtp017_2.post_find_cash(conn, _pdate, account, account, Gr_CBEEFlag);
				long st3 = System.currentTimeMillis();
				Trace.info(this, "sbtp017_2.post_find_cash response time " + (st3 - st2) + " msec.");
				ts1 += (st3 - st2);

				Trace.info(this, "****** Program Running In Step Find Mktval ******");		
		        sbtp017_2.post_find_mktval(conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell);
		        long st4 = System.currentTimeMillis();
		        Trace.info(this, "sbtp017_2.post_find_mktval response time " + (st4 - st3) + " msec.");
		        ts2 += (st4 - st3);
				Trace.info(this, "****** Program Running In Step Find ARAP ******");		
		        sbtp017_2.find_arap(conn, _pdate, account, account);
		        long st5 = System.currentTimeMillis();
		        Trace.info(this, "sbtp017_2.find_arap response time " + (st5 - st4) + " msec.");
		        ts3 += (st5 - st4);

		        Trace.info(this, "****** Program Running In Step Find PN Amount ******");	
		        sbtp017_2.post_find_pn(conn, _pdate, account, account);
		        long st6 = System.currentTimeMillis();
		        Trace.info(this, "sbtp017_2.post_find_pn response time " + (st6 - st5) + " msec.");
		        ts4 += (st6 - st5);
		        ts6 +=sbtp017_2.hcotime;
		        
				post_credit_balance(sbtp017_2, data, conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);
		        long st7 = System.currentTimeMillis();
		        Trace.info(this, "post_credit_balance response time " + (st7 - st6) + " msec.");
		        ts5 += (st7 - st6);
	        }
        }
        
        Trace.info(this, "sbtp017_2.post_find_cash summary response time " + ts1 + " msec.");
        Trace.info(this, "sbtp017_2.post_find_mktval summary response time " + ts2 + " msec.");
        Trace.info(this, "sbtp017_2.find_arap summary response time " + ts3 + " msec.");
        Trace.info(this, "sbtp017_2.post_find_pn summary response time " + ts4 + " msec. hcotime = " + ts6 + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance summary response time " + ts5 + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance - post_cal_status response time " + post_cal_status_times + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance - post_sum_loanint response time " + post_sum_loanint_times + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance - post_cal_in summary response time " + post_cal_in_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_in - cust_rate_times response time " + sbtp017_2.cust_rate_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status - find_mktval_bu02_times response time " + sbtp017_2.find_mktval_bu02_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status - find_mmrate_times response time " + sbtp017_2.find_mmrate_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status - post_cal_status_times summary response time " + sbtp017_2.post_cal_status_times + " msec.");
        
        long st2 = System.currentTimeMillis();
        Trace.info(this, "sbtp017.processCreditBalance response time " + (st2 - st1) + " msec.");
    }
    /**
     * Parallel per-account variant. Each worker takes the handler that createPostThread attached
     * to its thread, plus that thread's connections. These shadow the conn and refconn parameters.
     * Failed entries are saved, and the entries gathered by restoreDataList are returned as a
     * TreeSet, so they come back in natural order with compareTo-equal entries collapsed.
     */
    protected Collection<PostDataInterface> processCreditBalance(Connection conn, Connection refconn, final java.sql.Date _pdate, String _fromaccount, String _toaccount, final int Gr_MargRateFlag, final int Gr_MargCallPN, final int Gr_MargForceSell, final int Gr_CBEEFlag, final String _loanintyesterday) throws Exception{
        long st1 = System.currentTimeMillis();
        Trace.info(this, "****** Program Running In Step Process Credit Balance ******");		

        ts1 = 0;
        ts2 = 0;
        ts3 = 0;
        ts4 = 0;
        ts5 = 0;
        ts6 = 0;
        
        post_cal_status_times = 0;
        post_sum_loanint_times = 0;
        post_cal_in_times = 0;
        
		PostThread[] pt = processTask(false, false, new PostListener() {
			public void notifyPost(PostEvent e) throws Exception {
		    	PostThread p = (PostThread) e.getSource();
		    	// This handler is set in createPostThread, so workers never touch the shared
		    	// sbtp017_2 field here.
		    	SBTT017S8 sbtp017_2 = (SBTT017S8) p.getHandler();
		    	Connection conn = p.getConnection();
		    	Connection refconn = p.getCenterConnection();
		    	String account = e.getDataInterface().getKeyable();
		        long st2 = System.currentTimeMillis();
				sbtp017_2.post_find_cash(conn, _pdate, account, account, Gr_CBEEFlag);
				long st3 = System.currentTimeMillis();
				Trace.info(this, "sbtp017_2.post_find_cash response time " + (st3 - st2) + " msec.");
				ts1 += (st3 - st2);

		        sbtp017_2.post_find_mktval(conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell);
		        long st4 = System.currentTimeMillis();
		        Trace.info(this, "sbtp017_2.post_find_mktval response time " + (st4 - st3) + " msec.");
		        ts2 += (st4 - st3);
		        sbtp017_2.find_arap(conn, _pdate, account, account);
		        long st5 = System.currentTimeMillis();
		        Trace.info(this, "sbtp017_2.find_arap response time " + (st5 - st4) + " msec.");
		        ts3 += (st5 - st4);

		        sbtp017_2.post_find_pn(conn, _pdate, account, account);
		        long st6 = System.currentTimeMillis();
		        Trace.info(this, "sbtp017_2.post_find_pn response time " + (st6 - st5) + " msec.");
		        ts4 += (st6 - st5);
		        ts6 +=sbtp017_2.hcotime;
		        
				post_credit_balance(sbtp017_2, e.getDataInterface(), conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);
		        long st7 = System.currentTimeMillis();
		        Trace.info(this, "sbtp017_2.post_credit_balance response time " + (st7 - st6) + " msec.");
		        ts5 += (st7 - st6);
			}
		});
        // Averages per thread by integer division: for example, ts1 = 1203 ms over 4 threads logs
        // avg 300. The three post_* counters are overwritten with their averages, so the later
        // lines show averages, not totals.
        long tss1 = (ts1/getThreadCount());
        long tss2 = (ts2/getThreadCount());
        long tss3 = (ts3/getThreadCount());
        long tss4 = (ts4/getThreadCount());
        long tss5 = (ts5/getThreadCount());
        post_cal_status_times = (post_cal_status_times/getThreadCount());
        post_sum_loanint_times = (post_sum_loanint_times/getThreadCount());
        post_cal_in_times = (post_cal_in_times/getThreadCount());
        
        Trace.info(this, "sbtp017_2.post_find_cash summary response time " + ts1 + " msec. avg " + tss1 + " msec.");
        Trace.info(this, "sbtp017_2.post_find_mktval summary response time " + ts2 + " msec. avg " + tss2 + " msec.");
        Trace.info(this, "sbtp017_2.find_arap summary response time " + ts3 + " msec. avg " + tss3 + " msec.");
        Trace.info(this, "sbtp017_2.post_find_pn summary response time " + ts4 + " msec. hcotime = " + ts6 + " msec. avg " + tss4 + " msec.");
        Trace.info(this, "sbtp017_2.post_credit_balance summary response time " + ts5 + " msec. avg " + tss5 + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_status summary response time " + post_cal_status_times + " msec.");
        Trace.info(this, "sbtp017_2.post_sum_loanint summary response time " + post_sum_loanint_times + " msec.");
        Trace.info(this, "sbtp017_2.post_cal_in summary response time " + post_cal_in_times + " msec.");
        // Saved before the result set is built, so the next run can reload these accounts through
        // the fail file in prepareData.
        saveFailureTransactions(pt);
        TreeSet<PostDataInterface> edataset = new TreeSet<PostDataInterface>();
        restoreDataList(pt, edataset);
        long st2 = System.currentTimeMillis();
        Trace.info(this, "sbtp017.processCreditBalance response time " + (st2 - st1) + " msec.");
		return edataset;
    }
	@Override
	public String fetchVersion() {
		// Appends a line naming this class and its revision tag to the parent's version text.
		return super.fetchVersion() + SBTT017S1.class + "=$Revision: FS-20131218-103040 $\n";
	}
    public String getFromaccount() {
        // Null until set by a setter or an option; post() and prepareData fill the defaults.
        return getProperty("fromaccount");
    }
    public String getToaccount() {
        return getProperty("toaccount");
    }
    /**
     * Must run before optimize and post, which use sbtp017_2 and G_CALJMIMETHOD. PS is assigned
     * first because prepareTCC2 and the helper read PS.KNDATE.
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    	PS = _ps;
        prepareTCC2(conn);
        sbtp017_2  = new SBTT017S8(getGlobal());
        sbtp017_2.obtain(this);
        sbtp017_2.initial(conn, PS);
    }
    public void initialize(@SuppressWarnings("rawtypes") Map transientVar) throws Exception {
		// With a single thread the posting shares the outer transaction. mainpostCreditBalance
		// then neither turns off autocommit nor commits or rolls back itself.
		if(getThreadCount() <= 1)
			setPrivateTransaction(false);
		Trace.info(this, "private transaction = " + isPrivateTransaction());
    }
    /**
     * Posts the range, then replaces tmg for it.
     */
    public void mainpostCreditBalance(Connection conn, Connection refconn, java.sql.Date _pdate, String _fromaccount, String _toaccount, int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell, int Gr_CBEEFlag, String _loanintyesterday) throws Exception {
        Trace.info(this, "****** Program Running In Step Delete Old Data ******");		
        log("postdate = " + getPostdate());
        Collection<PostDataInterface> edatas = null;
        // Copied so that the list walked below is fixed at this point.
        Collection<PostDataInterface> datas = new Vector<PostDataInterface>();
        datas.addAll(getDataChunk());
	    postCreditBalance(conn, refconn, _pdate, _fromaccount, _toaccount, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday, datas);
        long st7 = System.currentTimeMillis();
	    // With no accounts loaded, no table is made and nothing is deleted or flushed, so the tmg
	    // rows for the date stay as they are.
	    if(datas.size() > 0) {
	    	int records = 0;
        	if(edatas != null) {
        		datas.removeAll(edatas);
        	}
			// Autocommit is turned off so the delete and the flush below commit or roll back
			// together.
			if(isPrivateTransaction())
				conn.setAutoCommit(false);
            // temp_tmg, which no other step makes, is made here as a table of the session with
            // tmg's columns, so that the flush below copies this run's rows alone
            TemporaryTable temp_tmg = createTemporaryTable("temp_tmg");
            temp_tmg.read(conn, "tmg");
            temp_tmg.create(conn);
            String tabname = getTableName(conn, "temp_tmg");
	    	for(PostDataInterface d : datas) {
	    		if(d != null) {
	    			String account = d.getKeyable();
	    			// The helper returns the TMG record it built for this account during posting.
	    			// A null record means the account has nothing to write.
	    			TMGRecord rec = sbtp017_2.getTMGRecord(account);
	    			if(rec != null) {
	    				Collection<TMGContent> tmglist = rec.getTMGContents();
	    				for(TMGContent tmg : tmglist) {
	    					if(tmg != null) {
	    		                // Each content row is redirected to the session table and stamped
	    		                // with the post date before it is inserted.
	    		                tmg.setTable(tabname);
	    		                tmg.setPostdate(_pdate);
	    		                tmg.insert(conn);
	    		                // Counts rows, not accounts, so one account with several contents
	    		                // can make records exceed datas.size().
	    		                records++;
	    					}
	    				}
	    			}
	    		}
	    	}
            long st9 = System.currentTimeMillis();
            Trace.info(this, "sbtp017_2.post_insert_temp_tmg response time " + (st9 - st7) + " msec. " + records + " of " + datas.size() + " records.");
			try {
                // The delete covers the whole range and date, not only the accounts in datas. An
                // account in range with no TMG record loses its rows for that date.
                deleteTMG(conn, _pdate, _fromaccount, _toaccount);
                long st11 = System.currentTimeMillis();
                Trace.info(this, "sbtp017_2.delete_tmg response time " + (st11 - st9) + " msec.");
                flushToTMG(conn);
                long st12 = System.currentTimeMillis();
                Trace.info(this, "sbtp017_2.flush_tmg response time " + (st12 - st11) + " msec.");
                if(isPrivateTransaction()) {
	                // Commits only for "1" or "true" in any case; for example, "TRUE" commits,
	                // while "yes" or an unset value rolls back.
	                boolean iscommit = "1".equals(getCommitwork()) || "true".equalsIgnoreCase(getCommitwork());
	                if(iscommit) {
	                	conn.commit();
		                long st13 = System.currentTimeMillis();
		                Trace.info(this, "sbtp017_2.commit_work response time " + (st13 - st12) + " msec.");
	                } else
	                	conn.rollback();
                }
			} catch(Exception ex) {
				// Without a private transaction the caller owns conn, so the error is rethrown
				// untouched. Otherwise the work is rolled back first.
				if(!isPrivateTransaction())
					throw ex;
				if(isPrivateTransaction())
					conn.rollback();
				throw ex;
			}
            long st10 = System.currentTimeMillis();
            Trace.info(this, "sbtp017_2.post_delete_and_flush_tmg response time " + (st10 - st9) + " msec.");
        }
        long st8 = System.currentTimeMillis();
        Trace.info(this, "sbtp017_2.post_insert_tmg response time " + (st8 - st7) + " msec.");
    }
	@Override
	public void optimize(Connection conn, Connection refconn, @SuppressWarnings("rawtypes") Map transientVar, String userid, String userbranch) throws Exception {
        Trace.info(this, "optimize conn=" + conn + ", account " +getFromaccount() + " - " + getToaccount() + ", postdate=" + getPostdate());
        long st1 = System.currentTimeMillis();
        transientVar.put("postdate", getPostdate());
        sbtp017_2.optimize(conn, refconn, transientVar, userid, userbranch);
        long st2 = System.currentTimeMillis();
        Trace.info(this, "sbtp017_2.optimize response time " + (st2 - st1) + " msec.");
        if(!(getParentProcess() instanceof JMultiPoster))
        	prepareData(conn, refconn);
	}
    /**
     * Always returns 0. A non-null data entry narrows the range to its key; for example, key
     * "0012345" gives from and to "0012345". Setting the system property post.test to any value
     * skips the posting but still logs.
     */
    public int post(Connection conn, Connection refconn, PostDataInterface data, String userid, String userbranch) throws Exception {
        if(getPostdate() == null) setPostdate(PS.KNDATE);
        if(getPostflag() == null) setPostflag("1");
        if(getFromaccount() == null) setFromaccount("0000000");
        if(getToaccount() == null) setToaccount("9999999");
        if(data != null) {
        	setFromaccount(data.getKeyable());
        	setToaccount(data.getKeyable());
        }
        // This is reached with null only when the data entry's key is null.
        if(getFromaccount() == null || getToaccount() == null)
        	return 0;
        log("Post account " + getFromaccount() + " - " + getToaccount());
        log("Program running in Step. Post Credit Balance Status ");
        long st1 = System.currentTimeMillis();
        if(System.getProperty("post.test") == null)
        	mainpostCreditBalance(conn, refconn, getPostdate(), getFromaccount(), getToaccount(), Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, getPostflag());
        long st2 = System.currentTimeMillis();
        Trace.info(this, "sbtp017.mainpost_creditbalance response time " + (st2 - st1) + " msecs.");
        log("End for Process.");
        log("Current Time : [" + String.valueOf(BeanUtility.getCurrentTimestamp()) + "]");
        return 0;
    }
    /**
     * Computes one account's status and then its interest. data must be a TACCS, because it is
     * cast; null data does nothing. The range parameters are not read.
     */
    public void post_credit_balance(final SBTT017S8 sbtp017_2, PostDataInterface data, final Connection conn, final Connection refconn, final java.sql.Date _pdate, final String _fromaccount, final String _toaccount, final int Gr_MargRateFlag, final int Gr_MargCallPN, final int Gr_MargForceSell, final int Gr_CBEEFlag, final String _loanintyesterday) throws Exception{
    	if(data != null) {
	        TACCS taccs = (TACCS)data;
	        long st1 = System.currentTimeMillis();
	        if(taccs != null) {
	        	long st3 = System.currentTimeMillis();
				// A null appcreditline is passed as zero.
				sbtp017_2.post_cal_status(conn, taccs.custacct, taccs.custcode, taccs.account, taccs.appcreditline==null?BigDecimal.ZERO:taccs.appcreditline, taccs.xchgmkt, _pdate, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag);
				long st4 = System.currentTimeMillis();
				Trace.info(this, "sbtp017_2.post_cal_status response time " + (st4 - st3) + " msec.");
				// this here is the SBTT017S1 instance, the same monitor that postCreditBalance
				// locks for ts5.
				synchronized (this) { post_cal_status_times += (st4 - st3); }

				long st2 = System.currentTimeMillis();
				Trace.info(this, "loop tacc response time " + (st2 - st1) + " msec.");
		        // Exactly "2" selects post_sumloanint(conn, account), which takes no date or flag.
		        // Any other value, including the default "1", runs post_cal_in with
		        // _loanintyesterday.
		        if(G_CALJMIMETHOD.equals("2")) {
		            st1 = System.currentTimeMillis();
					sbtp017_2.post_sumloanint(conn, taccs.account);
			        st2 = System.currentTimeMillis();
			        Trace.info(this, "sbtp017_2.post_sumloanint response time " + (st2 - st1) + " msec.");
			        synchronized (this) { post_sum_loanint_times += (st2 - st1); }
		        } else {
		            st1 = System.currentTimeMillis();
					sbtp017_2.post_cal_in(conn, _pdate, taccs.custacct, taccs.custcode, taccs.account, _loanintyesterday);
			        st2 = System.currentTimeMillis();
			        Trace.info(this, "sbtp017_2.post_cal_in response time " + (st2 - st1) + " msec.");
			        synchronized (this) { post_cal_in_times += (st2 - st1); }
		        }
	        }
    	}
    }
    /**
     * Reads each CB setting in TCC2 as of PS.KNDATE. An unset or empty value takes the default:
     * CALJMIMETHOD "1", CBMARGRATEFLAGE 1, CBMARGCALLPN 9, CBMARGFORCESELL 9, CBEEFLAG 1. A
     * non-numeric flag value throws NumberFormatException, which ends initial().
     */
    public void prepareTCC2(Connection conn) {
    	G_CALJMIMETHOD = dblib.getTCC2String(conn, "CALJMIMETHOD", "CB", PS.KNDATE);
        if (G_CALJMIMETHOD == null || fsutil.eq(G_CALJMIMETHOD, ""))
        	G_CALJMIMETHOD = "1";
        String tmp = dblib.getTCC2String(conn, "CBMARGRATEFLAGE", "CB", PS.KNDATE);
        if (tmp != null && !fsutil.eq(tmp, ""))
        	Gr_MargRateFlag = Integer.parseInt(tmp);
        else
        	Gr_MargRateFlag =1;
        tmp = dblib.getTCC2String(conn, "CBMARGCALLPN", "CB", PS.KNDATE);
        if (tmp != null && !fsutil.eq(tmp, ""))
        	Gr_MargCallPN = Integer.parseInt(tmp);
        else
        	Gr_MargCallPN =9;
        tmp = dblib.getTCC2String(conn, "CBMARGFORCESELL", "CB", PS.KNDATE);
        if (tmp != null && !fsutil.eq(tmp, ""))
        	Gr_MargForceSell = Integer.parseInt(tmp);
        else
        	Gr_MargForceSell =9;
        tmp = dblib.getTCC2String(conn, "CBEEFLAG", "CB", PS.KNDATE);
        if (tmp != null && !fsutil.eq(tmp, ""))
        	Gr_CBEEFlag = Integer.parseInt(tmp);
        else
        	Gr_CBEEFlag =1;
        log("===========================" + "Gr_MargRateFlag" + " ==============>" + Gr_MargRateFlag);
        log("===========================" + "Gr_MargCallPN" + " ==============>" + Gr_MargCallPN);
        log("===========================" + "Gr_MargForceSell" + " ==============>" + Gr_MargForceSell);
        log("===========================" + "Gr_CBEEFlag" + " ==============>" + Gr_CBEEFlag);
    }
    public void setFromaccount(String _fromaccount) {
        // Stored as the property that getFromaccount reads back.
        setProperty("fromaccount",_fromaccount);
    }
    @Override
    public void setPostflag(String _postflag) {
        // Overridden to store the flag as the "postflag" property, which post() reads back through
        // getPostflag.
        setProperty("postflag",_postflag);
    }
    public void setToaccount(String _toaccount) {
        setProperty("toaccount",_toaccount);
    }
}
