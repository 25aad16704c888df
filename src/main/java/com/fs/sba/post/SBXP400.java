/*
 * Runs an XE batch post from the command line, choosing its work by the postflag property. Flags 0
 * and 1 run the end-of-day flow in mainpost1, while flags 2 to 5 act on one share and XDate in
 * mainpost2. Both flows first call sbxp400_check_table_relation, which deletes txe and txed rows
 * that have no partner in the other table for board 'U' shares. post() must call setSubPost before
 * dispatching, because the SBXP410S1, SBXP420S1 and SBXP440 helpers that do most of the work stay
 * null until then. Options travel as named properties through the getters and setters.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.LTXEContent;
import com.fs.dev.smart.db.LTXEDContent;
import com.fs.dev.smart.db.TXEContent;
import com.fs.dev.smart.db.TXEDContent;
import com.fs.sba.postlib.SBXP410S1;
import com.fs.sba.postlib.SBXP420S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The SBAPost subclass that sets its section and program names, dispatches on postflag and holds
 * the helper objects for one run.
 */
public class SBXP400 extends SBAPost {
	//----< SBXP400 >--------------------------------------------------------------------
	private SBXP410S1	sbxp410	= null;
	/**
	 * Helpers shared by both flows; all three are built by setSubPost and are null before it runs.
	 */
	private SBXP420S1	sbxp420	= null;
	private SBXP440		sbxp440	= null;
	/**
	 * Text of the latest message; most branches fill it and then pass it to log().
	 */
	private String		G_msg	= "";
	/**
	 * Board list passed to butil.isInset in mainpost2; a share on one of these boards that has no
	 * txe row only gets a warning, while any other share aborts the post.
	 */
	private String		G_Skip_Board = "U";
	//-----------------------------------------------------------------------------------
	public SBXP400() {
		// The program name is used both as the poster name and, through setProgram, as the name
		// setSubPost hands on to each helper.
		super("SBXP400");

		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBXP400");
	}
	//-----------------------------------------------------------------------------------
	public static void main(String args[]) {
		try {
			// With no arguments only the usage text is printed, and the exit status is still 0.
			if (args.length > 0) {
				SBXP400 poster = new SBXP400();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} // <== if
			else
				SBXP400.usage();
		} catch (SQLException e) {
			// SQLException gets its own handler so the database error code is printed next to the
			// stack trace.
			e.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + e.getErrorCode());
			System.exit(1);
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			System.exit(1);
		}
		// The exit status is 0 when the post completes and 1 when it threw.
		System.exit(0);
	}
	//-----------------------------------------------------------------------------------
	public static void usage() {
		// Prints the generic usage for this class, then the options specific to this program.
		usage(SBXP400.class);
		usageInfo();
	}
	//-----------------------------------------------------------------------------------
	public static void usageInfo() {
		JPoster.usageInfo();
		// post() also accepts flag 0 and sends it down the same route as 1; any other value runs
		// no posting step.
		System.out.println("\t-postflag    [1=EOD X-System,");
		System.out.println("\t              2=Post Confirm XE,");
		System.out.println("\t              3=Post Allocation XE,");
		System.out.println("\t              4=Post Forget XE,");
		System.out.println("\t              5=XE confirm and to trade by Screen");

		// Each of these three flags is read only by mainpost1 and turns its step on only when it
		// equals exactly "1".
		System.out.println("\t-bfxdateflag Runing Before XE Date Transaction [0=No, 1=Yes]" );
		System.out.println("\t-calxeflag   Calculate XE Transaction [0=No, 1=Yes]" );
		System.out.println("\t-xetradeflag XE Trade Transaction [0=No, 1=Yes]" );

		// sharecode, xdate, confdate and seqno are the inputs mainpost2 reads for flags 2 to 5.
		System.out.println("\t-sharecode   Sharecode" );
		System.out.println("\t-xdate       XDate" );
		System.out.println("\t-confdate    Confirm Date" );
		System.out.println("\t-seqno       Seqno" );
	}
	//-----------------------------------------------------------------------------------
    private ResultSet C_Sel_TXE(Connection conn, Date _xdate)
    throws Exception {
        // Returns every txe row for the given XDate whose share is on board 'U' in tst; the caller
        // must close the open ResultSet.
        KnSQL s = new KnSQL(this);
        s.append("select a.* ");
        s.append("  from txe a, tst b ");
        s.append(" where a.s_xdate     = ?s_xdate ");
        s.append("   and a.s_sharecode = b.s_sharecode ");
        s.append("   and b.s_board     = 'U' ");
        s.setParameter("s_xdate", _xdate);
        return s.executeQuery(conn);
    }
    //-----------------------------------------------------------------------------------
    private String C_Sel_TXE2(Connection conn, String _sharecode, Date _xdate)
    throws Exception {
        // Returns the share code when a txe row exists for this share and XDate on board 'U', or
        // null when there is none, so the caller can tell if a txed row has a partner.
        KnSQL s = new KnSQL(this);
        s.append("select a.s_sharecode ");
        s.append("  from txe a, tst b ");
        s.append(" where a.s_sharecode = ?s_sharecode ");
        s.append("   and a.s_xdate     = ?s_xdate ");
        s.append("   and a.s_sharecode = b.s_sharecode ");
        s.append("   and b.s_board     = 'U' ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);

        ResultSet rs = s.executeQuery(conn);
        // Only the first row is read because the code is used as a found or not-found marker.
        if (rs != null && rs.next()) {
        	String _code = rs.getString("s_sharecode");
        	rs.close();
        	return _code;
        }

        rs.close();
        return null;
    }
    //-----------------------------------------------------------------------------------
    private ResultSet C_Sel_TXED(Connection conn, Date _xdate)
    throws Exception {
        // Returns every txed row for the given XDate whose share is on board 'U'; the caller
        // closes the ResultSet.
        KnSQL s = new KnSQL(this);
        s.append("select a.* ");
        s.append("  from txed a, tst b ");
        s.append(" where a.s_xdate     = ?s_xdate ");
        s.append("   and a.s_sharecode = b.s_sharecode ");
        s.append("   and b.s_board     = 'U' ");
        s.setParameter("s_xdate", _xdate);
        return s.executeQuery(conn);
    }
    //-----------------------------------------------------------------------------------
    private String C_Sel_TXED2(Connection conn, String _sharecode, Date _xdate)
    throws Exception {
        // Returns the share code of the first txed row for this share and XDate on board 'U', or
        // null when there is none; the TXE side of the relation check uses it as its existence
        // test.
        KnSQL s = new KnSQL(this);
        s.append("select a.* ");
        s.append("  from txed a, tst b ");
        s.append(" where a.s_sharecode = ?s_sharecode ");
        s.append("   and a.s_xdate     = ?s_xdate ");
        s.append("   and a.s_sharecode = b.s_sharecode ");
        s.append("   and b.s_board     = 'U' ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);

        ResultSet rs = s.executeQuery(conn);
        if (rs != null && rs.next()) {
        	String _code = rs.getString("s_sharecode");
        	rs.close();
        	return _code;
        }

        if (rs != null) rs.close();
        return null;
    }
    //-----------------------------------------------------------------------------------
    private Date C_SelMXED1(Connection conn, String _sharecode, Date _xdate)
    throws Exception {
        // Returns the post date of the first mxed row for this share and XDate that has one, or
        // null when none of its rows is posted; flags 3 and 4 refuse to run when this is not null.
        KnSQL s = new KnSQL(this);
        s.append("select s_postdate ");
        s.append("  from mxed ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.append("   and s_xdate     = ?s_xdate ");
        s.append("   and s_postdate is not null ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);

        ResultSet rs = s.executeQuery(conn);
        if (rs != null && rs.next()) {
        	Date _postdate = rs.getDate("s_postdate");
        	rs.close();
        	return _postdate;
        }
        if (rs != null) rs.close();
        return null;
    }
    //-----------------------------------------------------------------------------------
    private Date C_SelMXED2(Connection conn, String _sharecode, Date _xdate, int _seqno)
    throws Exception {
        // Like C_SelMXED1 but limited to one seqno, so sbxp400_create_confirmseq can tell posted
        // sequence numbers from unposted ones.
        KnSQL s = new KnSQL(this);
        s.append("select s_postdate ");
        s.append("  from mxed ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.append("   and s_xdate     = ?s_xdate ");
        s.append("   and s_seqno     = ?s_seqno ");
        s.append("   and s_postdate is not null ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);
        s.setParameter("s_seqno",     _seqno);

        ResultSet rs = s.executeQuery(conn);
        if (rs != null && rs.next()) {
        	Date _postdate = rs.getDate("s_postdate");
        	rs.close();
        	return _postdate;
        }
        if (rs != null) rs.close();
        return null;
    }
    //-----------------------------------------------------------------------------------
    private ResultSet C_SelTST1(Connection conn, String _sharecode)
    throws Exception {
        // Resolves a share code to its s_shareid; mainpost2 reads only the first row.
        KnSQL s = new KnSQL(this);
        s.append("select s_shareid ");
        s.append("  from tst ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.setParameter("s_sharecode", _sharecode);
        return s.executeQuery(conn);
    }
    //-----------------------------------------------------------------------------------
    private ResultSet C_SelTST2(Connection conn, int _shareid)
    throws Exception {
        // Lists every share code and board that shares the given s_shareid, so mainpost2 can
        // handle all the codes linked to the requested share.
        KnSQL s = new KnSQL(this);
        s.append("select s_sharecode,s_board ");
        s.append("  from tst ");
        s.append(" where s_shareid = ?s_shareid ");
        s.setParameter("s_shareid", _shareid);
        return s.executeQuery(conn);
    }
    //-----------------------------------------------------------------------------------
    private boolean C_SelTXE2(Connection conn, String _sharecode, Date _xdate)
    throws Exception {
        // Counts txe rows for the share and XDate with no board filter and returns true when the
        // count is above zero.
        KnSQL s = new KnSQL(this);
        s.append("select count(*) s_count ");
        s.append("  from txe ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.append("   and s_xdate     = ?s_xdate ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);
        ResultSet rs = s.executeQuery(conn);

        if (rs != null && rs.next()) {
        	int _count = rs.getInt("s_count");
        	rs.close();
        	return _count > 0;
        }

        rs.close();
        return false;
    }
    //-----------------------------------------------------------------------------------
    private ResultSet C_SelTXE3(Connection conn, String _sharecode, Date _xdate)
    throws Exception {
        // Returns the full txe rows for the share and XDate; the forget path reads only the first
        // row into a TXEContent.
        KnSQL s = new KnSQL(this);
        s.append("select * ");
        s.append("  from txe ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.append("   and s_xdate     = ?s_xdate ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);
        return s.executeQuery(conn);
    }
    //-----------------------------------------------------------------------------------
    private Date C_SelTXED1(Connection conn, String _sharecode, Date _xdate)
    throws Exception {
        // Returns the first non-null pay date in txed for the share and XDate, or null; flag 2
        // aborts when it is null.
        KnSQL s = new KnSQL(this);
        s.append("select s_paydate ");
        s.append("  from txed ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.append("   and s_xdate     = ?s_xdate ");
        s.append("   and s_paydate is not null ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);
        ResultSet rs = s.executeQuery(conn);

        if (rs != null && rs.next()) {
        	Date _paydate = rs.getDate("s_paydate");
        	rs.close();
        	return _paydate;
        }

        rs.close();
        return null;
    }
    //-----------------------------------------------------------------------------------
    private ResultSet C_SelTXED2(Connection conn, String _sharecode, Date _xdate, Date _confdate)
    throws Exception {
        // Selects the seqno of every txed row for the share and XDate whose post confirm date
        // equals the given confirm date.
        KnSQL s = new KnSQL(this);
        s.append("select s_seqno ");
        s.append("  from txed ");
        s.append(" where s_sharecode       = ?s_sharecode ");
        s.append("   and s_xdate           = ?s_xdate ");
        s.append("   and s_postconfirmdate = ?s_postconfirmdate ");
        s.setParameter("s_sharecode",       _sharecode);
        s.setParameter("s_xdate",           _xdate);
        s.setParameter("s_postconfirmdate", _confdate);
        return s.executeQuery(conn);
    }
    //-----------------------------------------------------------------------------------
    private void Ex_DelMXE1(Connection conn, String _sharecode, Date _xdate)
    throws Exception {
        // Removes all mxe rows for the share and XDate; used only by the forget path before it
        // recalculates.
        KnSQL s = new KnSQL(this);
        s.append("delete from mxe ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.append("   and s_xdate     = ?s_xdate ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate"	, _xdate);
        s.executeUpdate(conn);
    }
    //-----------------------------------------------------------------------------------
    private void Ex_DelMXED1(Connection conn, String _sharecode, Date _xdate)
    throws Exception {
        // Removes all mxed rows for the share and XDate; it runs right after Ex_DelMXE1 so both
        // tables are cleared before the sbxp410 recalculation calls.
        KnSQL s = new KnSQL(this);
        s.append("delete from mxed ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.append("   and s_xdate     = ?s_xdate ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);
        s.executeUpdate(conn);
    }
    //-----------------------------------------------------------------------------------
    private void Ex_DelTXE1(Connection conn, String _sharecode, Date _xdate)
    throws Exception {
        // Removes every txe row for the share and XDate, not only the row being read, since the
        // where clause carries no seqno.
        KnSQL s = new KnSQL(this);
        s.append("delete from txe ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.append("   and s_xdate     = ?s_xdate ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);
        s.executeUpdate(conn);
    }
    //-----------------------------------------------------------------------------------
    private void Ex_DelTXED1(Connection conn, String _sharecode, Date _xdate,int _seqno)
    throws Exception {
        // Removes one txed row, picked out by share, XDate and seqno.
        KnSQL s = new KnSQL(this);
        s.append("delete from txed ");
        s.append(" where s_sharecode = ?s_sharecode ");
        s.append("   and s_xdate     = ?s_xdate ");
        s.append("   and s_seqno     = ?s_seqno ");
        s.setParameter("s_sharecode", _sharecode);
        s.setParameter("s_xdate",     _xdate);
        s.setParameter("s_seqno",     _seqno);
        s.executeUpdate(conn);
    }
    //-----------------------------------------------------------------------------------
    private int insertLogTXE(Connection conn, TXEContent _txe, String _logaction, int _logseqno, String _logoldflag)
    throws Exception {

        // Copies the txe row into a log record, stamps a fixed removal remark and the given
        // action, old flag and seqno, and returns the result of insert.
        LTXEContent	ltxe_rec = new LTXEContent();
        ltxe_rec.init(getGlobal());
        ltxe_rec.retain(_txe);

        ltxe_rec.setRemark("Deleted by SBXP400,unmatch in txed");
        ltxe_rec.setLogaction(_logaction);
        ltxe_rec.setLogoldflag(_logoldflag);
        ltxe_rec.setLogseqno(_logseqno);
        return ltxe_rec.insert(conn);
    }

    private int insertLogTXED(Connection conn, TXEDContent _txed, String _logaction, int _logseqno, String _logoldflag)
    throws Exception {

        // Same as insertLogTXE for txed rows, but with no remark set.
        LTXEDContent ltxed_rec = new LTXEDContent();
        ltxed_rec.init(getGlobal());
        ltxed_rec.retain(_txed);

        ltxed_rec.setLogaction(_logaction);
        ltxed_rec.setLogoldflag(_logoldflag);
        ltxed_rec.setLogseqno(_logseqno);
        return ltxed_rec.insert(conn);
    }
    //-----------------------------------------------------------------------------------
    private void prepareTCC2(Connection conn)
    throws Exception {
    } // <== prepareTCC2
    //-----------------------------------------------------------------------------------
    private void sbxp400_check_table_relation(Connection conn,Connection refconn, Date _pdate)
    throws Exception {
        // The end date is found with the same getDimTime step the loop uses to advance, so the
        // loop covers _pdate up to and including that next date.
        Date _tomorrow = dblib.getDimTime(refconn, _pdate, 1);
        String _sharecode = null;
        String _sharecode2 = null;
        // One TXEContent and one TXEDContent are reused for every row; fetchResult loads the
        // current row into them before they are logged.
        TXEContent Lr_TXE = new TXEContent();
        Lr_TXE.init(getGlobal());
        TXEDContent Lr_TXED = new TXEDContent();
        Lr_TXED.init(getGlobal());
        int ltxe_logseqno=0;int ltxed_logseqno=0;
        ResultSet rs_txe = null;
        ResultSet rs_txed = null;

        // Each pass first checks txe against txed and then txed against txe for the current date.
        for (; fsutil.le(_pdate, _tomorrow); _pdate = dblib.getDimTime(refconn,_pdate, 1)) {
        	rs_txe = C_Sel_TXE(conn, _pdate);
        	while (rs_txe.next()) {
             Lr_TXE.fetchResult(rs_txe);
             _sharecode   = rs_txe.getString("s_sharecode");
             _sharecode2  = C_Sel_TXED2(conn, _sharecode, _pdate);

             // A txe row with no txed partner is logged as a deletion (action "D", old flag "1")
             // and then removed; because the log insert comes first, an exception from it stops
             // the delete.
             if (_sharecode2 == null) {
                 G_msg = "Delete "+_sharecode+", found in TXE but not found in TXED ";
                 // The log seqno is fetched again for each row from dblib.getMaxLogseqno on the
                 // ltxe table.
                 ltxe_logseqno = dblib.getMaxLogseqno(conn,"ltxe");
                 insertLogTXE(conn,Lr_TXE,"D",ltxe_logseqno,"1");
                 Ex_DelTXE1(conn, _sharecode, _pdate);
             }
         }
         rs_txe.close();

         rs_txed = C_Sel_TXED(conn,_pdate);
         while (rs_txed.next()) {
             Lr_TXED.fetchResult(rs_txed);
             _sharecode = rs_txed.getString("s_sharecode");
             _sharecode2 = C_Sel_TXE2(conn, _sharecode, _pdate);

             // A txed row with no txe partner is logged and removed by its own seqno, so the other
             // txed rows of that share stay in place.
             if (_sharecode2 == null) {
                 G_msg = "Delete "+_sharecode+", found in TXED but not found in TXE ";
                 log(G_msg);
                 ltxed_logseqno = dblib.getMaxLogseqno(conn,"ltxed");
                 insertLogTXED(conn,Lr_TXED,"D",ltxed_logseqno,"1");
                 Ex_DelTXED1(conn, _sharecode, _pdate,rs_txed.getInt("s_seqno"));
             }
         }
        rs_txed.close();
        }
    }
    //-----------------------------------------------------------------------------------
    private String sbxp400_create_confirmseq(Connection conn, String _sharecode, Date _xdate, Date _xconfirm)
    throws Exception {
        // Builds a ten-character flag string from the txed rows that match the confirm date,
        // setting position seqno to '1' for each seqno that has no post date in mxed yet.
        int _seqno=0;
        // one flag per seqno: position seqno is set to '1' when that seqno is not yet posted
        String _result="0000000000";
        Date _postdate = null;

        ResultSet rs_txed = C_SelTXED2(conn, _sharecode, _xdate,_xconfirm);
        // Example: seqnos 1, 2 and 3 where only 2 is posted. Seqno 1 gives "1000000000", seqno 2
        // is logged as confirmed, and seqno 3 gives "10" + "1" + "0000000" = "1010000000".
        while (rs_txed.next()) {
        	_seqno = rs_txed.getInt("s_seqno");
        	_postdate = C_SelMXED2(conn,_sharecode,_xdate,_seqno);

        	if (_postdate == null) {
        		// The first and last positions have their own branches; the general branch covers
        		// seqnos 2 to 9, and the substring arithmetic needs the seqno to stay within 1 to
        		// 10.
        		if (_seqno == 1) {
        			_result =  "1" + _result.substring(1, _result.length());
        		}
        		else if(_seqno == _result.length()){
        			_result =  _result.substring(0, _result.length()-1) + "1";
        		}
        		else {
        			_result = _result.substring(0, _seqno-1) + "1" + _result.substring(_seqno, _result.length());
        		}
        	}
        	else {
                 // A seqno that is already posted leaves its flag at '0' and is only logged.
                 G_msg = "seqno[" + _seqno + "] was confirmed. Postdate[" + _postdate + "]";
                 log(G_msg);
        	}
        }

        // A result of "0000000000" means nothing is left to confirm, and mainpost2 aborts on it.
        rs_txed.close();
        return _result;
    }
    //-----------------------------------------------------------------------------------
    public String fetchVersion() {
        // Appends this class and its revision line to the version text built by the superclass.
        return super.fetchVersion()+SBXP400.class+"=$Revision: 1.1 $\n";
    } // <== fetchVersion
    //-----------------------------------------------------------------------------------
    public String getBfxdateflag() { return getProperty("bfxdateflag"); }
    //-----------------------------------------------------------------------------------
    public String getCalxeflag() { return getProperty("calxeflag"); }
    //-----------------------------------------------------------------------------------
    public Date getConfdate() { return getDateProperty("confdate"); }
    //-----------------------------------------------------------------------------------
    public String getInformation() { return "Post of SBXP400"; }
    //-----------------------------------------------------------------------------------
    public String getSeqno() { return getProperty("seqno"); }
    //-----------------------------------------------------------------------------------
    public String getSharecode() { return getProperty("sharecode"); }
    //-----------------------------------------------------------------------------------
    public Date getXdate() { return getDateProperty("xdate"); }
    //-----------------------------------------------------------------------------------
    public String getXetradeflag() { return getProperty("xetradeflag"); }
    //-----------------------------------------------------------------------------------
	public void mainpost1(Connection conn,Connection refconn) throws Exception {
        // Runs the table relation check for the processing date PS.KNDATE, then up to three
        // sbxp410 steps in a fixed order: before-XDate, calculate, then trade.
        log("Program running XE System Transaction");
        sbxp400_check_table_relation(conn,refconn,PS.KNDATE);
        // The null check comes before equals so that a flag that was never set skips the step.
        if (getBfxdateflag() != null && getBfxdateflag().equals("1")) {
            log("Program running Before XE Date Transaction.");
            log("Current Time : ["+ String.valueOf(BeanUtility.getCurrentTimestamp())+"]");
            sbxp410.main_post_xrdate(conn,refconn,PS.KNDATE);
        }

        if (getCalxeflag() != null && getCalxeflag().equals("1")) {
            log("Program running Calculate XE Transaction");
            log("Current Time : ["+ String.valueOf(BeanUtility.getCurrentTimestamp())+"]");
            sbxp410.main_post_calmxed(conn,refconn,PS.KNDATE);
        }

        if (getXetradeflag() != null && getXetradeflag().equals("1")) {
            log("Program running XE Trade Transaction");
            log("Current Time : ["+ String.valueOf(BeanUtility.getCurrentTimestamp())+"]");
            sbxp410.main_post_xrtradedate(conn,refconn,PS.KNDATE);
        }
      }
    //-----------------------------------------------------------------------------------
	public void mainpost2(Connection conn, Connection refconn) throws Exception {
        // Handles one share chosen by the sharecode property for flags 2 to 5, after the same
        // table relation check runs for the requested XDate.
        log("Program running XE System Transaction");
        String  _sharecode = getSharecode();
        Date   _xdate      = getXdate();
        Date _xconfirm   = getConfdate();
        int    _seqno      = 0;
        // Seqno stays 0 when the property is absent; a non-numeric value makes Integer.parseInt
        // throw.
        if (getSeqno() != null) _seqno = Integer.parseInt(getSeqno());
        String _seq = "";
        Date _tempxdate = null;
        Date _postdate = null;
        TXEContent Lr_TXE = new TXEContent();
        Lr_TXE.init(getGlobal());
        // The relation check may delete txe rows, so it runs before the txe existence tests below.
        sbxp400_check_table_relation(conn,refconn,_xdate);
        // The date one getDimTime step before XDate; only the forget path (flag 4) uses it,
        // passing it to post_custmxe.
        Date _bfxdate = dblib.getDimTime(refconn, _xdate, -1);

        int _shareid = 0;
        // The share code is turned into its share id so the loop below can visit every code tied
        // to that id.
        ResultSet rs_tst = C_SelTST1(conn, _sharecode);
        if (rs_tst != null && rs_tst.next())
        	_shareid = rs_tst.getInt("s_shareid");
        else {
          G_msg = "Not Found XShare ["+_sharecode+"] in Share Table.(TST)";
          log(G_msg);
          abort();
        }
        rs_tst.close();

          // Each share code linked to the share id is checked on its own: its txe row must exist
          // for XDate, unless its board is in G_Skip_Board, in which case it is skipped with a
          // warning.
          boolean _foundflag = false;
          String _board = null;
          rs_tst = C_SelTST2(conn, _shareid);
          while (rs_tst.next()) {
            _sharecode = rs_tst.getString("s_sharecode");
            _board = rs_tst.getString("s_board");
            _foundflag = C_SelTXE2(conn, _sharecode, _xdate);
            if (! _foundflag) {
                if ( butil.isInset(_board, G_Skip_Board)) {
                  G_msg = "@WARNING Not Found Xshare ["
                  	+_sharecode+"] Xdate ["
                  	+bformat.formatDate(_xdate, "dd/MM/yyyy")+"] of this XE";
                  log(G_msg);
                  continue;
               } else {
                  G_msg = "Not Found Xshare ["
                  	+_sharecode+"] Xdate ["
                  	+bformat.formatDate(_xdate, "dd/MM/yyyy")+"] in TXE";
                  log(G_msg);
                  abort();
               } //<== if
            } // <== if
            	// Flag 2 confirms the XE: it refuses a future XDate, needs at least one unposted
            	// seqno and a pay date, then confirms with the seqno flag string and generates
            	// automatic transfer-out entries through sbxp420.
            	if(fsutil.eq(getPostflag(),"2")) {
             // fsutil.gt compares XDate with PS.KNDATE, so confirmation is allowed on or after the
             // XDate but not before it.
             if(fsutil.gt(_xdate,PS.KNDATE)) {
                G_msg = "*** ERROR *** Cannot run Confirm XE.";
                log(G_msg);
                G_msg = "Can not run confirm XE of Share ["
                	+_sharecode+"] Xdate ["
                	+bformat.formatDate(_xdate, "dd/MM/yyyy")+"] before Xdate.";
                log(G_msg);
                  abort();
             }

  			 // The flag string is the one built by sbxp400_create_confirmseq from the confirmdate
  			 // property, which post() defaults to PS.KNDATE.
  			 _seq = sbxp400_create_confirmseq(conn,_sharecode,_xdate,_xconfirm);
  			 if(fsutil.eq(_seq,"0000000000")) {
                G_msg = "Not Found Share ["
                	+_sharecode+"] Xdate ["
                	+bformat.formatDate(_xdate, "dd/MM/yyyy")+"] CnfDate ["+bformat.formatDate(_xconfirm, "dd/MM/yyyy")+"] for post";
                 log(G_msg);
                 abort();
             }

            _tempxdate = C_SelTXED1(conn, _sharecode, _xdate);
            if(_tempxdate == null) {
              G_msg = "Not Found Paydate of Share ["
            	  	+_sharecode+"] Xdate ["
            	  	+bformat.formatDate(_xdate, "dd/MM/yyyy")+"] of this XE in TXED.";
              log(G_msg);
              	abort();
            }

            // Confirm runs first and transfer-out generation second, both for the same share and
            // XDate.
            sbxp410.main_post_xrconfirm(conn,refconn, _sharecode, _xdate,PS.KNDATE,_seq);
            G_msg = "Program running Gen Auto Transfer Out Transaction";
            log(G_msg);
            sbxp420.mainpost_genjsh(conn,refconn,PS.KNDATE,_sharecode,_xdate);
        } // <== if(confirm)
        	else if(fsutil.eq(getPostflag() ,"3")) {
            // Flag 3 recalculates the XE values, but only when XDate is not in the future and no
            // mxed row for the share and XDate has a post date yet.
            if(fsutil.gt(_xdate,PS.KNDATE)) {
              G_msg = "*** ERROR *** Cannot run Allocate XE.";
                   log(G_msg);
              G_msg = "Can not run allocate XE of Share ["
            	  	+_sharecode+"] Xdate ["
            	  	+bformat.formatDate(_xdate, "dd/MM/yyyy")+"] before Xdate.";
                   log(G_msg);
                   abort();
            }
            _postdate = C_SelMXED1(conn, _sharecode, _xdate);
            if(_postdate != null) {
            	G_msg = "*** ERROR *** Cannot run Allocate XE.";
                log(G_msg);
                G_msg = "This Share ["+_sharecode+"] Xdate ["
	            	  	+bformat.formatDate(_xdate, "dd/MM/yyyy")+"] was post confirm at [" + _postdate + "].";
                log(G_msg);
                abort();
            }

            G_msg = "Program running Recalculate XE Value Transaction";
            log(G_msg);
              // main_recalmxed is also the last step of the forget path below.
              sbxp410.main_recalmxed(conn,refconn,_sharecode,_xdate);
        } // <== if(ALLOC)
        	else if(fsutil.eq(getPostflag(),"4")) {
  			 // Flag 4 rebuilds the XE: after the same date and post-date checks it deletes mxe and
  			 // mxed, reloads the txe row, and calls sbxp410 for customer outstanding, movement
  			 // update and recalculation in that order.
  			 if(fsutil.gt(_xdate,PS.KNDATE)) {
                 G_msg = "*** ERROR *** Cannot run forgot XE.";
                 log(G_msg);
                 G_msg = "This Share ["
                 	+_sharecode+"] Xdate ["
                 	+bformat.formatDate(_xdate, "dd/MM/yyyy")+"] will be calculated on XDate automatically.";
                 log(G_msg);
                 abort();
             }
             _postdate = C_SelMXED1(conn, _sharecode, _xdate);
             if(_postdate != null) {
                 G_msg = "*** ERROR *** Cannot run Allocate XE.";
                 log(G_msg);
                 G_msg = "This Share ["+_sharecode+"] Xdate ["
		            	+bformat.formatDate(_xdate, "dd/MM/yyyy")+"] was post confirm at ["+_postdate+"].";
                 log(G_msg);
                 abort();
            }
            Ex_DelMXE1(conn,_sharecode,_xdate);
            Ex_DelMXED1(conn,_sharecode,_xdate);

            // The first txe row for the share and XDate fills Lr_TXE, which the next two sbxp410
            // calls use as input.
            ResultSet rs_txe = C_SelTXE3(conn, _sharecode, _xdate);
            if (rs_txe != null && rs_txe.next())
               	  Lr_TXE.fetchResult(rs_txe);
               else {
               	   G_msg = "Not Found XE Data of Share ["
                            +_sharecode+"] Xdate ["
                            +bformat.formatDate(_xdate, "dd/MM/yyyy")+"] of this XE in TXE.";
                   log(G_msg);
                   abort();
               }//Close rs_txe
            rs_txe.close();

            G_msg = "Program running Recalculate Customer OutStanding.";
            log(G_msg);
              // Outstanding is computed as of _bfxdate, the day before XDate, with the mode
              // argument "1".
              sbxp410.post_custmxe(conn,refconn,Lr_TXE,_bfxdate,"1");

              G_msg = "Program running Update Movment Transaction";
            log(G_msg);
              sbxp410.updatexewith_movment(conn,refconn,Lr_TXE);

                G_msg = "Program running Recalculate ";
            log(G_msg);
              sbxp410.main_recalmxed(conn,refconn,_sharecode,_xdate);
        } // <== if(forgot)
        	else if(fsutil.eq(getPostflag(),"5")) {
        	// Flag 5 runs a screen-driven trade only when calxeflag is "1": it trades for the
        	// given seqno and then has sbxp440 produce its file with mode "2".
        	G_msg = "Program running XE Trade Transaction.";
        	log(G_msg);
        	  G_msg = "Current Time : ["+ String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
        	  log(G_msg);
        	 if (fsutil.eq(getCalxeflag(),"1")) {
			  // _seqno comes from the seqno property and is 0 when that property was not given.
			  sbxp410.xrtrade_byscr(conn,refconn,_sharecode,_xdate,_seqno,PS.KNDATE);
			  sbxp440.main_genUCUPFile(conn,refconn,_sharecode,_xdate,PS.KNDATE,_seqno,null,"2");
        	 }
     } // <== if(XETRADEBYSCREEN)

          } // <== while
          rs_tst.close();

    }
    //-----------------------------------------------------------------------------------
    public int post(Connection conn, Connection refconn, String userid, String userbranch)
    throws Exception {
        // Entry point called by the SBAPost framework; it fills default dates, builds the helpers
        // and then dispatches by postflag.
        log("Post with user id ["+userid+"]  branch ["+userbranch+"]");
        log("Current Time : ["+ String.valueOf(BeanUtility.getCurrentTimestamp())+"]");
        //----------------------------------------------------------------------
        int rowinsert = 0;
        // A missing xdate or confdate defaults to the processing date PS.KNDATE, so mainpost2
        // always has dates to compare and format.
        if(getXdate() == null) setXdate(PS.KNDATE);
        if(getConfdate() == null) setConfdate(PS.KNDATE);

        //table object
        setSubPost(conn);
        prepareTCC2(conn);
        // Flags 0 and 1 go to mainpost1 and flags 2 to 5 go to mainpost2; any other value skips
        // both and only the end messages are logged.
        if (butil.isInset(getPostflag(),"0,1"))
           mainpost1(conn,refconn);
        else if (butil.isInset(getPostflag(),"2,3,4,5"))
        	   mainpost2(conn,refconn);
        log("End for Process.");
        log("Current Time : ["+ String.valueOf(BeanUtility.getCurrentTimestamp())+"]");
        // The return value is 1 whenever post finishes without throwing, whatever branch ran.
        rowinsert++;
        return rowinsert;
    }
    //-----------------------------------------------------------------------------------
    public void setBfxdateflag(String _bfxdateflag) { setProperty("bfxdateflag",_bfxdateflag);}
    //-----------------------------------------------------------------------------------
    public void setCalxeflag(String _calxeflag) { setProperty("calxeflag",_calxeflag);}
    //-----------------------------------------------------------------------------------
    public void setConfdate(Date _confdate) { getProperties().put("confdate", _confdate); }
    //-----------------------------------------------------------------------------------
    public void setConfdate(String _confdate) { setConfdate(butil.parseSQLDate(_confdate)); }
    //-----------------------------------------------------------------------------------
    public void setSeqno(String _seqno) { setProperty("seqno",_seqno); }
    //-----------------------------------------------------------------------------------
    public void setSharecode(String _sharecode) { setProperty("sharecode",_sharecode); }
    //-----------------------------------------------------------------------------------
	public void setSubPost(Connection conn) throws Exception {
	    // Initiate -> SBXP410S1
        this.sbxp410 = new SBXP410S1(getGlobal());
        // Each helper takes the global settings and this poster's state through obtain, then the
        // program name, user and branch, and is set up by initial with the connection and PS; only
        // sbxp410 is also given the postflag.
        sbxp410.obtain(this);
        sbxp410.setProgname(getProgram());
        sbxp410.setPostflag(getPostflag());
        sbxp410.setUserid(getUserid());
        sbxp410.setUserbranch(getUserbranch());
        sbxp410.initial(conn,PS);

        // sbxp420 is used only by the confirm path, to generate automatic transfer-out entries.
        this.sbxp420 = new SBXP420S1(getGlobal());
        sbxp420.obtain(this);
        sbxp420.setProgname(getProgram());
        sbxp420.setUserid(getUserid());
        sbxp420.setUserbranch(getUserbranch());
        sbxp420.initial(conn,PS);

	    // sbxp440 is used only by flag 5, to produce its file after the screen trade.
	    this.sbxp440 = new SBXP440(getGlobal());
	    sbxp440.obtain(this);
	    sbxp440.setProgname(getProgram());
	    sbxp440.setUserid(getUserid());
	    sbxp440.setUserbranch(getUserbranch());
	    sbxp440.initial(conn,PS);
	}

    /**
     * XDate is stored as a Date object like confdate; the String overload parses its input with
     * butil.parseSQLDate first.
     */
    public void setXdate(Date _xdate) { getProperties().put("xdate", _xdate); }
    public void setXdate(String _xdate) { setXdate(butil.parseSQLDate(_xdate)); }
    /**
     * Read by mainpost1 to turn on the trade step when it equals "1".
     */
    public void setXetradeflag(String _xetradeflag) { setProperty("xetradeflag",_xetradeflag);}
}
