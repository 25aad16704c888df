/*
 * Posts one day's order and deal text files into the jbo and jbd families of tables. post first
 * sets up two one-column temporary tables and the prepared statements, which are reused for every
 * record. It then loads each line of oorder.txt into torder and each line of odeal.txt into tdeal,
 * and deletes earlier rows for the market and input date. Next it turns each order line into jbo,
 * jboa, jbos, hboc or jewo rows, and each deal line into jbd and jbda rows. Fixed column positions
 * split each line into a map (VJbo or VJbd), and the Gr_ fields hold the record being built, which
 * the validation helpers read. Orders must be imported before deals, because each deal copies its
 * branch, team, putthrough, order date and due day from its stored jbo row.
 */
package com.fs.sba.post;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.HBOCContent;
import com.fs.dev.smart.db.JBDAContent;
import com.fs.dev.smart.db.JBDContent;
import com.fs.dev.smart.db.JBOAContent;
import com.fs.dev.smart.db.JBOContent;
import com.fs.dev.smart.db.JBOSContent;
import com.fs.dev.smart.db.JEWOContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.template.SBAImport;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

/**
 * Relies on SBAImport for properties, logging, abort, table-name lookup and temporary tables, all
 * of which are used throughout the posting steps below.
 */
public class SBTC001 extends SBAImport
{
    /**
     * Replaced in post by an instance built with getGlobal(), so the account and trading lookups
     * in dataToJbo use that instance and not this default one.
     */
    private AccountLibrary alib = new AccountLibrary();

    //prepare statement/////////////////////////////////
    private PreparedStatement pInsTorder = null, pInsTdeal =null,
                          pSelTDWE=null, pSelJBO=null, pSelJBO2=null,
             pSelJBD2 =null, pSelTST=null, pSelTMST2=null,
                              pSelTCAS=null, pSelTCA=null,
              pDelJBO=null, pDelJBOL=null,pDelJBD=null, pDelJBDL=null,
              pDelJEWO=null, pDelLJBO = null, pDelLJBD=null,
        pDelJBOA=null, pDelLJBOA=null,
        pDelJBDA=null, pDelLJBDA=null,
        pDelJBOS=null, pDelHBOC=null;

    /**
     * Fields of the order or deal line now being processed, keyed by field name; dataToVjbo and
     * dataToVjbd build a new map for each line, so no value carries over from one line to the
     * next.
     */
    HashMap VJbo, VJbd;
    /**
     * Record being built for the current order line: dataToJbo creates new instances, importJBO
     * inserts them, and check_oddlot and the nok_ helpers read Gr_jbo. dataToJbd later overwrites
     * Gr_jbo with the stored order that a deal belongs to.
     */
    JBOContent Gr_jbo;
    JBOAContent Gr_jboa;
    JBOSContent Gr_jbos;
    JEWOContent Gr_jewo;
    HBOCContent Gr_hboc;
    /**
     * Deal rows built by dataToJbd for the current tdeal line and inserted by importJBD.
     */
    JBDContent Gr_jbd;
    JBDAContent Gr_jbda;
    /**
     * Price stored for an order whose price field reads MP, in place of a numeric price.
     */
    private BigDecimal dummy_price = new BigDecimal(-1);

    public SBTC001()
    {
        // Sets the sections and program name and names oorder.txt as the order file; getDatafile
        // adds the import path in front of it, while the deal file name odeal.txt is fixed inside
        // getDatafile.
        super("SBTC001"); // init condition
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBTC001");
        setImportfile("oorder.txt");
    }

    /**
     * Runs only when arguments are given. The exit status is 1 after an
     * exception, else 0.
     */
    public static void main(String[] args)
    {
    	try
    	{
    	    if (args.length>0)
    		{
                SBTC001 poster = new SBTC001();
                // Pooling is switched off before mainpost, so the run starts with that choice
                // already made.
                poster.setConnectionPool(false);
                poster.mainpost(args);
            }
            else
                usage();
        }
        catch (SQLException ex)
        {
            // SQL failures also print the vendor error code before exiting with status 1.
            ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : "+ex.getErrorCode());
            System.exit(1);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
        System.exit(0);
    }

    public static void usage()
    {
        // Prints the generic usage for this class, then the usage details.
        usage(SBTC001.class);
        usageInfo();

    }

    public String fetchVersion()
    {
        // Adds this class and its revision to the version text from the parent.
        return super.fetchVersion()+SBTC001.class+
    		"=$Revision: 1.1 $\n";}

    public String getInformation()
    {
        return "Post of SBTC001";
    }

    // property field setting for post
    public String getPostby()
    {
        // Defaults to 1. With 0, the jbo, jbol, jbd and jbdl statements also filter on
        // s_trxbranch, and deleteOldData binds the branch as a second parameter.
        String result = getProperty("postby");
        if (result == null) result = "1";
        return result;
    }

    // property field setting for post
    public String getXchgmkt()
    {
        String xchgmkt = super.getXchgmkt();
        // Any market code outside the set 1,2 is posted as market 1; for example, 3 becomes 1.
        if (!butil.isInset(xchgmkt, "1,2")) xchgmkt = "1";
        return xchgmkt;
    }
    public Date getInputdate()
    {
        // Stays null until set. post fills it with PS.KNDATE when absent; it then picks the
        // date-keyed rows that deleteOldData removes and the order date that nok_orderdate
        // accepts.
        return getDateProperty("inputdate");
    }
	public String getBranch1()
	{
		String branch = getProperty("branch1");
		// Defaults to 00; used only in the postby check in init_btc001.
		if (branch ==null) branch =  "00";
		return branch;
	}
	public String getBranch2()
	{
		String branch = getProperty("branch2");
		// Defaults to 99, so the postby reset in init_btc001 happens only when branch2 is set to
		// 00.
		if (branch ==null) branch = "99";
		return branch;
	}
	public String getAbortflag()
	{
		// Read from the property c; post calls abort unless this is exactly 1.
		return getProperty("c");
	}
    public int post(Connection conn, Connection refconn, String userid, String userbranch)
    throws Exception
    {
        log("Post with user id ["+userid+"]  branch ["+userbranch+"]");
        log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");

        int rowinsert = 0;
        // Rebuilt with the global context before any lookup runs, so getAccountData and getTrxInfo
        // see the posting session.
        alib = new AccountLibrary(getGlobal());
        if (getInputdate()==null)
			setInputdate(PS.KNDATE);
        String branch = "";
    int success_flag = 1;
    //-----------------------prepare properties---------------------------------

    	init_btc001(conn,refconn);
        success_flag = 1;
        // Passed to deleteOldData, where it is bound only when postby is 0.
        branch = "CT";
        //-----------------------get datafile-------------------------------------
        success_flag = this.getDatafile();
        //------------------------import-------------------------------------
        if (success_flag==1)
        {
      // Runs only when both files loaded at least one row; otherwise no table is touched beyond
      // the temporary ones.
      success_flag=importJboJbd(conn,branch);
      // abort is called on any import failure and also when c is anything other than 1, including
      // unset, so a run ends without abort only when the import returned 1 and c is 1.
      if ((success_flag!=1) || (! "1".equals(getAbortflag())))
      {
	  log("=================abort==============");
          abort();
      }
        }
        log("End for Process.");
        log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");
        // Returns 1 whatever the outcome; the result shows only in the log and in whether abort
        // was called.
        rowinsert++;
        return rowinsert;
    }

    private void init_btc001(Connection conn, Connection refconn)
    throws Exception
    {
    	// postby 0 with both branches at 00 is switched to 1, which drops the trxbranch filter
    	// from the statements built next; this check must come before btc001_optimization reads
    	// postby.
    	if (fsutil.eq(getPostby(), "0") &&
    	    fsutil.eq(getBranch1(), "00") &&
    	    fsutil.eq(getBranch2(), "00"))
       		setPostby("1");
   	    // The temporary tables must exist before btc001_optimization looks up their names and
   	    // prepares inserts into them.
   	    create_temptable(conn); 	    
        btc001_optimization(conn,refconn);
    }
    private void create_temptable(Connection conn)
    throws Exception
    {	
        //create torder//////////////////////////////
        TemporaryTable to = this.createTemporaryTable("torder");
        // One VARCHAR column holds a whole order line; dataToVjbo later splits it by position.
        to.addSchema("ch265", Types.VARCHAR,265); //ch265
        to.create(conn);
        
        //create tdeal//////////////////////////////
        TemporaryTable td = this.createTemporaryTable("tdeal");
        // The same single-column layout for deal lines, split later by dataToVjbd.
        td.addSchema("ch176", Types.VARCHAR,176); //ch176
        td.create(conn);
    }
        	
    private void btc001_optimization(Connection conn,Connection refconn)
    throws Exception
    {
        // getTableName gives the names the temporary tables have on this connection, and these are
        // placed straight into the insert SQL.
        String torder= this.getTableName(conn, "torder");
        String tdeal = this.getTableName(conn, "tdeal");
        StringBuffer sql = new StringBuffer();
//----------------------------optimization---------------------------------------------
        //pInsTorder/////////////////////
        sql = new StringBuffer();
        sql.append(" insert into "+torder+ " values(?)");
        pInsTorder = conn.prepareStatement(sql.toString());

        //pInsTdeal//////////////////////
        sql = new StringBuffer();
        sql.append(" insert into "+tdeal+ " values(?)");
        pInsTdeal = conn.prepareStatement(sql.toString());

        //pSelTDWE///////////////////////
        sql = new StringBuffer();
        sql.append("select s_price,s_sharesettle,s_cashsettle ");
        sql.append("  from tdwe ");
        sql.append(" where s_sharecode = ? ");
        // The date is written into the SQL text when it is prepared. The lookup keeps tdwe rows
        // whose exercise window holds PS.KNDATE, and a null last date counts as open-ended.
        sql.append("   and s_startexercisedate <= '"+PS.KNDATE+"' ");
        sql.append("   and (s_lastexercisedate >= '"+PS.KNDATE+"' or ");
        sql.append("        s_lastexercisedate is null) ");
        pSelTDWE = conn.prepareStatement(sql.toString());

        //pSelJBO//////////////////////////
        sql = new StringBuffer();
        sql.append("select * from jbo");
        sql.append(" where s_xchgmkt = ? and s_suborderno = ?");
        // Matches only sequence 0, the sequence dataToJbo always writes, so find_JBO gets the main
        // order row.
        sql.append("   and s_orderseqno = '0' ");
        pSelJBO = conn.prepareStatement(sql.toString());

        //pSelJBO2//////////////////////////
        sql = new StringBuffer();
        sql.append("select * from jbo where s_xchgmkt = ?");
        // The second parameter is added only for postby 0, so deleteOldData must bind a branch
        // under exactly the same condition, and postby must not change after this point.
        if (getPostby().equals("0"))
        	sql.append(" and s_trxbranch = ?");
        pSelJBO2 = conn.prepareStatement(sql.toString());

        //pSelJBD2//////////////////////////
        sql = new StringBuffer();
        sql.append("select * from jbd where s_xchgmkt = ?");
        pSelJBD2 = conn.prepareStatement(sql.toString());

        //pSelTST///////////////////////////
        sql = new StringBuffer();
        // Counts the share rows for a code on one market; found_sharecode counts the share as
        // found when the count is above zero.
        sql.append("select count(*) c from tst,tmst");
        sql.append(" where tst.s_shareid = tmst.s_shareid ");
        sql.append(" and s_sharecode = ? ");
        sql.append(" and s_xchgmkt = ? ");
        pSelTST = conn.prepareStatement(sql.toString());

        //pSelTMST2//////////////////////////
        sql = new StringBuffer();
        // Has no market filter; check_oddlot uses only the first board lot returned.
        sql.append("select tmst2.s_boardlot from tst,tmst2");
        sql.append(" where tst.s_shareid = tmst2.s_shareid ");
        sql.append(" and s_sharecode = ? ");
        pSelTMST2 = conn.prepareStatement(sql.toString());

        //pSelTCAS/////////////////////////
        sql = new StringBuffer();
        sql.append("select s_account ");
        sql.append("  from taccstatus ");
        sql.append(" where s_custacct =?  and s_custcode = ? and s_account = ? ");
        sql.append("   and s_xchgmkt = '1' ");
        sql.append("   and s_acctstatus = 'N' ");
        // Runs on the reference connection and accepts only accounts on market 1 with status N,
        // whatever market is being posted.
        pSelTCAS = refconn.prepareStatement(sql.toString());

        //pSelTCA///////////////////////////
        sql = new StringBuffer();
        sql.append("select s_account,s_custcode ");
        sql.append("  from tacc ");
        sql.append(" where s_custacct =?  and s_custcode = ? ");
        // Customer account and code pairs looked up by nok_custcode on the reference connection.
        pSelTCA = refconn.prepareStatement(sql.toString());

        //pDelJBO//////////////////////////
        sql = new StringBuffer();
        sql.append("delete from jbo where s_xchgmkt = ?");
        // Follows the same postby rule as pSelJBO2; the four jbo, jbol, jbd and jbdl deletes all
        // share it.
        if (fsutil.eq(getPostby(), "0"))
            sql.append(" and s_trxbranch = ?");
        pDelJBO = conn.prepareStatement(sql.toString());

        //pDelJBOL/////////////////////////
        sql = new StringBuffer();
        sql.append("delete from jbol where s_xchgmkt = ?");
        if (fsutil.eq(getPostby(), "0"))
        	sql.append(" and s_trxbranch = ?");
        pDelJBOL = conn.prepareStatement(sql.toString());

        //pDelJBD///////////////////////////
        sql = new StringBuffer();
        sql.append("delete from jbd where s_xchgmkt = ?");
        if (fsutil.eq(getPostby(), "0"))
            sql.append(" and s_trxbranch = ?");
        pDelJBD = conn.prepareStatement(sql.toString());

        //pDelJBDL////////////////////////
        sql = new StringBuffer();
        sql.append("delete from jbdl where s_xchgmkt = ?");
        if (fsutil.eq(getPostby(), "0"))
        	sql.append(" and s_trxbranch = ?");
        pDelJBDL = conn.prepareStatement(sql.toString());

        //pDelJEWO//////////////////////
        sql = new StringBuffer();
        sql.append("delete from jewo where s_xchgmkt = ?");
        // jewo is cleared for the whole market under any postby, with no branch filter.
        pDelJEWO = conn.prepareStatement(sql.toString());

        //pDelLJBO//////////////////////////
        sql = new StringBuffer();
        sql.append("delete from ljbo where logeditdate = ?");
        // The log tables ljbo and ljbd are cleared by edit date; the jboa, ljboa, jbda, ljbda,
        // jbos and hboc deletes below go by order date, and all of them are bound to the input
        // date.
        pDelLJBO = conn.prepareStatement(sql.toString());

        //pDelLJBD///////////////////////////
        sql = new StringBuffer();
        sql.append("delete from ljbd where logeditdate = ?");
        pDelLJBD = conn.prepareStatement(sql.toString());

		//pDelJBOA//////////////////////////
		sql = new StringBuffer();
		sql.append("delete from jboa where s_orderdate = ?");
		pDelJBOA = conn.prepareStatement(sql.toString());

		//pDelLJBOA//////////////////////////
		sql = new StringBuffer();
		sql.append("delete from ljboa where s_orderdate = ?");
		pDelLJBOA = conn.prepareStatement(sql.toString());

		//pDelJBDA//////////////////////////
		sql = new StringBuffer();
		sql.append("delete from jbda where s_orderdate = ?");
		pDelJBDA = conn.prepareStatement(sql.toString());

		//pDelLJBDA//////////////////////////
		sql = new StringBuffer();
		sql.append("delete from ljbda where s_orderdate = ?");
		pDelLJBDA = conn.prepareStatement(sql.toString());		

		//pDelJBOS//////////////////////////
		sql = new StringBuffer();
		sql.append("delete from jbos where s_orderdate = ?");
		pDelJBOS = conn.prepareStatement(sql.toString());		

		//pDelHBOC//////////////////////////
		sql = new StringBuffer();
		sql.append("delete from hboc where s_orderdate = ?");
		pDelHBOC = conn.prepareStatement(sql.toString());		
		
    }

    private int getDatafile()
    {
        // Starts at 1 and falls to 0 when either file gives no rows or reading fails; if the order
        // file is empty, the deal file is still loaded.
        int ret_stat = 1;
        FileInputStream FILE_IN1 = null;
        BufferedReader BR = null;
        FileInputStream FILE_IN2 = null;
        BufferedReader BR2 = null;
        try
        {
    	    String line;
            int rowin = 0;

    	    // The import path and file name are joined as they are, with no separator added
    	    // between them.
    	    FILE_IN1 = new FileInputStream(getImportpath()+getImportfile());
            BR = new BufferedReader(new InputStreamReader (FILE_IN1));
			line = BR.readLine();
	    	// Each line, without its line terminator, becomes one torder row; an empty file leaves
	    	// rowin at 0.
	    	while (line != null)
	    	{
  			    pInsTorder.setString(1, line);
                rowin += pInsTorder.executeUpdate();
	    		line = BR.readLine();
			}
			BR.close();
			FILE_IN1.close();
      	    if (rowin == 0)
      	    {
                Trace.info("No order data to import");
                ret_stat = 0;
            }
            // Reset so that the deal file is judged on its own row count.
            rowin = 0;
    	    // The deal file name is fixed; only the order file name comes from the import file
    	    // setting.
    	    FILE_IN2 = new FileInputStream(getImportpath()+"odeal.txt");
            BR2 = new BufferedReader(new InputStreamReader (FILE_IN2));
			line = BR2.readLine();
	    	while (line != null)
	    	{
  			    pInsTdeal.setString(1, line);
                rowin += pInsTdeal.executeUpdate();
	    		line = BR2.readLine();
			}
			BR2.close();
			FILE_IN2.close();
      	    if (rowin == 0)
      	    {
                Trace.info("No deal data to import");
                ret_stat = 0;
            }
       	}
 		catch (Exception ex)
       	{
       	    // Any I/O or SQL failure stops loading at that point and reports 0, so post skips the
       	    // import.
       	    ret_stat = 0;
       	    Trace.error(this, ex);
       	}
 		finally
 		{
 			try {
 				// Closes whatever an exception left open; on the normal path both readers are
 				// already closed.
 				if (BR!=null) BR.close();
 			} catch (Exception ignore) {
 			}
 			try {
 				if (FILE_IN1!=null) FILE_IN1.close();
 			} catch (Exception ignore) {
 			}
 			try {
 				if (BR2!=null) BR2.close();
 			} catch (Exception ignore) {
 			}
 			try {
 				if (FILE_IN2!=null) FILE_IN2.close();
 			} catch (Exception ignore) {
 			}
 		}
        return ret_stat;
    } // end getDatafile()

    private int importJboJbd(Connection conn,String _branch)
    throws Exception
    {
	int ret_stat = 1;
	// Earlier rows for the market and date are deleted before any insert, and this runs even if
	// the order import later fails.
	deleteOldData(_branch);
	
	// Deals are imported only when every order line succeeded, because each deal copies fields
	// from its order's jbo row.
	ret_stat = importJBO(conn);
	if (ret_stat == 1)
	    ret_stat = importJBD(conn);

	return ret_stat;
    }
    
    private void deleteOldData(String branch) throws SQLException {
        // The branch is bound only for postby 0, matching how btc001_optimization built the
        // statement.
        if ("0".equals(getPostby())) {
    	    pSelJBO2.setString(1, getXchgmkt());
    	    pSelJBO2.setString(2, branch);
        } else {
    	    pSelJBO2.setString(1, getXchgmkt());
        }
        ResultSet rs = pSelJBO2.executeQuery();
        // The order-side tables are cleared only when at least one jbo row exists for the market
        // (and the branch, under postby 0); otherwise jewo, ljbo, jboa, ljboa, jbos and hboc are
        // also left as they are.
        if (rs.next())
        {
            int row;
            if ("0".equals(getPostby())) {
    	    	pDelJBO.setString(1, getXchgmkt());
    	    	pDelJBO.setString(2, branch);
    	    	pDelJBO.executeUpdate();
    	    	pDelJBOL.setString(1, getXchgmkt());
    	    	pDelJBOL.setString(2, branch);
    	    	pDelJBOL.executeUpdate();
	    	} else {
	    		pDelJBO.setString(1, getXchgmkt());
	    		pDelJBO.executeUpdate();
	    		pDelJBOL.setString(1, getXchgmkt());
	    		pDelJBOL.executeUpdate();
	    	}
	    	pDelJEWO.setString(1, getXchgmkt());
	    	pDelJEWO.executeUpdate();
	    	// These date-keyed deletes ignore the branch even under postby 0.
	    	pDelLJBO.setDate(1, getInputdate());
	    	pDelLJBO.executeUpdate();
	    	pDelJBOA.setDate(1, getInputdate());
	    	pDelJBOA.executeUpdate();
	    	pDelLJBOA.setDate(1, getInputdate());
	    	pDelLJBOA.executeUpdate();
	    	pDelJBOS.setDate(1, getInputdate());
	    	row = pDelJBOS.executeUpdate();
			Trace.info(row+" rows deleted from "+ 
						"JBO, JBOL");
			pDelHBOC.setDate(1, getInputdate());
			row = pDelHBOC.executeUpdate();
			Trace.info(row+" rows deleted from "+ 
						"HBOC");
        }
        // The deal-side check uses the market only, even under postby 0, while the jbd and jbdl
        // deletes still filter by branch in that mode.
        pSelJBD2.setString(1, getXchgmkt());
        rs = pSelJBD2.executeQuery();
        if (rs.next())
        {
            int row;
        	if (fsutil.eq(getPostby(),"0")) {
    	    	pDelJBD.setString(1, getXchgmkt());
    	    	pDelJBD.setString(2, branch);
    	    	pDelJBD.executeUpdate();
    	    	pDelJBDL.setString(1, getXchgmkt());
    	    	pDelJBDL.setString(2, branch);
    	    	pDelJBDL.executeUpdate();
    		} else {
    		    pDelJBD.setString(1, getXchgmkt());
    		    pDelJBD.executeUpdate();
    		    pDelJBDL.setString(1, getXchgmkt());
    		    pDelJBDL.executeUpdate();
    		}
    		// As on the order side, the log and attribute deletes go by the input date alone.
    		pDelLJBD.setDate(1, getInputdate());
    		pDelLJBD.executeUpdate();
    		pDelJBDA.setDate(1, getInputdate());
    		pDelJBDA.executeUpdate(); 
    		pDelLJBDA.setDate(1, getInputdate());
    		row = pDelLJBDA.executeUpdate(); 
    		Trace.info(row+" rows deleted from "+ 
    		           "JBD, JBDL");
        }
    }

    private int importJBO(Connection conn)
    throws Exception
    {
		// Order lines are read back from the temporary table in whatever order the database
		// returns them.
		String torder= this.getTableName(conn, "torder");
		java.math.BigDecimal _price = null;
		int i = 0, j=0, row;
        int err_stat = 0;

        KnSQL sql = new KnSQL("select * from "+torder+" ");
		ResultSet rs = sql.executeQuery(conn);
		// Every row is processed even after a failure; err_stat only records that one happened,
		// and rows already inserted are not undone here.
		while (rs.next())
		{
            if (dataToJbo(conn,rs.getString("ch265"))) 
            {
                i++;
//	two_side multi_tier 			

	            if((Gr_jbo.getShortsale().equals("E")) &&
	            	(Gr_jbo.getOrderstatus().startsWith("0")))
	            {
                    _price = null;
                    pSelTDWE.setString(1,Gr_jewo.getSharecode());
                    ResultSet rs2 = pSelTDWE.executeQuery();
                    if (rs2.next())
                    {
                        _price = rs2.getBigDecimal("s_price");
                    }
                    
                    // With no tdwe row for the share, or a null price, the run is marked failed
                    // and the jewo insert is skipped.
                    if(_price == null)
                    {
                        err_stat = 1;
                    }
                    else
                    {
                        // With KEEPTHDVAL set to 0 the exercise price is multiplied by
                        // ONE_THOUSAND, as are order and deal prices; otherwise it is stored as
                        // read.
                        if ( PS.KEEPTHDVAL.equals("0") )  // not keep 3 digit values
                   	        Gr_jewo.setPrice(ONE_THOUSAND.multiply(_price==null?BigDecimal.ZERO:_price));
                        else
                            Gr_jewo.setPrice(_price);
                        
                        // Replaces the empty settle flag set by dataToJbo.
                        Gr_jewo.setSettleflag("1");
                        row = Gr_jewo.insert(conn);
                        if (row == 0)
                        {
                            Trace.info("Error "+Gr_jbo.getSuborderno()+" "+Gr_jbo.getSharecode());
                            err_stat = 1;
                        }
                    }// two_side multi_tier
	            } // if((Gr_jbo.getShortsale().equals("E")) &&
	            else  //not two_side multi_tier
	            {
	    	        
		              // A non-blank cancel id produces an HBOC cancel row. cancel_time is set only
		              // when that field is not blank.
		              if(Gr_jbo.getChguserid().trim().length() > 0)
		          	  {
	   					   Gr_hboc = new HBOCContent();
	   					   Gr_hboc.setOrderdate(Gr_jbo.getOrderdate());
	   					   Gr_hboc.setOrderno(Gr_jbo.getSuborderno());
	   					   Gr_hboc.setCancelid(Gr_jbo.getChguserid());
		   			   	   String cancel_time = VJbo.get("cancel_time").toString();
  	   			   		   if (cancel_time!=null && !cancel_time.trim().equals(""))
	   						   Gr_hboc.setCanceltime(fsutil.strToTime(cancel_time,"hhmmss"));
	   					   // j counts cancel rows tried, including any whose insert affects no
	   					   // row.
	   					   j++;
   	   						row = Gr_hboc.insert(conn);
		   					if (row == 0)
		   					{
		   					    Trace.info("Error HBOC"+Gr_jbo.getSuborderno());
		   					    err_stat = 1;
		   					}	   					   
		   				} //Gr_jbo.getChguserid

		   				// The jbo row is inserted after its hboc row and before its jboa row; any
		   				// insert that affects no row fails the run but does not stop the loop.
		   				row = Gr_jbo.insert(conn);
				        if (row == 0)
				        {
				            Trace.info("Error "+Gr_jbo.getSuborderno()+" "+Gr_jbo.getSharecode());
				            err_stat = 1;
				        }
				//      insert data into jboa
				        row = Gr_jboa.insert(conn);
				        if (row == 0)
				        {
				            Trace.info("Error "+Gr_jbo.getSuborderno()+" "+Gr_jbo.getSharecode());
				            err_stat = 1;
				        }
            
			    } // else two_side multi_tier
			    
	            // dataToJbo sets shortsale to 1 only for short flag S with a matched volume above
	            // zero, so only those orders get a jbos row.
	            if (Gr_jbo.getShortsale().equals("1"))
	            {
                    row = Gr_jbos.insert(conn);
                    if (row == 0)
                    {
                        Trace.info("Error cannot insert jbos");
                        err_stat = 1;
                    }
	    	        //	insert into jbos
				}
            } //endif dataToJbo(ch265)
            else
                err_stat = 1;
		}
        // Counts are logged only on success; a single failed line makes the result 0, which stops
        // importJboJbd before the deals.
        if (err_stat == 1) return 0;
        Trace.info("Import jbo "+i+" records");
		Trace.info("Import hboc "+j+" records");
	    return 1;
    }

    private boolean dataToJbo(Connection conn, String ch265)
    throws Exception
    {
        int err_stat = 0;
        // The line is split first, because every field set below is read from VJbo.
        dataToVjbo(ch265);
        Gr_jbo = new JBOContent();
        // New content objects for every line, so nothing carries over from the line before.
        Gr_jbo.init(getGlobal());
    	Gr_jboa = new JBOAContent();
    	Gr_jboa.init(getGlobal());
    	Gr_jbos = new JBOSContent();
        Gr_jbos.init(getGlobal());
        Gr_jewo = new JEWOContent();
        Gr_jewo.init(getGlobal());
            
//	dataToJbo///////////////////////////////////////////////////////////
    	Gr_jbo.setShortsale("0");
    	Gr_jbo.setUserid(getGlobal().getFsUser());
    	Gr_jbo.setUserbranch("00");
    	Gr_jbo.setUserteamid("0000000000");
    	// Numeric fields go through Integer.parseInt or BigDecimal, so a blank or non-numeric
    	// field throws and ends the whole post instead of failing only this line.
    	Gr_jbo.setSuborderno(Integer.parseInt(VJbo.get("orderno").toString())); 
    	Gr_jbo.setOrderseqno(0);
    	Gr_jbo.setSide(VJbo.get("side").toString());
        Gr_jbo.setBrokerno(VJbo.get("brokerno").toString());
        Gr_jbo.setBrokerorderno(Integer.parseInt(VJbo.get("broker_orderno").toString()));
        // Maps account_type to custacct: for example, M gives 2 and B gives 6. An unknown code
        // gives 0, which leads to the missing-custacct abort below unless the status is exactly
        // DC.
        if (VJbo.get("account_type").equals("C")) Gr_jbo.setCustacct("1");
    	else if (VJbo.get("account_type").equals("M")) Gr_jbo.setCustacct("2");
    	else if (VJbo.get("account_type").equals("A")) Gr_jbo.setCustacct("3");
    	else if (VJbo.get("account_type").equals("S")) Gr_jbo.setCustacct("4");
    	else if (VJbo.get("account_type").equals("B")) Gr_jbo.setCustacct("6");
    	else if (VJbo.get("account_type").equals("I")) Gr_jbo.setCustacct("I");
    	else if (VJbo.get("account_type").equals("H")) Gr_jbo.setCustacct("H");
    	else Gr_jbo.setCustacct("0");
		
        // Uses the first ten characters as the account id; a line ending before column 47 leaves a
        // shorter field, and substring then throws.
        String _accountid = VJbo.get("account_id").toString().substring(0,10);
    	//get account by account_id
        AccountContent edata = alib.getAccountData(conn,_accountid,getXchgmkt());
        String _account = edata.getAccount();
        String _custcode = edata.getCustcode();
        String _custacct = edata.getCustacct();
        Trace.debug("account : "+_account);
        Trace.debug("custcode : "+_custcode);
        Trace.debug("custacct : "+_custacct);
    	Gr_jbo.setAccount(_account);
    	Gr_jbo.setCustcode(_custcode);
    
    	Gr_jbo.setSharecode(VJbo.get("stock").toString());
    	String _price = VJbo.get("price").toString();
    	// ATO stores zero and MP stores dummy_price; any other value must parse as a number and is
    	// multiplied by ONE_THOUSAND when KEEPTHDVAL is 0.
    	if (_price.trim().equals("ATO"))
    		Gr_jbo.setPrice(java.math.BigDecimal.ZERO);
    	else if (_price.trim().equals("MP"))
    		Gr_jbo.setPrice(dummy_price);
    	else
        {
            if ( PS.KEEPTHDVAL.equals("0") )  // not keep 3 digit values
            	Gr_jbo.setPrice(new java.math.BigDecimal(_price.trim()).multiply(ONE_THOUSAND));
            else
            	Gr_jbo.setPrice(new java.math.BigDecimal(_price.trim()));
        }
        Gr_jbo.setOpenunit(new java.math.BigDecimal(VJbo.get("volume").toString()));
        Gr_jbo.setConfirmunit(new java.math.BigDecimal(VJbo.get("match_vol").toString()));
    	// The order date is read as day, month and four-digit year, and the entry time as hhmmss.
    	Gr_jbo.setOrderdate(FsUtility.strToDate(VJbo.get("order_date").toString(),"ddMMyyyy"));
    	Gr_jbo.setOrdertime(fsutil.strToTime(VJbo.get("entry_time").toString(),"hhmmss"));
    	Gr_jbo.setOrderstatus(VJbo.get("status").toString());
    	
    	/*
    	 * only the M,P,L flags go to jbo.s_life,
    	 * any other flag is set to 'D', a day order
    	 */
    	 if (butil.isInset(VJbo.get("short_flag").toString(),"M,P,L",","))
    	 	Gr_jbo.setLife(VJbo.get("short_flag").toString());
		else
			Gr_jbo.setLife("D");

        // The one-character condition is joined below with a letter taken from show_price.
        Gr_jbo.setCondition(VJbo.get("condition").toString());
        String lcond="";
        if (VJbo.get("show_price").equals("ATO")) lcond = "A";
    	else if (VJbo.get("show_price").equals("MP")) lcond = "M";
    	else if (VJbo.get("show_price").equals("ATC")) lcond = "C";
    	// A blank condition character trims to nothing, so with show_price ATC the result is C. A
    	// line too short to reach column 140 gives an empty condition, and the result is a space
    	// followed by the letter; S with ATO gives SA.
    	if (Gr_jbo.getCondition().length() == 0)
    		Gr_jbo.setCondition(" "+lcond);
		else
    		Gr_jbo.setCondition(Gr_jbo.getCondition().trim()+lcond);
    	Gr_jbo.setUpdflag("0");
        Gr_jbo.setEntrytrader(VJbo.get("enter_id").toString());
        Gr_jbo.setAppruserid(VJbo.get("approve_id").toString());
        Gr_jbo.setChguserid(VJbo.get("cancel_id").toString());
    	Gr_jbo.setXchgmkt(getXchgmkt());
    	// Only a line of fewer than 150 characters gives an empty order_type and so putthrough 0;
    	// a blank character is kept as a space.
    	if (VJbo.get("order_type").toString().length() == 0)
    		Gr_jbo.setPutthrough("0");
    	else			
    		Gr_jbo.setPutthrough(VJbo.get("order_type").toString());
    	/* 	remapping servicetype "D" in text file to "X" in jbo 
    	*/
        if (VJbo.get("servicetype").equals("D"))	Gr_jbo.setServicetype("X");
		else Gr_jbo.setServicetype(VJbo.get("servicetype").toString());
    	/*	get trading teams,branch	*/
    	TRXContent trxcon = alib.getTrxInfo(conn,Gr_jbo.getAccount(),getXchgmkt());
    	Gr_jbo.setTrxbranch(trxcon.getTrxbranch());
    	Gr_jbo.setTrxmktid(trxcon.getTrxmktid());
    	Gr_jbo.setTrxteamid(trxcon.getTrxteamid());
    	// The sequence number in this message is always 0 at this point.
    	String msg = "Order ["+Gr_jbo.getOrderseqno()+"] "+
    				 "Share ["+Gr_jbo.getSharecode().trim()+"]";
    	// A custacct of 0 calls abort unless the status field is exactly DC.
    	if (Gr_jbo.getCustacct().equals("0") && 
    	    !VJbo.get("status").equals("DC"))
		{
			msg = "Missing Custacct!! Please Contact Front Office "+msg;
			log(msg);
            abort();
		}
		Gr_jboa.setSuborderno(Gr_jbo.getSuborderno());
    	Gr_jboa.setOrderdate(Gr_jbo.getOrderdate());
    	// check_oddlot reads the share code and open unit already set on Gr_jbo; a result of X
    	// fails the line.
    	Gr_jboa.setOddlot(check_oddlot());
    	if (Gr_jboa.getOddlot().equals("X")) err_stat = 1;
    	
		Gr_jboa.setMktorderno(VJbo.get("mktorderno").toString());
    	Gr_jboa.setOriginalaccno(VJbo.get("originalaccno").toString());
    	
        /*	set due day	*/
        if (Gr_jbo.getPutthrough().equals("0"))
		{
		    Gr_jboa.setDueday(Integer.parseInt(find_dueday(conn,Gr_jbo.getSharecode())));
		}
    	else
    	{
			Gr_jboa.setDueday(Integer.parseInt(VJbo.get("dueday").toString()));
    	}
		
		// Copied onto the order so that dataToJbd can later give each deal the same due day
		// through find_JBO.
		Gr_jbo.setDueday(Gr_jboa.getDueday());
			
        // A short sale needs flag S and a matched volume above zero; flag S with nothing matched
        // falls to the last branch and gets 0.
        if ((VJbo.get("short_flag").equals("S")) && 
        	(fsutil.gt(Gr_jbo.getConfirmunit(),BigDecimal.ZERO)))
		{
    	    Gr_jbo.setShortsale("1");
     	    Gr_jbos.setSuborderno(Gr_jbo.getSuborderno());
         	Gr_jbos.setOrderdate(Gr_jbo.getOrderdate());
		    Gr_jbos.setLaccount(VJbo.get("laccount").toString());
		    Gr_jbos.setBaccount(Gr_jbo.getAccount());
		    Gr_jbos.setSide(Gr_jbo.getSide());
		    Gr_jbos.setSharecode(Gr_jbo.getSharecode());
            Gr_jbos.setConfirmunit(Gr_jbo.getConfirmunit());
    	}
    	else if ((VJbo.get("short_flag").equals("E")) && 
    	         (VJbo.get("status").toString().substring(0,1).equals("0"))) 
    	{
    	    //	insert into jewo	
    	    Gr_jbo.setShortsale("E");
    	    // Side E replaces the buy or sell side from the file, and nok_side accepts it.
    	    Gr_jbo.setSide("E");
	        Gr_jewo.setUserid(Gr_jbo.getUserid());
	        Gr_jewo.setUserteamid(Gr_jbo.getUserteamid());
	        Gr_jewo.setUserbranch(Gr_jbo.getUserbranch());
	        Gr_jewo.setOrderno(Gr_jbo.getSuborderno());
	        Gr_jewo.setOrderseqno(Gr_jbo.getOrderseqno());
	        Gr_jewo.setBrokerno(Gr_jbo.getBrokerno());
	        Gr_jewo.setBrokerorderno(Gr_jbo.getBrokerorderno());
	        Gr_jewo.setCustacct(Gr_jbo.getCustacct());
	        Gr_jewo.setCustcode(Gr_jbo.getCustcode());
	        Gr_jewo.setAccount(Gr_jbo.getAccount());	
	        Gr_jewo.setSharecode(Gr_jbo.getSharecode());
	        Gr_jewo.setSettleflag("");
	        Gr_jewo.setPrice(Gr_jbo.getPrice());
	        Gr_jewo.setOpenunit(Gr_jbo.getOpenunit());
	        // The jewo confirm unit takes the open unit, not the matched volume.
	        Gr_jewo.setConfirmunit(Gr_jbo.getOpenunit());	
	        Gr_jewo.setOrderdate(Gr_jbo.getOrderdate());
	        Gr_jewo.setOrdertime(Gr_jbo.getOrdertime());
	        Gr_jewo.setDueday(Gr_jbo.getDueday());
		    Gr_jewo.setXchgmkt(Gr_jbo.getXchgmkt());
	        Gr_jewo.setPutthrough(Gr_jbo.getPutthrough());
	        Gr_jewo.setTrxbranch(Gr_jbo.getTrxbranch());
	        Gr_jewo.setTrxmktid(Gr_jbo.getTrxmktid());
	        Gr_jewo.setTrxteamid(Gr_jbo.getTrxteamid());	
	        // The jewo row carries the posting date as its edit date, with no edit time.
	        Gr_jewo.setEditdate(PS.KNDATE);
	        Gr_jewo.setEdittime(null);
	        Gr_jewo.setServicetype(Gr_jbo.getServicetype());
	        Gr_jewo.setMultiplier(new BigDecimal(1));
    	}
    	else Gr_jbo.setShortsale("0");		
    	
    	/*
    	 * short flag E with a status not starting with 0
    	 * still keeps side E
    	 */
		if ((VJbo.get("short_flag").equals("E")) && 
    	   (!(VJbo.get("status").toString().substring(0,1).equals("0")))) 
    	   Gr_jbo.setSide("E");
	    
	    // nok_orderdate always adds 0 and calls abort on a mismatch instead; each other helper
	    // adds 1 for a failed check. Any nonzero total, including one from an odd lot of X,
	    // rejects the line, and the helpers reassign only their own copy of msg.
	    err_stat += nok_orderdate(Gr_jbo.getOrderdate(),msg);
        err_stat += nok_custcode(_custcode,msg);
    	err_stat += nok_account(msg);		
    	err_stat += nok_share(Gr_jbo.getSharecode(),msg); 
    	err_stat += nok_side(Gr_jbo.getSide(),msg);
    	Trace.debug("*----- err_stat : "+err_stat);
   
		if (err_stat > 0) return false;
		else return true;
    }
    
    private void dataToVjbo(String ch265)
    {
        // A new map for each line; fields beyond the end of a short line are stored as empty
        // strings, not left out.
        VJbo = new HashMap();
        
        // Ranges are zero-based with the end excluded, as in String.substring; columns between
        // ranges, such as 8 to 16, are never read. For a 200-character line, mktorderno keeps only
        // columns 191 to 199, and stock and laccount are empty.
        VJbo.put("orderno", sbtc001_checkSubstring(ch265,0 ,8)); 
        VJbo.put("side", sbtc001_checkSubstring(ch265,16 ,17));
        VJbo.put("brokerno", sbtc001_checkSubstring(ch265,18 ,21));
        VJbo.put("order_date" ,sbtc001_checkSubstring(ch265,21 ,29));
        VJbo.put("broker_orderno", sbtc001_checkSubstring(ch265,29 ,37));
        VJbo.put("account_id", sbtc001_checkSubstring(ch265,37 ,47));
        VJbo.put("account_type", sbtc001_checkSubstring(ch265,47 ,48));
        VJbo.put("cust_type", sbtc001_checkSubstring(ch265,48 ,49));
        VJbo.put("volume", sbtc001_checkSubstring(ch265,49 ,57));
        VJbo.put("price", sbtc001_checkSubstring(ch265,65 ,78));
        // show_price is trimmed here, so the equals checks against ATO, MP and ATC in dataToJbo can
        // match the padded six-char field, and so is the stock, so that the padded share is found.
        VJbo.put("show_price", sbtc001_checkSubstring(ch265,78 ,84).trim());
        VJbo.put("status", sbtc001_checkSubstring(ch265,84 ,87));
        VJbo.put("entry_time" ,sbtc001_checkSubstring(ch265,87 ,93));
        VJbo.put("rekey_time" ,sbtc001_checkSubstring(ch265,93 ,99));
        VJbo.put("broker_time" ,sbtc001_checkSubstring(ch265,99 ,105));
        VJbo.put("SET_time" ,sbtc001_checkSubstring(ch265,105 ,111));
        VJbo.put("cancel_time" ,sbtc001_checkSubstring(ch265,111 ,117));
        VJbo.put("enter_id" ,sbtc001_checkSubstring(ch265,117 ,121));
        VJbo.put("AO" ,sbtc001_checkSubstring(ch265,121 ,125));
        VJbo.put("cancel_id" ,sbtc001_checkSubstring(ch265,125 ,129));
        VJbo.put("approve_id" ,sbtc001_checkSubstring(ch265,129 ,133));
        VJbo.put("approve_time" ,sbtc001_checkSubstring(ch265,133 ,139));
        VJbo.put("condition_price" ,sbtc001_checkSubstring(ch265,139 ,140));
        VJbo.put("condition" ,sbtc001_checkSubstring(ch265,140 ,141));
        VJbo.put("match_vol" ,sbtc001_checkSubstring(ch265,141 ,149));    
        
        VJbo.put("order_type" ,sbtc001_checkSubstring(ch265,149 ,150));
        VJbo.put("market" ,sbtc001_checkSubstring(ch265,150 ,151));
        VJbo.put("trustee_id" ,sbtc001_checkSubstring(ch265,151 ,153));
        
        // A one-character flag used both for order life (M, P, L) and for short-sale handling (S,
        // E).
        VJbo.put("short_flag" ,sbtc001_checkSubstring(ch265,153 ,154));
        VJbo.put("servicetype" ,sbtc001_checkSubstring(ch265,154 ,155));
        VJbo.put("mktorderno" ,sbtc001_checkSubstring(ch265,191 ,211));

        VJbo.put("dueday" ,sbtc001_checkSubstring(ch265,211 ,212));
        VJbo.put("originalaccno" ,sbtc001_checkSubstring(ch265,212 ,222));
        VJbo.put("stock" ,sbtc001_checkSubstring(ch265,234 ,254).trim());
        VJbo.put("laccount" ,sbtc001_checkSubstring(ch265,254 ,264));
    
    }	
    
    private String sbtc001_checkSubstring( String _str , int _fstr , int _tstr)
    {

        String _result = "";

        // _str must not be null, because its length is read first.
        int leng = _str.length();

        // A start past the end gives an empty string, and an end past the end is cut to the
        // length. For a 150-character line, (141,149) gives eight characters, (150,151) gives an
        // empty string through the cut branch, and (151,153) gives an empty string here.
        if (_fstr >leng)
        {
            return _result;
        }
        if(_tstr >leng)
        {
        _result = _str.substring(_fstr,leng);
            return _result;
        }
        _result = _str.substring(_fstr,_tstr);
        return _result;
    
    }    
              
    private String check_oddlot()
    throws Exception
    {
        // Stays 0 when the open unit is at least the board lot or no board lot row exists; becomes
        // 1 when it is below, for example 50 against a board lot of 100.
        String _result = "0";
        // board lot of the sharecode
        pSelTMST2.setString(1,Gr_jbo.getSharecode());
        ResultSet rs = pSelTMST2.executeQuery();
        if (rs!=null)
        {
    	    if (rs.next())
    	    {
    	    	if (fsutil.lt(Gr_jbo.getOpenunit(), rs.getBigDecimal("s_boardlot")))
    	    		_result = "1"; 
    	    }
    	}
    	else
    	{
            Trace.info("Error Found Board Lot of Sharecode["+Gr_jbo.getSharecode().trim()+"]");
            _result = "X";
    	}
    	return _result;	
    }

	/**
	 * Checks whether the share type of the sharecode is in the SHARETYPEBOND set.
	 * @param conn
	 * @param sharecode
	 */
	private boolean IsBond(Connection conn,String sharecode)
	throws Exception
	{
	    // Read from the REFERENCE section for the posting date; an empty or absent setting means
	    // no share counts as a bond.
	    String SHARETYPEBOND = dblib.getTCC2String(conn, "SHARETYPEBOND", "REFERENCE", PS.KNDATE);
	    if (SHARETYPEBOND != null && SHARETYPEBOND.length()>0)
	    {
	        StockLibrary stlib = new StockLibrary(getGlobal());
	        
	        // The share's type must appear in the comma-separated SHARETYPEBOND list.
	        if (butil.isInset(stlib.getSharecodeInfo(conn,sharecode).getSharetype(),SHARETYPEBOND))
	        {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
	    }
	    else
	        return false;
	}
	
    private String find_dueday(Connection conn,String sharecode)
    throws Exception    
    {
		// Ordinary shares get 3; bonds get DUEDATEBOND, or 1 when that setting is empty. The
		// caller parses the string with Integer.parseInt, so the setting must be numeric.
		String _dueday = "1";
		
		if (IsBond(conn,sharecode))
 		{
            _dueday = dblib.getTCC2String(conn, "DUEDATEBOND", "REFERENCE", PS.KNDATE);
		    if (_dueday == null || _dueday.length() == 0)
            {
                _dueday = "1";
            }
		}
		else
		    _dueday = "3";
        return _dueday;
    } 
    
    private int nok_orderdate(Date _orderdate , String msg) throws Exception
   	{
   	   	// A mismatch with the input date logs the error and calls abort; the method still returns
   	   	// 0, so it adds nothing to err_stat.
   	   	if (!(fsutil.eq(_orderdate, getInputdate())))
   		{
            msg = "Date Error !"+msg+", Order Date["+_orderdate+"] is not "+getInputdate();
            Trace.info(msg);
            log(msg);
   	    	abort();
   		}
   		return 0; 
   	}
   	
   	private int nok_custcode(String _custcode , String msg)
   	throws Exception
   	{
   	   	//get oldcode.account
        pSelTCA.setString(1,Gr_jbo.getCustacct());
   	   	pSelTCA.setString(2,_custcode);
        ResultSet rs = pSelTCA.executeQuery();
        if (rs!=null){
    	    if (rs.next())
    	    {
    	    	return 0 ;
    	    }
            else
            {
            	// A status of exactly DC passes even without a tacc row.
            	if (VJbo.get("status").equals("DC"))
            	{
            		return 0;
            	}
            	else
            	{
            		msg = "Not Found Old Custcode["+_custcode.trim()+"-"+Gr_jbo.getCustacct()+"] in TCA";
		            Trace.info(msg);
		            log(msg);
                    return 1;
            	}
            	
            }
   		}else return 0;		
   	}

   	private int nok_account(String msg) throws Exception
   	{
   		//get old account
        pSelTCAS.setString(1,Gr_jbo.getCustacct());
   	    pSelTCAS.setString(2,Gr_jbo.getCustcode());
   	    pSelTCAS.setString(3,Gr_jbo.getAccount());
        ResultSet rs = pSelTCAS.executeQuery();
        // Passes when taccstatus has an N-status row on market 1 for this customer account, code
        // and account.
        if (rs!=null && rs.next())
        {
            return 0;
        }
        // Otherwise passes only when the status starts with DC; substring(0,2) needs a status of
        // at least two characters.
        if (VJbo.get("status").toString().substring(0,2).equals("DC"))
        {
            return 0;
        }
        msg = "Account Error "+msg;
        Trace.info(msg);
        log(msg);
        return 1;
   	}
   	
   	private int nok_share(String _sharecode,String msg)
   	throws Exception
   	{
   	   	// The share must exist on the posting market, as counted by pSelTST.
   	   	if (found_sharecode(_sharecode, getXchgmkt()))
   	   	{
   	   		return 0;	
   	   	}	
   	    msg = "Share Not Found or xchgmkt <> "+getXchgmkt()+"!"+msg;
		Trace.info(msg);
		log(msg);
		return 1;
   	}
   
   	private boolean found_sharecode(String sharecode, String mkt)
   	throws Exception
   	{     
        pSelTST.setString(1,sharecode);
        pSelTST.setString(2,mkt);
    	ResultSet rs = pSelTST.executeQuery();
    	if (rs!=null)
    	{
    		if (rs.next())
    		{
    			// Any count above zero counts as found.
    			if (rs.getInt("c")>0)
    			    return true;
    			else
    			{
    				Trace.info("Error Found sharecode ["+sharecode.trim()+"]["+mkt+"]");
    				return false;
    			}
    		}
   		}
	    Trace.info("Error Found sharecode ["+sharecode.trim()+"]["+mkt+"]");
	    return false;		
   	}

   	private int nok_side(String _side , String msg)
   	{
   		// Only B, S and E are accepted; E comes from dataToJbo for short flag E, while B and S
   		// come from the file.
   		if (!(butil.isInset(_side,"B,S,E" ,",")))
   		{
   			msg = "Side error! "+msg;
			Trace.info(msg);
		    log(msg);
      	    return 1;
   		}
   		else return 0;
   	}


///////////////////////////import jbd and jbda///////////////////////////////////////////////
    private int importJBD(Connection conn)
    throws Exception
    {
    	// Deal lines are read back from the temporary table in whatever order the database returns
    	// them.
    	String tdeal = this.getTableName(conn, "tdeal");
		int i =0 , err_stat = 0 , row =0;
        KnSQL sql = new KnSQL(this);
        sql.append("select * from "+tdeal+" ");
        ResultSet rs = sql.executeQuery(conn);
        // As with orders, every line is processed; a failed parse or insert only sets err_stat.
        while (rs.next())
		{
            if (dataToJbd(rs.getString("ch176")))
            {
                i++;
                // jbd is inserted first, then jbda; a row count below 1 fails the run without
                // stopping the loop.
                row = Gr_jbd.insert(conn);
                if ( row < 1 ) {
                	Trace.debug("not insert jbd");
                	err_stat = 1;
                }                	
                
                row = Gr_jbda.insert(conn);
                if ( row < 1 ) {
                	Trace.debug("not insert jbda");
                	err_stat = 1;
                }                	               

            }
            else
                err_stat = 1;
    	} // while jbd
    	// Any failure gives 0, which post turns into a call to abort.
    	if (err_stat == 1) return 0;
    	Trace.info("insert jbd, jbda : "+i+" records");
     	return 1;
    }
    
    private boolean dataToJbd(String ch176)
    throws Exception
    {
    	boolean ret_stat = true;
        // The line is split first, because every field set below is read from VJbd.
        dataToVjbd(ch176);
        Gr_jbd = new JBDContent();
        Gr_jbd.init(getGlobal());
    	Gr_jbda = new JBDAContent();
    	Gr_jbda.init(getGlobal());
    //dataToJbd
        Gr_jbd.setShortsale("0");
        Gr_jbd.setUserid(getGlobal().getFsUser());
        Gr_jbd.setUserbranch("00");
        Gr_jbd.setUserteamid("0000000000");
        Gr_jbd.setXchgmkt(getXchgmkt());
        // Blank or non-numeric order number, deal number, volume or price fields throw and end the
        // whole post.
        Gr_jbd.setSuborderno(Integer.parseInt(VJbd.get("orderno").toString()));
        Gr_jbd.setOrderseqno(0);
        Gr_jbd.setConfirmno(Integer.parseInt(VJbd.get("dealno").toString()));
    	Gr_jbd.setUnit(new BigDecimal(VJbd.get("deal_volume").toString()));
         // With KEEPTHDVAL set to 0 the deal price is multiplied by ONE_THOUSAND, matching the
         // order price scaling in dataToJbo.
         if ( PS.KEEPTHDVAL.equals("0") )  // not keep 3 digit values
    	    Gr_jbd.setPrice(new BigDecimal(VJbd.get("deal_price").toString()).multiply(ONE_THOUSAND));
         else
            Gr_jbd.setPrice(new BigDecimal(VJbd.get("deal_price").toString()));
    	Gr_jbd.setPostconfirmdate(FsUtility.strToDate(VJbd.get("deal_date").toString(),"ddmmyyyy"));
    	Gr_jbd.setConfirmtime(fsutil.strToTime(VJbd.get("deal_time").toString(),"hhmmss"));
        Gr_jbd.setContrabrokerno(VJbd.get("contra_brokerno").toString());
    	Gr_jbd.setConfirmstatus(" ");
    	Gr_jbd.setUpdflag("0");

    	// trading branch, team and putthrough come from the imported order
    	Gr_jbo = find_JBO(Gr_jbd.getSuborderno());
    	// If no jbo row matches, find_JBO returns a fresh JBOContent, and these fields take
    	// whatever that new object holds.
    	Gr_jbd.setTrxbranch(Gr_jbo.getTrxbranch());
    	Gr_jbd.setTrxmktid(Gr_jbo.getTrxmktid());
    	Gr_jbd.setTrxteamid(Gr_jbo.getTrxteamid());
    	Gr_jbd.setPutthrough(Gr_jbo.getPutthrough());
        // Only flag S marks the deal as a short sale; unlike orders, no matched volume check
        // applies.
        if (VJbd.get("short_flag").equals("S"))
        {
            Gr_jbd.setShortsale("1");
        }
        else
        {
            Gr_jbd.setShortsale("0");
        }
		// Only market 1 sets dd and the two pc flags and replaces the blank confirm status with 0;
		// market 2 keeps the blank status.
		if ("1".equals(getXchgmkt()))
			{
    	    Gr_jbd.setDd("0"); 
			Gr_jbd.setConfirmstatus("0");
			Gr_jbd.setPcflag("C"); 
			Gr_jbd.setContrapcflag("C"); 
			}
		Trace.debug("JBO.orderdate : "+Gr_jbo.getOrderdate());
		Gr_jbda.setSuborderno(Gr_jbd.getSuborderno());
    	// jbda takes the order date from the stored order, not the deal date in the file.
    	Gr_jbda.setOrderdate(Gr_jbo.getOrderdate());
        
		Gr_jbda.setMktorderno(VJbd.get("mktorderno").toString());
		Gr_jbda.setMktconfirmno(VJbd.get("mktconfirmno").toString());
		Gr_jbda.setConfirmno(Integer.parseInt(VJbd.get("dealno").toString()));
		
		// The due day comes from the order, where dataToJbo set it from find_dueday or the file.
		Gr_jbda.setDueday(Gr_jbo.getDueday());
		Gr_jbda.setOriginalaccno(VJbd.get("originalaccno").toString());
    	return ret_stat;
    }
    
    private void dataToVjbd(String ch176)
    {
        VJbd = new HashMap();
        // Same zero-based, end-excluded ranges as dataToVjbo, using the deal layout; a short line
        // gives empty fields.
        VJbd.put("dealno" , sbtc001_checkSubstring(ch176,0 ,8)); 
        VJbd.put("side" , sbtc001_checkSubstring(ch176,16 ,17));
        VJbd.put("brokerno" , sbtc001_checkSubstring(ch176,17 ,20));
        VJbd.put("contra_brokerno" , sbtc001_checkSubstring(ch176,20 ,23));
        VJbd.put("orderno" , sbtc001_checkSubstring(ch176,23 ,31));
        VJbd.put("broker_orderno" , sbtc001_checkSubstring(ch176,31 ,39));
        VJbd.put("deal_volume" , sbtc001_checkSubstring(ch176,39 ,47));
        VJbd.put("deal_price" , sbtc001_checkSubstring(ch176,47 ,60));
        VJbd.put("deal_date" , sbtc001_checkSubstring(ch176,60 ,68));
        VJbd.put("deal_time" , sbtc001_checkSubstring(ch176,68 ,74));
        VJbd.put("market" , sbtc001_checkSubstring(ch176,91 ,92));
        VJbd.put("short_flag" , sbtc001_checkSubstring(ch176,94 ,95));
        VJbd.put("mktorderno" , sbtc001_checkSubstring(ch176,95 ,115));
        VJbd.put("mktconfirmno" , sbtc001_checkSubstring(ch176,115 ,135));
        VJbd.put("dueday" , sbtc001_checkSubstring(ch176,135 ,136));
        VJbd.put("originalaccno" , sbtc001_checkSubstring(ch176,136 ,146));
        VJbd.put("stock" , sbtc001_checkSubstring(ch176,155 ,156));
    
    }
    
    private JBOContent find_JBO(int _suborderno)
    throws Exception
    {			 
		JBOContent jbo = new JBOContent();   
    	Trace.debug("suborder no : "+_suborderno);
        // Matches market, order number and sequence 0, and fills jbo from the first matching row
        // only.
        pSelJBO.setString(1,getXchgmkt());
        pSelJBO.setInt(2, _suborderno);
		ResultSet rs = pSelJBO.executeQuery();
        if (rs.next())
    	    jbo.fetchResult(rs);
        rs.close();
    return jbo;
} 

	public void setPostby(String _postby)
	{
		setProperty("postby", _postby);
    }
    public void setInputdate(Date inputdate)
    {
        // Stores the Date object itself in the property map, and getInputdate reads it back
        // through getDateProperty.
        getProperties().put("inputdate", inputdate);
    }
    public void setInputdate(String _inputdate)
    {
        // Parses the text into an SQL date and stores it through the Date overload.
        setInputdate(butil.parseSQLDate(_inputdate));
    }
	public void setBranch1(String _branch1)
	{
		setProperty("branch1", _branch1);
    }
	public void setBranch2(String _branch2)
	{
		setProperty("branch2", _branch2);
    }
	public void setAbortflag(String abortflag)
	{
		// Only the value 1 lets post finish without calling abort.
		setProperty("c", abortflag);
    }	
}
