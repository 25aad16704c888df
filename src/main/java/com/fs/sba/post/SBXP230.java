/*
 * Writes one text export file for a share code and X-date. Type "1" gives UC lines from
 * credit-note rows with pay type 60 or 02; any other type gives UP lines from an upload table.
 * main_genUCUPFile first copies the matching mxrd and jcdm rows into two indexed temp tables. It
 * then names the file from a generated run number, writes the lines and drops both temp tables.
 * Each line is built in the shared buffer by a print_out method, then written, and a non-empty
 * file ends with an EOF line. The UC path also posts a balance for each line and may insert one
 * TDCG record.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.TDCGContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBTP016S1;
import com.fs.sba.postlib.SBTP019S1;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Export poster run from the command line or through post. The UC path needs initial to have run
 * first, because it uses the two balance posters that initial builds.
 */
public class SBXP230 extends SBAExport {

	private AccountLibrary  alib = new AccountLibrary();
	private GenerateRefer   grefer = GenerateRefer.getInstance();
    /**
     * Stays null until initial runs; used for UC lines whose customer account type is "6".
     */
    private SBTP016S1       sbtp016_1 = null;
    /**
     * Stays null until initial runs; used for all other UC lines.
     */
    private SBTP019S1       sbtp019_1 = null;
	private BigDecimal      G_zero = BigDecimal.ZERO;
    /**
     * Purpose codes read from TCC2 by sbxp230_GenUP; print_out2 checks each row's purpose against
     * this set to choose its unit format and reference number.
     */
    private String			G_XRPP2IFIS = "";
    /**
     * Scratch text reused by every method for the current log and trace message.
     */
    private String			G_msg = "";

    public SBXP230() {
    	super("SBXP230");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBXP230");
    }

	public SBXP230(GlobalBean global) {
		this();
		setGlobalBean(global);
	}

    /**
     * With no arguments only the usage text is printed; otherwise the poster runs without a
     * connection pool and posts using the parsed arguments.
     */
    public static void main(String[] args) {
    	int status = 0;
    	try {
        	if (args.length>0) {
        		SBXP230 poster = new SBXP230();
        		poster.setConnectionPool(false);
        		poster.mainpost(args);
            } else {
            	usage();
            }
        }
        catch (SQLException ex) {
        	ex.printStackTrace(System.err);
        	System.err.println("ERROR CODE : " + ex.getErrorCode());
        	status = 1;
        }
        catch (Throwable ex) {
        	ex.printStackTrace(System.err);
        	status = 1;
       	}
		// The exit status is 1 when posting threw, else 0.
		System.exit(status);
    }

    public static void usage() {
    	usage(SBXP230.class);
        usageInfo();
    }
    /**
     * Adds the two options specific to this program to the common export options.
     */
    public static void usageInfo() {
    	SBAExport.usageInfo();
		System.out.println("\t-sharecode\tshare code");
		System.out.println("\t-xdate\tx date");
    }

	/**
	 * Joins temp mxrd rows posted on _pdate to temp jcdm rows on the CN reference type, date and
	 * number. Only pay types 60 and 02 are kept. Rows are ordered by account, then reference
	 * number, so the UC file is grouped by account. The caller must close the result.
	 */
	private ResultSet C_SelJCDM1(Connection conn,Date _pdate) throws Exception {
		String tmp_mxrd1 = getTableName(conn,"tmp_mxrd1");
		String tmp_jcdm1 = getTableName(conn,"tmp_jcdm1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select b.s_custacct,b.s_custcode,b.s_account,b.s_amt,b.s_cdrefno ");
		knsql.append("  from "+tmp_mxrd1+" a,"+tmp_jcdm1+" b ");
		knsql.append(" where a.s_oddcdreftype = b.s_cdreftype ");
		knsql.append("   and a.s_oddcdrefdate = b.s_cdrefdate ");
		knsql.append("   and a.s_oddcdrefno   = b.s_cdrefno ");
		knsql.append("   and a.s_oddpostdate  = ?s_oddpostdate ");
		knsql.append("   and b.s_paytype in ('60','02') ");
		knsql.append(" order by b.s_account,b.s_cdrefno ");
		knsql.setParameter("s_oddpostdate", _pdate);
		return knsql.executeQuery(conn);
	}
	/**
	 * Counts the same join as C_SelJCDM1 but for pay type 02 only. It returns 0 when no row comes
	 * back, and sbxp230_insTDCGfor02 uses the count to decide whether to insert.
	 */
	private int C_SelJCDM2(Connection conn,Date _pdate) throws Exception {
		int result = 0 ;
		String tmp_mxrd1 = getTableName(conn,"tmp_mxrd1");
		String tmp_jcdm1 = getTableName(conn,"tmp_jcdm1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select count(*) s_count ");
		knsql.append("  from "+tmp_mxrd1+" a, "+tmp_jcdm1+" b ");
		knsql.append(" where a.s_oddcdreftype = b.s_cdreftype ");
		knsql.append("   and a.s_oddcdrefdate = b.s_cdrefdate ");
		knsql.append("   and a.s_oddcdrefno   = b.s_cdrefno ");
		knsql.append("   and a.s_oddpostdate  = ?s_oddpostdate ");
		knsql.append("   and b.s_paytype      = '02' ");
		knsql.setParameter("s_oddpostdate", _pdate);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs!=null && rs.next()){
			result = rs.getInt("s_count");
		}
		rs.close();
		return result;
	}

    /**
     * Reads every row of table_dataUP, with no share code or date filter. The order by account,
     * reference number and purpose sets the order of the UP lines.
     */
    private ResultSet C_SelMXRD1 (Connection conn) throws Exception {
		String table_dataUP = getTableName(conn,"table_dataUP");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+table_dataUP+" ");
		knsql.append(" order by s_account,s_rxrefno,s_purpose ");
		return knsql.executeQuery(conn);
    }
	/**
	 * Looks up the reference of the txrd row for this share code, X-date and sequence number; only
	 * the first row is read by the caller.
	 */
	private ResultSet C_SelTXRDRefer(Connection conn,String _sharecode,Date _xdate, int _seqno) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_reftype,s_refdate,s_refno ");
		knsql.append("  from txrd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_seqno     = ?s_seqno ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
		knsql.setParameter("s_seqno",_seqno);
		return knsql.executeQuery(conn);
	}
	/**
	 * Copies into tmp_jcdm1 the jcdm rows with transaction type "5", the given second type and
	 * reference date _pdate, CN references and a positive remaining amount. Informix puts the
	 * "into temp ... with no log" clause after the where clause; other databases put "into" after
	 * the select list. The index covers the join keys plus pay type, which the two JCDM queries
	 * filter on.
	 */
	private void createTempJCDM(Connection conn,String _transtype2, Date _pdate) throws Exception {
		boolean informix = KN0001.isINFORMIX(conn);
		String tmp_jcdm1 = getTableName(conn,"tmp_jcdm1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		if (!informix) {
			knsql.append("into "+tmp_jcdm1+" ");
		}
		knsql.append("  from jcdm ");
		knsql.append(" where s_transtype1 = '5' ");
		knsql.append("   and s_transtype2 = ?s_transtype2 ");
		knsql.append("   and s_cdrefdate  = ?s_cdrefdate ");
		knsql.append("   and s_cdreftype  = 'CN' ");
		knsql.append("   and s_remainamt > 0 ");
		if (informix) {
			knsql.append(" into temp "+ tmp_jcdm1+" with no log");
		}
		knsql.setParameter("s_transtype2",_transtype2);
		knsql.setParameter("s_cdrefdate",_pdate);
		knsql.executeUpdate(conn);

		knsql.clear();
		knsql.append("create index idx_tjcdm1 on "+tmp_jcdm1+" (s_cdreftype,s_cdrefdate,s_cdrefno,s_paytype)");
		knsql.executeUpdate(conn);
	}
	/**
	 * Copies into tmp_mxrd1 the reference keys and post date of mxrd rows for this share code,
	 * X-date and sequence number with purpose 00 or 99. It uses the same Informix and non-Informix
	 * placement of the temp clause as createTempJCDM.
	 */
	private void createTempMXRD(Connection conn,String _sharecode,Date _xdate, int _seqno) throws Exception {
		boolean informix = KN0001.isINFORMIX(conn);
		String tmp_mxrd1 = getTableName(conn,"tmp_mxrd1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_oddcdreftype,s_oddcdrefdate,s_oddcdrefno,s_oddpostdate ");
		if (!informix) {
			knsql.append("into "+tmp_mxrd1+" ");
		}
		knsql.append("  from mxrd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_purpose in ('00','99') ");
		knsql.append("   and s_seqno     = ?s_seqno ");
		if (informix) {
			knsql.append(" into temp "+ tmp_mxrd1+" with no log");
		}
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
		knsql.setParameter("s_seqno",_seqno);
		knsql.executeUpdate(conn);

		knsql.clear();
		knsql.append("create index idx_tmxrd1 on "+tmp_mxrd1+"(s_oddcdreftype,s_oddcdrefdate,s_oddcdrefno) ");
		knsql.executeUpdate(conn);
	}
	/**
	 * Drops tmp_mxrd1 and then tmp_jcdm1; each drop runs unconditionally, so both tables must
	 * exist.
	 */
	private void dropTempTable(Connection conn) throws Exception {
		String tmp_mxrd1 = getTableName(conn,"tmp_mxrd1");
		String tmp_jcdm1 = getTableName(conn,"tmp_jcdm1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("drop table "+tmp_mxrd1+" ");
		knsql.executeUpdate(conn);
		knsql.clear();
		knsql.append("drop table "+tmp_jcdm1+" ");
		knsql.executeUpdate(conn);
	}
	private void prepareTCC2 (Connection conn) throws Exception {
	}
    /**
     * Writes one UC line for each joined credit-note row, skipping accounts whose branch is in the
     * SKIPBRANCH list. After each line it posts a credit balance or a cash balance. The counter i
     * rises before the skip check, so skipped rows are counted in "Export i OK." For example, 3
     * rows with 1 skipped give 2 lines and a count of 3.
     */
    private void sbxp230_GenUCFor60 (Connection conn, Connection refconn, String _sharecode,Date _xdate, Date _pdate) throws Exception {
        String  _custacct = null;
        String  _account = null;
        BigDecimal _amt = G_zero;
        String  _cdrefno = null;
        int i = 0;
        Writer  writer = null;

        try {
            writer = createWriter( getExportpath() + getExportfile());
            // The buffer is shared with sbxp230_print_out, which fills it before each write.
            if (buffer==null) buffer = new StringBuffer();
            // TYPE60で処理
            BigDecimal _collat = G_zero;
            String _skipbranch = null;
            String _custbranch = null;
            // 口座請求・返還等を出さない支店コードの持ってくる
            _skipbranch = dblib.getTCC2String(conn,"SKIPBRANCH","INTEREST",_pdate);
            G_msg = "SKIP BRANCH CODE " + _skipbranch;
            log(G_msg);

            AccountContent acct = null;
            ResultSet rs_jcdm = C_SelJCDM1(conn,_pdate);
            try {
            while (rs_jcdm.next()) {

            	i++;
                _custacct = rs_jcdm.getString("s_custacct");
                _account = rs_jcdm.getString("s_account");
                _amt = rs_jcdm.getBigDecimal("s_amt");
                _cdrefno = rs_jcdm.getString("s_cdrefno");

                // 口座請求・返還等を出さない支店パチ
                if (_skipbranch != null) {
	                // The account lookup is needed only to learn the customer's branch for the
	                // skip test.
	                acct = alib.getAccountData(conn,_account,null);
	                _custbranch = acct.getBranch();
	                if (butil.isInset(_custbranch,_skipbranch)) {
	                    G_msg = "SKIP " + _account + " Branch " + _custbranch;
	                    log(G_msg);
	                    continue;
	                }
                }

                // Collateral is reset for every row. For account type "6" it is the negated
                // amount, so an amount of 5000 gives -5000; otherwise it stays zero.
                _collat = G_zero;
                if (fsutil.eq(_custacct,"6"))	_collat = _amt.multiply(BigDecimal.ONE.negate());

                sbxp230_print_out(_cdrefno,_account,_amt,_collat);
                writer.write(buffer.toString());

                // Each posted line triggers a balance post through the objects from initial:
                // credit balance for type "6", cash balance keyed by the CN reference number for
                // others.
                if (fsutil.eq(_custacct,"6"))	sbtp016_1.mainpost_CreditBalance(conn, refconn, _pdate, "0");
                else								sbtp019_1.mainpost_CashBalance(conn, refconn, _pdate, _cdrefno, "0");
            }
            } finally {
                rs_jcdm.close();
            }

            // The EOF line is written only when at least one row was read; the last row's values
            // are passed but print_out ignores them for EOF.
            if (i > 0) {
                _account = "EOF";
                sbxp230_print_out(_cdrefno,_account,_amt,_collat);
                writer.write(buffer.toString());
                G_msg="Generate File UC to iFIS in " + getExportpath() + getExportfile();
                log(G_msg);
                Trace.info(G_msg);
                G_msg="Export " + i + " OK.";
                log(G_msg);
                Trace.info(G_msg);
            } else {
                G_msg = "No UC Data Generate to iFIS";
                log(G_msg);
                Trace.info(G_msg);
            }
            // The writer is closed and set to null, so the finally block closes it only when an
            // exception left it open.
            writer.close();
            writer = null;
        }
        finally {
        	if ( writer != null ) try { writer.close(); } catch(Exception e ){}
        }
    }
    /**
     * Writes one UP line for each upload row, followed by an EOF line, into the export file set by
     * main_genUCUPFile.
     */
    private void sbxp230_GenUP (Connection conn,String _sharecode,Date _xdate, Date _pdate) throws Exception {

        String  o_account = null;
        String  o_sharecode = null;
        String  o_purpose = null;
        BigDecimal  o_unit = G_zero;
        BigDecimal  o_cost = G_zero;
        String  o_rxreftype = null;
        Date  o_rxrefdate = null;
        String  o_rxrefno = null;
        int i = 0;
        Writer  writer = null;

        try {
            writer = createWriter( getExportpath() + getExportfile());
            if (buffer==null) buffer = new StringBuffer();
            G_XRPP2IFIS = dblib.getTCC2String(conn,"XRPP2IFIS","XSYSTEM",_pdate);
            // A missing or blank purpose list becomes "", so the set test in print_out2 always
            // gets a non-null string.
            if (G_XRPP2IFIS == null || G_XRPP2IFIS.trim().equals("")) G_XRPP2IFIS = "";

            ResultSet rs_mxrd = C_SelMXRD1(conn);
            while (rs_mxrd.next()) {
            	i++;
                o_account = rs_mxrd.getString("s_account");
                o_sharecode = rs_mxrd.getString("s_sharecode");
                o_purpose = rs_mxrd.getString("s_purpose");
                o_unit = rs_mxrd.getBigDecimal("s_unit");
                o_cost = rs_mxrd.getBigDecimal("s_cost");
                o_rxreftype = rs_mxrd.getString("s_rxreftype");
                o_rxrefdate = rs_mxrd.getDate("s_rxrefdate");
                o_rxrefno = rs_mxrd.getString("s_rxrefno");
                sbxp230_print_out2(o_account,o_sharecode,o_purpose,o_rxreftype,o_rxrefdate,o_rxrefno,o_unit,o_cost);
				writer.write(buffer.toString());
			}
            rs_mxrd.close();

			if (i > 0) {
                o_account = "EOF";
                sbxp230_print_out2(o_account,o_sharecode,o_purpose,o_rxreftype,o_rxrefdate,o_rxrefno,o_unit,o_cost);
                writer.write(buffer.toString());
                G_msg="Generate File UP to iFIS in " + getExportpath() + getExportfile();
                log(G_msg);
                Trace.info(G_msg);
                G_msg="Export " + i + " OK.";
                log(G_msg);
                Trace.info(G_msg);
            } else {
                G_msg = "No UP Data Generate to iFIS";
                log(G_msg);
                Trace.info(G_msg);
            }
            writer.close();
            writer = null;
        }
        finally {
           	if ( writer != null ) try { writer.close(); } catch(Exception e ){}
        }
    }

    /**
     * Inserts one TDCG record describing the export file, but only when the join has at least one
     * pay-type 02 row. The reference fields come from the first matching txrd row and stay unset
     * when there is none. The remark is the trimmed share code, a space and the X-date in
     * Date.toString form.
     */
    private void sbxp230_insTDCGfor02 (Connection conn,String _sharecode,Date _xdate, String _transtype2, Date _pdate, int _seqno) throws Exception {
        TDCGContent Lr_TDCG = new TDCGContent();
        Lr_TDCG.init(getGlobal());
        int _cnt02 = C_SelJCDM2(conn,_pdate);

        if (_cnt02 > 0) {
            Lr_TDCG.setCgstatusflag( "0" );
            Lr_TDCG.setProgramid( getProgname());
            Lr_TDCG.setFilename( getExportfile());
            Lr_TDCG.setTranstype1( "5" );
            Lr_TDCG.setTranstype2( _transtype2 );
            ResultSet rs_ref = C_SelTXRDRefer(conn,_sharecode,_xdate,_seqno);
            if (rs_ref != null && rs_ref.next()) {
                Lr_TDCG.setReftype(rs_ref.getString("s_reftype"));
                Lr_TDCG.setRefdate(rs_ref.getDate("s_refdate"));
                Lr_TDCG.setRefno(rs_ref.getString("s_refno"));
            }
            rs_ref.close();
            Lr_TDCG.setCdreftype( "CN" );
            Lr_TDCG.setUserid(getUserid());
            Lr_TDCG.setEditdate(BeanUtility.getCurrentDate());
            Lr_TDCG.setEdittime(BeanUtility.getCurrentTime());
            Lr_TDCG.setRemark(_sharecode.trim() + " " + _xdate);

            Lr_TDCG.insert(conn);

            G_msg="Generate Record for CG";
        } else {
            G_msg="No Data Generate to CG";
        }
        log(G_msg);
        Trace.info(G_msg);
    }

    /**
     * Builds one UC line in the buffer: SBA, a CN reference made from PS.KNDATE and the reference
     * number, UC, the account, 0.00, the amount, 0.00, the amount again and the collateral. Amount
     * and collateral are both divided by ONE_THOUSAND first. An account of "EOF" replaces all of
     * this with the EOF marker.
     */
    private void sbxp230_print_out(String _cdrefno,String _account,BigDecimal _amt,BigDecimal _collat) throws Exception {
        BigDecimal r_amt = _amt.divide(ONE_THOUSAND);
        BigDecimal r_collat = _collat.divide(ONE_THOUSAND);
		this.buffer.setLength(0);

    	if (!fsutil.eq("EOF",_account)) {
			this.buffer.append("SBA,");
			this.buffer.append("CN-"+PS.KNDATE+"-"+_cdrefno+",");
			this.buffer.append("UC,"+_account.trim()+",");
			this.buffer.append("0.00,");
			this.buffer.append(bformat.formatDecimal(r_amt,"############&.&&").trim() + ",");
			this.buffer.append("0.00,");
			this.buffer.append(bformat.formatDecimal(r_amt,"############&.&&").trim() + ",");
			this.buffer.append(bformat.formatDecimal(r_collat,"-###########0.00").trim() );
			this.buffer.append("\n");
		}
		else
			this.buffer.append("EOF\n");
    }

    /**
     * Builds one UP line in the buffer: SBA, the reference, UP, the account, the share code, the
     * purpose, the unit and the price, where the price is cost per unit divided by ONE_THOUSAND.
     */
    private void sbxp230_print_out2(String _account, String _sharecode, String _purpose, String _rxreftype, Date _rxrefdate, String _rxrefno, BigDecimal _unit, BigDecimal _cost) throws Exception {
    	String r_unit = null;
    	String r_refno = null;
    	BigDecimal r_price = G_zero;
    	String r_rxrefer = "";

		this.buffer.setLength(0);

		if (!fsutil.eq("EOF",_account)) {

			// XRPP2IFISに含まれる目的コードは別の書式と参照番号で出力
			if (butil.isInset(_purpose,G_XRPP2IFIS)) {
				r_unit = bformat.formatDecimal(_unit,"-###########0");
				r_refno = "9" + _rxrefno.substring(1,5);
			}
			else { 
				r_unit = bformat.formatDecimal(_unit,"############0");
				r_refno = _rxrefno;
			}
			// Throws ArithmeticException when _unit is zero; a quotient with no exact decimal
			// form, e.g. cost 100 over unit 3, is rounded to 34 significant digits.
			r_price = _cost.divide(_unit, MathContext.DECIMAL128).divide(ONE_THOUSAND);
			// The reference is the type, the date as yyyyMMdd and the chosen number, joined by
			// hyphens.
			r_rxrefer = _rxreftype+"-"+bformat.formatDate(_rxrefdate,"yyyyMMdd")+"-"+r_refno;
			this.buffer.append("SBA,"+r_rxrefer.trim()+",");
			this.buffer.append("UP,"+_account.trim()+",");
			this.buffer.append(_sharecode.trim()+",");
			this.buffer.append(_purpose.trim()+",");
			this.buffer.append(r_unit.trim()+",");
			this.buffer.append(bformat.formatDecimal(r_price,"############0.00").trim());
			this.buffer.append("\n");
		}
		else
			this.buffer.append("EOF\n");
    }

	@Override
	public String fetchVersion () {
		return super.fetchVersion() + SBXP230.class + "=$Revision$\n";
	}

	/**
	 * Runs the export with sequence number 0, no second transaction type and type "0", so only the
	 * UP path is taken here.
	 */
	protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		main_genUCUPFile(conn,refconn,getSharecode(),getXdate(),getPostdate(),0,null,"0");

		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		return 0;
	}

	/**
	 * Reads the property that setSharecode writes.
	 */
	public String getSharecode() {
		return getProperty("sharecode");
	}

	public Date getXdate() {
		return getDateProperty("xdate");
	}

	/**
	 * Stores the system values, then builds the account library and both balance posters. Each
	 * poster takes this poster's program name, user id and branch before its own initial runs with
	 * the same connection and values.
	 */
	public void initial(Connection conn,PostSystemValue _ps) throws Exception {
		PS = _ps;

		alib = new AccountLibrary(getGlobal());
        sbtp016_1 = new SBTP016S1(getGlobal());
        sbtp016_1.obtain(this);
        sbtp016_1.setProgname(getProgname());
        sbtp016_1.setUserid(getUserid());
        sbtp016_1.setUserbranch(getUserbranch());
		sbtp016_1.initial(conn,PS);
        sbtp019_1 = new SBTP019S1(getGlobal());
        sbtp019_1.obtain(this);
        sbtp019_1.setProgname(getProgname());
        sbtp019_1.setUserid(getUserid());
        sbtp019_1.setUserbranch(getUserbranch());
		sbtp019_1.initial(conn,PS);
		prepareTCC2(conn);
	}

	/**
	 * Type "1" takes the UC path; any other value takes the UP path. The temp tables are built
	 * before either path and dropped after it. The file name is XR_, the share code, the X-date,
	 * UC or UP, the post date and characters 3 to 4 of the run number, so a run number of 00012
	 * would give the suffix ".12.txt". The run number must therefore have at least 5 characters.
	 */
	public void main_genUCUPFile(Connection conn, Connection refconn, String _sharecode,Date _xdate, Date _pdate, int _seqno, String _transtype2, String _type) throws Exception {
		createTempMXRD(conn,_sharecode,_xdate,_seqno);
		createTempJCDM(conn,_transtype2,_pdate);

		String _runtype = null;
		Date _rundate = _pdate;
		String _runno = null;

		if (fsutil.eq(_type,"1")) {
			_runtype = "UC";
			_runno = grefer.generateRefNo("#####", _runtype, _rundate.toString()); // Generate Run No for UC
			String G_filename = "XR_" + _sharecode.trim() + "_" + bformat.formatDate(_xdate,"yyyyMMdd") + "_UC_" + bformat.formatDate(_pdate,"yyyyMMdd") + "." + _runno.substring(3,5) + ".txt";
			setExportfile(G_filename);

			G_msg="Export to File ["+ G_filename + "]";
			log(G_msg);

			sbxp230_GenUCFor60(conn,refconn,_sharecode,_xdate,_pdate);
			// The TDCG record stores the export file name, so it is inserted after the UC file has
			// been written.
			sbxp230_insTDCGfor02(conn,_sharecode,_xdate,_transtype2,_pdate,_seqno);
		}
		else {
			_runtype = "UP";
			_runno = grefer.generateRefNo("#####", _runtype, _rundate.toString()); // Generate Run No for UP
			String G_filename = "XR_" + _sharecode.trim() + "_" + bformat.formatDate(_xdate,"yyyyMMdd") + "_UP_" + bformat.formatDate(_pdate,"yyyyMMdd") + "." + _runno.substring(3,5) + ".txt";
			setExportfile(G_filename);

			G_msg="Export to File ["+ G_filename + "]";
			log(G_msg);

			sbxp230_GenUP(conn,_sharecode,_xdate,_pdate);
		}
		dropTempTable(conn);
	}

	public void setSharecode(String sharecode) {
		setProperty("sharecode", sharecode);
	}

	public void setXdate(Date xdate) {
		setDateProperty("xdate", xdate);
	}

	/**
	 * Parses the text into an SQL date and stores it through the date setter.
	 */
	public void setXdate(String xdate) {
		setXdate(butil.parseSQLDate(xdate));
	}

}
