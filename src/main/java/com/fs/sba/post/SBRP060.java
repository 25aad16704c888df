/*
 * Reworks the mcq rows of reference type CN and pay type 30 for a date so that each row's amount
 * is spread over the bank cheque code totals in the day's tli rows for the same account and due
 * date. It then rebuilds the jcm matching of those rows against open jcdd lines. post sets
 * defaults, loads the BLOCKSELL47NOTLI setting and creates the tmp_tli work table. It then either
 * runs sbrp060_1_splitCN once for the post date over all accounts or, in repost mode, once per
 * date and account under the latest RP repost. A row is replaced when its amount must move to
 * another bank code or be split, and each delete and insert writes a before or after image to
 * lmcq.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCMContent;
import com.fs.dev.smart.db.LMCQContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.TLIContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;
import com.fs.smarte.SmarteUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Settings kndate and repostflag live in the inherited property store, so their getters and
 * setters read and write there rather than fields.
 */
public class SBRP060 extends SBAPost {

	/**
	 * Scratch text for the next log line, reused by every method that logs.
	 */
	private String prg_msg1;

	private BigDecimal G_ZERO = BigDecimal.ZERO;
	/**
	 * Shared by every lmcq row written for one mcq row; refreshed from the table before each mcq
	 * row is split.
	 */
	private int G_logseqno = 0;
	/**
	 * Appended to the original remark to form the remark of each mcq row this program inserts.
	 */
	private String G_remark = " auto splited by brp060";//splited CN
	/**
	 * Appended to the original remark only for the after-image lmcq row of the no-TLI path.
	 */
	private String G_remark2 = " deleted by brp060";//splited CN
	/**
	 * Loaded by prepareTCC2 and null until post runs; "1" makes a row with no tli keep pay type 30
	 * instead of taking the account's TRADE pay type.
	 */
	private String G_BlockSell47NoTLI = null;


	public SBRP060() {
		super("SBRP060");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP060");
	}

	/**
	 * With no arguments it only prints usage; otherwise it posts without a connection pool.
	 */
	public static void main(String [] args) {
		try {

			if (args.length > 0) {
				SBRP060 poster = new SBRP060();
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
		// Reached only when posting ended without an exception.
		System.exit(0);
	}
	
	public static void usage() {
		usage(SBRP060.class);
		usageInfo();
	}

	/**
	 * Adds the repostflag option to the shared usage text.
	 */
	public static void usageInfo() {
		JPoster.usageInfo();
		System.out.println("\t-repostflag 0=normal, 1=Repost" );
	}

	/**
	 * Opens the jcdd lines of the mcq row's reference that still have an amount left, in refno
	 * then seqno order, the order in which sbrp060_1_insertJCM uses them up; the caller closes the
	 * result.
	 */
	private ResultSet C_SelJCDD(Connection conn, MCQContent mcq_rec)
	throws Exception {
		KnSQL knsql=new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from jcdd ");
		knsql.append("  where s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_remainamt > 0 ");
		knsql.append("  order by s_refno,s_seqno ");
    	knsql.setParameter("cdreftype", mcq_rec.getCdreftype() );
    	knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate() );
		knsql.setParameter("cdrefno",mcq_rec.getCdrefno() );
    	return knsql.executeQuery(conn);
	}

	/**
	 * Lists each distinct CN reference date and account under the given RP repost whose transtype2
	 * sorts below '6' as a string, ordered by date then account; each pair drives one split.
	 */
	private ResultSet C_SelJCDM(Connection conn, Date _repostdate , String _repostno)
	throws Exception {
		KnSQL knsql=new KnSQL(this);
		knsql.append(" select distinct s_cdrefdate,s_account ");
		knsql.append("   from jcdm ");
		knsql.append("  where s_repostdate = ?repostdate ");
		knsql.append("    and s_repostno   = ?repostno ");
		knsql.append("    and s_reposttype = 'RP' ");
		knsql.append("    and s_cdreftype  = 'CN' ");
		knsql.append("    and s_transtype2 < '6' ");
		knsql.append("  order by 1 ,2 ");
		knsql.setParameter("repostdate", _repostdate ) ;
		knsql.setParameter("repostno",_repostno);
    	return knsql.executeQuery(conn);
	}

	/**
	 * Returns how much of one jcdd line is already matched in jcm. SUM over no rows yields null,
	 * which becomes zero. It sees rows inserted earlier in the same sbrp060_1_insertJCM call on
	 * this connection, so a later cdseqno cannot claim what an earlier one took.
	 */
	private BigDecimal C_SelJCMMCQ(Connection conn, JCDDContent jcdd_rec)
	throws Exception {
		BigDecimal _sumpayamt = G_ZERO;

		KnSQL knsql=new KnSQL(this);
		knsql.append(" select sum(s_payamt) sumpayamt");
		knsql.append("   from jcm ");
		knsql.append("  where s_reftype = ?reftype ");
		knsql.append("    and s_refdate = ?refdate ");
		knsql.append("    and s_refno   = ?refno ");
		knsql.append("    and s_seqno   = ?seqno ");
    	knsql.setParameter("reftype", jcdd_rec.getReftype() );
    	knsql.setParameter("refdate", jcdd_rec.getRefdate() );
		knsql.setParameter("refno",jcdd_rec.getRefno() );
		knsql.setParameter("seqno",jcdd_rec.getSeqno() );
		ResultSet rs=knsql.executeQuery(conn);
		if (rs!=null && rs.next()) {
			_sumpayamt=rs.getBigDecimal("sumpayamt");
			if (_sumpayamt==null) {
				_sumpayamt=G_ZERO;
			}
		}
		rs.close();
		return _sumpayamt;
	}


	/**
	 * Opens the CN rows of pay type 30 for the reference date.
	 */
	private ResultSet C_SelMCQ(Connection conn, Date _pdate , String _account)
	throws Exception {
		KnSQL knsql=new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from mcq ");
		knsql.append("  where s_cdreftype = 'CN' ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_paytype   = '30' ");
		// Only repostflag "1" narrows the query to one account; in normal mode the account
		// argument is ignored and every account is read.
		if (getRepostflag().equals("1")) {
			knsql.append("    and s_account   = ?account ");
			knsql.setParameter("account", _account );
		}
		// This ordering puts rows of one account and settle date together, which lets
		// sbrp060_1_splitCN rebuild tmp_tli only when that pair changes.
		knsql.append("  order by s_account,s_settledate,s_cdrefno,s_cdseqno ");
		knsql.setParameter("cdrefdate", _pdate );
    	return knsql.executeQuery(conn);
	}

	/**
	 * Opens every mcq row of one reference, whatever its pay type, so the rows just inserted by
	 * the split are matched as well.
	 */
	private ResultSet C_SelMCQ1(Connection conn, MCQContent mcq_rec)
	throws Exception {
		KnSQL knsql=new KnSQL(this);
		knsql.append(" select * ");
		knsql.append("   from mcq ");
		knsql.append("  where s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("  order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno ");
    	knsql.setParameter("cdreftype", mcq_rec.getCdreftype() );
    	knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate() );
		knsql.setParameter("cdrefno",mcq_rec.getCdrefno() );
    	return knsql.executeQuery(conn);
	}

	/**
	 * Returns the highest RP repost number for the date, or null when none exists because MAX over
	 * no rows is null.
	 */
	private String C_SelRTR(Connection conn, Date _repostdate)
	throws Exception {
		String result = null;
		KnSQL knsql=new KnSQL(this);
		knsql.append(" select max(s_repostno) s_repostno ");
		knsql.append("   from rtr ");
		knsql.append("  where s_repostdate = ?repostdate ");
		knsql.append("    and s_reposttype = 'RP' ");
		knsql.setParameter("repostdate", _repostdate);
		ResultSet rs=knsql.executeQuery(conn);
		if (rs!=null && rs.next()) {
			result=rs.getString("s_repostno");
		}
		rs.close();
		return result;
	}

	/**
	 * Reads tmp_tli in bank cheque code order, so a row's amount is spread over the banks in that
	 * order.
	 */
	private ResultSet C_SelTmpTLI(Connection conn) throws Exception {
		String tabname=getTableName(conn,"tmp_tli");

		KnSQL knsql=new KnSQL(this);
		knsql.append(" select * from "+tabname+" ");
		knsql.append("  order by s_bankcheqcode ");
    	return knsql.executeQuery(conn);
	}

	/**
	 * Creates tmp_tli as an empty table with tli's columns; the always-false 1 = 2 copies the
	 * structure but no rows.
	 */
	private void createTempTLI(Connection conn)
	throws Exception {
		boolean informix=KN0001.isINFORMIX(conn);
		String tabname=getTableName(conn,"tmp_tli");

		KnSQL knsql=new KnSQL(this);
		knsql.append("select * ");
		// Databases other than Informix take SELECT ... INTO before FROM.
		if (!informix) {
			knsql.append("into "+tabname+" ");
		}
		knsql.append("  from tli ");
		knsql.append(" where 1 = 2 ");
		// Informix takes INTO TEMP ... WITH NO LOG after the WHERE clause.
		if (informix) {
			knsql.append(" into temp "+tabname+" with no log");
		}
		knsql.executeUpdate(conn);

	}

	/**
	 * Removes the jcm rows of the whole reference, across all cdseqnos, so matching starts from
	 * nothing.
	 */
	private void Ex_DelJCM(Connection conn, MCQContent mcq_rec)
	throws Exception {
		KnSQL knsql=new KnSQL(this);
		knsql.append("delete from jcm ");
		knsql.append(" where s_cdreftype = ?cdreftype ");
		knsql.append("   and s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno   = ?cdrefno ");
    	knsql.setParameter("cdreftype", mcq_rec.getCdreftype() );
    	knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate() );
		knsql.setParameter("cdrefno",mcq_rec.getCdrefno() );
    	knsql.executeUpdate(conn);
	}

	/**
	 * Matches by reference date and number, not cdseqno, so all pay type 30 rows of that CN
	 * reference go at once.
	 */
	private void Ex_DelMCQ(Connection conn, MCQContent mcq_rec)
	throws Exception {
		KnSQL knsql=new KnSQL(this);
		knsql.append("delete from mcq ");
		knsql.append(" where s_cdreftype = 'CN' ");
		knsql.append("   and s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno   = ?cdrefno ");
		knsql.append("   and s_paytype   = '30' ");
		// In repost mode the delete is kept to the account being reposted.
		if (getRepostflag().equals("1")) {
			knsql.append("   and s_account   = ?account ");
			knsql.setParameter("account",mcq_rec.getAccount());
		}
		knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate());
		knsql.setParameter("cdrefno", mcq_rec.getCdrefno());
   	knsql.executeUpdate(conn);
	}

	/**
	 * Empties tmp_tli before it is refilled for the next account and due date.
	 */
	private void Ex_DelTmpTLI(Connection conn)
	throws Exception {
		KnSQL knsql=new KnSQL(this);
		String tabname=getTableName(conn,"tmp_tli");
		knsql.append(" delete from "+tabname+" ");
    	knsql.executeUpdate(conn);
	}

	/**
	 * Fills tmp_tli with summed tli amounts for the account whose effdate equals the CN reference
	 * date and whose duedate equals the mcq settle date. Example: B 40, B 20 and C 70 give B 60
	 * and C 70.
	 */
	private void Ex_InsTmpTLI(Connection conn, Date _cdrefdate , String _account, Date _settledate)
	throws Exception {
		String tabname=getTableName(conn,"tmp_tli");

		KnSQL knsql=new KnSQL(this);
		// No target columns are named, so the ten selected values fill tmp_tli's columns by
		// position.
		knsql.append(" insert into "+tabname+" ");
		knsql.append(" select s_effdate, s_custacct, s_custcode, s_account, ");
		knsql.append("        sum(s_loanamt), sum(s_intamt), sum(s_amt), s_bankcheqcode, ");
		knsql.append("        s_duedate, min(s_remark) ");
		knsql.append("   from tli ");
		knsql.append("  where s_effdate = ?s_effdate ");
		knsql.append("    and s_account = ?s_account ");
		knsql.append("    and s_duedate = ?s_duedate ");
		knsql.append("  group by s_effdate, s_custacct, s_custcode, s_account, s_bankcheqcode, s_duedate ");
		knsql.setParameter("s_effdate", _cdrefdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_duedate", _settledate);
    	knsql.executeUpdate(conn);
	}

	/**
	 * Stamps audit fields onto a record already filled by retain and returns the same object. Old
	 * flag "1" marks a before image and "0" an after image.
	 */
	private LMCQContent insertLogMCQ(LMCQContent lmcq_rec, String _logaction, int _logseqno, String _logoldflag, String _remark)
	throws Exception {
		lmcq_rec.setLoguserid(getUserid());
		lmcq_rec.setLoguserbranch(getUserbranch());
		lmcq_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		lmcq_rec.setLogprogname("SBRP060");
		// The edit date is PS.KNDATE, not the kndate property.
		lmcq_rec.setLogeditdate(PS.KNDATE);
		lmcq_rec.setLogaction(_logaction);
		lmcq_rec.setLogseqno(_logseqno);
		lmcq_rec.setLogoldflag(_logoldflag);
		lmcq_rec.setRemark(_remark);
		return lmcq_rec;
	}

	/**
	 * Must run before any split: loads the BLOCKSELL47NOTLI setting for RECPAY as of PS.KNDATE and
	 * creates tmp_tli, which the tmp_tli helpers all need.
	 */
	private void prepareTCC2(Connection conn)
 	throws Exception {
    	G_BlockSell47NoTLI = dblib.getTCC2String(conn, "BLOCKSELL47NOTLI", "RECPAY", PS.KNDATE) ;
    	// A missing or empty setting counts as "0".
    	if (G_BlockSell47NoTLI == null || fsutil.eq(G_BlockSell47NoTLI , "") ) {
    		G_BlockSell47NoTLI = "0";
    	}
    	createTempTLI(conn);
 	}

 	/**
 	 * Returns the highest cdseqno under the reference, which sbrp060_1_splitCN raises by one to
 	 * get the next number. It returns 1 when no row comes back, and a null MAX reads as 0 through
 	 * getInt.
 	 */
 	private int sbrp060_1_getMaxCDseqno(Connection conn, MCQContent mcq_rec)
   	throws Exception {
 		int result=1;
		KnSQL knsql=new KnSQL(this);
		knsql.append(" select max(s_cdseqno) maxcdseqno");
		knsql.append("  from mcq ");
		knsql.append(" where s_cdreftype = ?cdreftype ");
		knsql.append("   and s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno   = ?cdrefno ");
    	knsql.setParameter("cdreftype", mcq_rec.getCdreftype() );
    	knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate() );
		knsql.setParameter("cdrefno",mcq_rec.getCdrefno() );

		ResultSet rs=knsql.executeQuery(conn);
		if (rs!=null && rs.next()) {
			result=rs.getInt("maxcdseqno");
		}
		rs.close();
		return result;
   	}

	/**
	 * Rebuilds jcm for one CN reference and is called by sbrp060_1_splitCN after each mcq row.
	 * Each mcq row, in cdseqno order, takes from the open jcdd lines in order. Example: mcq 50
	 * against a line with 30 left and none matched, then a line with 40 left and 10 matched, gives
	 * 30 and then 20.
	 */
	private void sbrp060_1_insertJCM(Connection conn, MCQContent _mcq_rec)
	throws Exception {
		MCQContent mcq_rec=new MCQContent();
		mcq_rec.init(getGlobal());
		JCMContent jcm_rec=new JCMContent();
		jcm_rec.init(getGlobal());
		JCDDContent jcdd_rec = new JCDDContent();
		jcdd_rec.init(getGlobal());
		BigDecimal _matchamt = G_ZERO;

		// Old rows must go first, or C_SelJCMMCQ would count them and the lines would look more
		// taken than they are.
		Ex_DelJCM(conn,_mcq_rec);

		ResultSet rs_mcq=C_SelMCQ1(conn,_mcq_rec);
		while(rs_mcq.next()) {
			mcq_rec.fetchResult(rs_mcq);
			jcm_rec.setCdreftype(mcq_rec.getCdreftype());
			jcm_rec.setCdrefdate(mcq_rec.getCdrefdate());
			jcm_rec.setCdrefno(mcq_rec.getCdrefno());
			jcm_rec.setCdseqno(mcq_rec.getCdseqno());
			jcm_rec.setXchgmkt("1");

			ResultSet rs_jcdd=C_SelJCDD(conn,mcq_rec);
			while(rs_jcdd.next()) {
				jcdd_rec.fetchResult(rs_jcdd);

				// A negative amount left stops this row. At zero the loop goes on, but payamt is
				// at most zero and nothing is written.
				if (fsutil.lt(mcq_rec.getAmt(),G_ZERO)) {
					break;
				}
				_matchamt = C_SelJCMMCQ(conn,jcdd_rec);
				jcm_rec.setReftype(jcdd_rec.getReftype());
				jcm_rec.setRefdate(jcdd_rec.getRefdate());
				jcm_rec.setRefno(jcdd_rec.getRefno());
				jcm_rec.setSeqno(jcdd_rec.getSeqno());
				// The allocation is the smaller of what the mcq row still has and what the line
				// has left after its existing matches.
				jcm_rec.setPayamt(fsutil.min(mcq_rec.getAmt(), jcdd_rec.getRemainamt().subtract(_matchamt)));
				// jcm_rec is reused, so each insert carries the keys set just above.
				if (fsutil.gt(jcm_rec.getPayamt(),G_ZERO )) {
					jcm_rec.insert(conn);
				}
				// The mcq amount is reduced only in memory, never written back.
				mcq_rec.setAmt(mcq_rec.getAmt().subtract(jcm_rec.getPayamt()));
			}
			rs_jcdd.close();
		}
   	rs_mcq.close();
	}

	//Get Program version
	public String fetchVersion ( ) {
		// Adds this class's revision line to the base version text.
		return super.fetchVersion() 	+ SBRP060.class + "=$Revision: 1.1 $\n";
	}

	public String getInformation( ) { 
		return "Post of SBRP060";
	}

	public Date getKndate() {
		return getDateProperty("kndate") ;
	}

	/**
	 * Returns the raw property; post turns null or empty into "0" before anything compares it.
	 */
	public String getRepostflag() {
		return getProperty("repostflag");
	}

	/**
	 * Fills a missing kndate and postdate with PS.KNDATE and a missing repostflag with "0", then
	 * prepares the setting and tmp_tli. Mode "0" splits all accounts for the post date, and any
	 * other value reposts. Returns 1 when it finishes.
	 */
	public int post( Connection conn, Connection refconn, String userid, String userbranch ) throws Exception {
		log("Post with user id ["+userid+"]  branch ["+userbranch+"]");
		log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");

		if ( getKndate() == null ) {
			setKndate(PS.KNDATE);
		}

		if ( getPostdate() == null ) {
			setPostdate(PS.KNDATE);
		}

		if ( getRepostflag() == null || getRepostflag().length() == 0 ) {
			setRepostflag("0");
		}

		prepareTCC2(conn);

    	if (getRepostflag().equals("0")) {
    		sbrp060_1_splitCN(conn,getPostdate(),null);
    	}
    	else {
    		sbrp060_1_mainrepost(conn,getPostdate());
    	}

		log("End for Process.");
		log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");
		return 1;
	}

	/**
	 * Opens portal_tpa accounts active on the date (effdate on or before it, enddate after it),
	 * flagged Y or 1 and with no tpa row, ordered by account. The pin column is an empty literal.
	 */
	public ResultSet retrieveITRADE ( Connection conn, Date _date ) throws Exception {
		KnSQL knsql=new KnSQL(this);
		knsql.append("select s_custacct, s_custcode, s_account,'' s_pinpasswd ");
		knsql.append("   from portal_tpa ");
		knsql.append("  where s_effdate <= ?s_effdate ");
		knsql.append("    and s_enddate > ?s_enddate ");
		knsql.append("    and s_itradeflag in ('Y', '1') ");
		knsql.append("    and s_account not in (select s_account from tpa ) ");
		knsql.append("  order by 3 ");
		knsql.setParameter("s_effdate",_date );
		knsql.setParameter("s_enddate",_date );
    	return knsql.executeQuery(conn);
	}

	/**
	 * Returns the highest ltpa log sequence for kndate, or 0 when there is none.
	 */
	public int retrieveLTPA ( Connection conn ) throws Exception {
		int max=0;
		KnSQL knsql=new KnSQL(this);
		knsql.append("select max(s_logseqno) max_logseqno");
		knsql.append("   from ltpa ");
		// kndate is written into the SQL as a Timestamp literal rather than a parameter, so it
		// must be set before this call.
		knsql.append("  where logeditdate = '"+new Timestamp(getKndate().getTime())+"' ");

		ResultSet rs=knsql.executeQuery(conn);
		if (rs!=null && rs.next()) {
			max=rs.getInt("max_logseqno");
		}
		rs.close();
		return max;
	}

	/**
	 * Opens the password and password generation date of one customer code.
	 */
	public ResultSet retrieveTCT ( Connection conn, String _custcode ) throws Exception {
		KnSQL knsql=new KnSQL(this);
		knsql.append(" select s_custpassword,s_genpassworddate ");
		knsql.append("   from tct ");
		knsql.append("  where s_custcode = ?s_custcode ");
    	knsql.setParameter("s_custcode", _custcode);
    	return knsql.executeQuery(conn);
	}

	/**
	 * Reruns the split for each reference date and account touched by the latest RP repost of the
	 * date; nothing happens when the date has no RP repost.
	 */
	public void sbrp060_1_mainrepost(Connection conn, Date _repostdate)
	throws Exception {
		prg_msg1 = "Start Repost "+_repostdate+" Buy Margin/Sell Pledge ";
		log(prg_msg1);

		Date l_cdrefdate=null;
		String l_account=null;
		String l_repostno=C_SelRTR(conn, _repostdate);
		if (l_repostno!=null) {
			ResultSet rs_jcdm=C_SelJCDM(conn, _repostdate ,l_repostno);
			while(rs_jcdm.next()) {
				l_cdrefdate=rs_jcdm.getDate("s_cdrefdate");
				l_account  =rs_jcdm.getString("s_account");

				prg_msg1="REFDATE="+l_cdrefdate+" "+l_account;
				log(prg_msg1);

				// sbrp060_1_splitCN keeps to this account only when repostflag is exactly "1".
				sbrp060_1_splitCN(conn, l_cdrefdate, l_account);
			}
			rs_jcdm.close();
		}
		prg_msg1 = "End Repost " + _repostdate + " Buy Margin/Sell Pledge ";
		log(prg_msg1);
	}

	/**
	 * Splits every selected mcq row in turn, with tmp_tli holding the bank totals of the current
	 * account and settle date.
	 */
	public void sbrp060_1_splitCN(Connection conn, Date _pdate , String _account)
	throws Exception {
		prg_msg1 = "Start Split CN "+getKndate().getTime();
		log(prg_msg1);

		AccountLibrary alib = new AccountLibrary(getGlobal());

		MCQContent mcq_rec    = new MCQContent();
		MCQContent keep_mcq   = new MCQContent();
		TLIContent tli_rec    = new TLIContent();
		TLIContent keep_tli   = new TLIContent();

		// Start values compared against the first row; unless that row has account "x" and settle
		// date 31/12/9999, tmp_tli is built for it.
		String Keep_Account = "x";
		Date Keep_DueDate = butil.parseSQLDate("31/12/9999");
		BigDecimal mcq_remainamt = G_ZERO;
		// last_tli is set once the tmp_tli cursor runs out.
		boolean last_tli = false;
		// found_tli is cleared when the account and due date have no tli at all.
		boolean found_tli = true;
		// first_time is set until the current mcq row's first pass, which deletes the original.
		boolean first_time = true;

		int _maxseqno = 0;
		String  remark = "";
		String  remark2 = "";
		
		// The TLI totals of the account are read in turn, the cursor staying open across passes.
		ResultSet rs_tmptli = null;
		ResultSet rs_mcq = C_SelMCQ(conn, _pdate ,_account);
		try {
		while ( rs_mcq.next()) {
    		mcq_rec.fetchResult(rs_mcq);
    		prg_msg1 = "Account = "+ mcq_rec.getAccount() +" cdrefno ="+ mcq_rec.getCdrefno() + " cdseqno="+mcq_rec.getCdseqno()+" amt="+mcq_rec.getAmt();
    		log(prg_msg1);
    		prg_msg1 = "clearbankcode="+ mcq_rec.getClearbankcode() +" paytype="+ mcq_rec.getPaytype();
    		log(prg_msg1);
    		first_time = true;
    		// The first replacement reuses the row's own cdseqno, which the delete frees; later
    		// parts take max plus one.
    		_maxseqno = mcq_rec.getCdseqno();
    		// keep_mcq refers to the same object as mcq_rec, so the later mcq_rec = keep_mcq steps
    		// keep editing this one record, amounts from earlier passes included.
    		keep_mcq = mcq_rec;

    		
    		// A fresh log record for each mcq row.
    		LMCQContent lmcq_rec = new LMCQContent();
    		
    		// The temp TLI totals are rebuilt here when the account or the due date changes. The mcq
    		// rows come ordered by account and due date, so each account's rows of one due date are contiguous.
    		if ( !Keep_Account.equals(mcq_rec.getAccount()) || !Keep_DueDate.equals(mcq_rec.getSettledate()) ) {

    			found_tli = true;
    			Ex_DelTmpTLI(conn);
				Ex_InsTmpTLI(conn, mcq_rec.getCdrefdate(), mcq_rec.getAccount(), mcq_rec.getSettledate());
    			last_tli = false;
    			
    			// The old cursor is closed before reading the refilled table.
    			close(rs_tmptli);
    			rs_tmptli = C_SelTmpTLI(conn);
				if (rs_tmptli != null && rs_tmptli.next() ) {
					tli_rec.fetchResult(rs_tmptli);
				}
				else {
					// With no tli, a zero amount and found_tli false send every row of this pair
					// down the no-TLI path until the pair changes.
					last_tli = true;
					tli_rec.setAmt(BigDecimal.ZERO);
					found_tli = false;
				}
    			
    			Keep_Account   = mcq_rec.getAccount();
    			Keep_DueDate = mcq_rec.getSettledate();
    		}
    		
    		remark = SmarteUtil.isNullToBlank(mcq_rec.getRemark()) + G_remark;
    		remark2 = SmarteUtil.isNullToBlank(mcq_rec.getRemark()) + G_remark2;
    		// Read once per mcq row, so all its before and after images share one number.
    		G_logseqno = dblib.getMaxLogseqno(conn,"lmcq");
    		mcq_remainamt = mcq_rec.getAmt();
    		
    		// Each pass places part of the row against the current bank total. Example: a row of
    		// 100 with bank A against B 60 and C 70. Pass one deletes it and inserts 60 for B,
    		// leaving 40. Pass two fetches C and inserts 40 for C because A differs. C's remaining
    		// 30 is left for the next row of the pair.
    		while ( fsutil.gt(mcq_remainamt , G_ZERO) ) {
    			
    			// The row is replaced by one copy with its full amount, and the loop ends.
    			if (!found_tli) {
    				prg_msg1 = "Not Found TLI";
    				log(prg_msg1);
    				
    				Ex_DelMCQ(conn, mcq_rec);
    				
    				lmcq_rec.retain(mcq_rec);
    				lmcq_rec = insertLogMCQ(lmcq_rec, "U", G_logseqno, "1", mcq_rec.getRemark() );
    				lmcq_rec.insert(conn);
    				prg_msg1 = "NoTLI-Delete MCQ : cdrefno ="+ mcq_rec.getCdrefno()+ " cdseqno="+mcq_rec.getCdseqno()+" amt ="+mcq_rec.getAmt();
    				log(prg_msg1);

    				mcq_rec=keep_mcq;
    				mcq_rec.setCdseqno(_maxseqno);
    				
    				// At "1" the copy keeps pay type 30; otherwise it takes the account's TRADE
    				// pay type.
    				if ( G_BlockSell47NoTLI.equals("1") ) {
    					mcq_rec.setPaytype("30");
    				}
    				else {
      			alib.loadRecPayInfo(conn,mcq_rec.getAccount());
  		    		mcq_rec.setPaytype(alib.getPaymentInfo("TRADE").getPaytype());
    				}
    				mcq_rec.setRemark(remark);
    				mcq_rec.insert(conn);
    				
    				lmcq_rec.retain(mcq_rec);
    				lmcq_rec = insertLogMCQ(lmcq_rec, "U", G_logseqno, "0", remark2 );
    				lmcq_rec.insert(conn);
    				prg_msg1 = "NoTLI-Insert MCQ : cdrefno ="+mcq_rec.getCdrefno()+" cdseqno="+mcq_rec.getCdseqno()+" clearbankcode="+mcq_rec.getClearbankcode();
    				log(prg_msg1);
    				prg_msg1 = "                 amt ="+mcq_rec.getAmt()+" paytype = "+mcq_rec.getPaytype();
    				log(prg_msg1);
        			
    				mcq_remainamt = BigDecimal.ZERO;
    			}
    			else {
        			
    				// A spent bank total moves on to the next tmp_tli row, read into keep_tli's
    				// object. Once the cursor runs out, the amount stays zero with last_tli set.
    				if (tli_rec.getAmt().signum() == 0 && !last_tli) {
	    				tli_rec = keep_tli;
	    				if (rs_tmptli != null && rs_tmptli.next() ) {
	      					tli_rec.fetchResult( rs_tmptli );
	    				}
	    				else {
	    					last_tli = true;
	    					tli_rec.setAmt(BigDecimal.ZERO);
	    				}
    				}

    				prg_msg1 = "Loan Amt = "+tli_rec.getAmt()+" bankcheqcode="+tli_rec.getBankcheqcode()+" duedate="+tli_rec.getDuedate();
        			log(prg_msg1);
        			
        			// The rest fits inside the current bank total; when the bank code already
        			// matches, nothing is written on this pass and only the total shrinks.
        			if ( fsutil.lt(mcq_remainamt ,tli_rec.getAmt()) ) {

        				// Change ClearBankCode
        				if (! mcq_rec.getClearbankcode().equals( tli_rec.getBankcheqcode())) {
        					
	        				// Only the first pass deletes; later passes already replaced the
	        				// original.
	        				if (first_time) {
	        					Ex_DelMCQ(conn, mcq_rec);

	        					lmcq_rec.retain(mcq_rec);
	        					lmcq_rec = insertLogMCQ(lmcq_rec, "U", G_logseqno, "1", mcq_rec.getRemark() );
	        					lmcq_rec.insert(conn);
	        					prg_msg1 = "CHG-Delete MCQ : cdrefno ="+mcq_rec.getCdrefno()+" cdseqno="+mcq_rec.getCdseqno()+" amt ="+mcq_rec.getAmt();
	        					log(prg_msg1);
	        				}

	        				mcq_rec = keep_mcq;
	        				mcq_rec.setAmt(mcq_remainamt);
	        				// update CDNo
	        				mcq_rec.setCdseqno(_maxseqno);

	        				// The new part is placed under the bank whose total covers it.
	        				mcq_rec.setClearbankcode(tli_rec.getBankcheqcode());
	        				mcq_rec.setRemark(remark);
	        				mcq_rec.insert(conn);
	        				
	        				lmcq_rec.retain(mcq_rec);
	        				lmcq_rec = insertLogMCQ(lmcq_rec, "U", G_logseqno, "0", mcq_rec.getRemark() );
	        				lmcq_rec.insert(conn);
	        				prg_msg1 = "CHG-Insert MCQ : cdrefno ="+mcq_rec.getCdrefno()+" cdseqno="+mcq_rec.getCdseqno()+" clearbankcode="+mcq_rec.getClearbankcode();
	        				log(prg_msg1);
	        				prg_msg1 = "                 amt ="+mcq_rec.getAmt()+" paytype = "+mcq_rec.getPaytype();
	        				log(prg_msg1);
        				
        				}
        				// Whatever stays in the bank total carries over to the next mcq row of the
        				// same account and due date.
        				tli_rec.setAmt(tli_rec.getAmt().subtract(mcq_rec.getAmt()));
        				mcq_remainamt = G_ZERO;
        			}
        			else {

        				// The rest covers the whole bank total, or no total is left; the original
        				// goes on the first pass either way.
        				if (first_time) {
        					Ex_DelMCQ(conn, mcq_rec);
        					lmcq_rec.retain(mcq_rec);
        					lmcq_rec = insertLogMCQ(lmcq_rec, "U", G_logseqno, "1", mcq_rec.getRemark() );
        					lmcq_rec.insert(conn);
        					prg_msg1 = "SPLIT-Delete MCQ : cdrefno = ="+mcq_rec.getCdrefno()+" cdseqno="+mcq_rec.getCdseqno()+" amt ="+mcq_rec.getAmt();
        					log(prg_msg1);
        				}

        				// With no bank total left, the remainder goes into one row with the
        				// account's TRADE pay type. The previous pay type is saved in oldpaytype
        				// and clearbankcode is left unchanged.
        				if (tli_rec.getAmt().signum() == 0 || last_tli) {
            				mcq_rec = keep_mcq;
            				// update CDNo
            				mcq_rec.setCdseqno(_maxseqno);
            				mcq_rec.setAmt(mcq_remainamt);
            				mcq_rec.setOldpaytype(mcq_rec.getPaytype());

            				alib.loadRecPayInfo(conn,mcq_rec.getAccount());
        		    		mcq_rec.setPaytype(alib.getPaymentInfo("TRADE").getPaytype());

            				mcq_rec.setRemark(remark);
            				mcq_rec.insert(conn);
            				
            				lmcq_rec.retain(mcq_rec);
            				lmcq_rec = insertLogMCQ(lmcq_rec, "U", G_logseqno, "0", mcq_rec.getRemark() );
            				lmcq_rec.insert(conn);

            				mcq_remainamt = G_ZERO;
            				prg_msg1 = "SPLIT-Insert MCQ Last TLI : cdrefno ="+mcq_rec.getCdrefno()+" cdseqno="+mcq_rec.getCdseqno()+" clearbankcode="+mcq_rec.getClearbankcode();
            				log(prg_msg1);
            				prg_msg1 = "                            amt ="+mcq_rec.getAmt()+" paytype = "+mcq_rec.getPaytype();
            				log(prg_msg1);

        				}
        				else {

        					// Otherwise a part equal to the bank total is inserted under that
        					// bank, and the total is spent so the next pass fetches the next bank.
        					mcq_rec = keep_mcq;
        					// update CDNo
        					mcq_rec.setCdseqno(_maxseqno);
        					mcq_rec.setAmt(tli_rec.getAmt());
        					mcq_rec.setClearbankcode(tli_rec.getBankcheqcode());
        					mcq_rec.setRemark(remark);
        					mcq_rec.insert(conn);
         					
        					lmcq_rec.retain(mcq_rec);
        					lmcq_rec = insertLogMCQ(lmcq_rec, "U", G_logseqno, "0", mcq_rec.getRemark() );
      					lmcq_rec.insert(conn);

        					mcq_remainamt = mcq_remainamt.subtract(tli_rec.getAmt());
        					tli_rec.setAmt(G_ZERO);
        				}
        			}
    			}
    			
    			// The next part needs a new cdseqno, read after this pass's insert.
    			_maxseqno = sbrp060_1_getMaxCDseqno(conn, mcq_rec) + 1;
    			first_time = false;
		}
		
    		//--------------------------Separate JCM-------------------------------------	
    		sbrp060_1_insertJCM(conn,mcq_rec);
		}
		} finally {
			// Both cursors are closed even when a step fails.
			close(rs_tmptli);
			close(rs_mcq);
		}
	}

	/**
	 * Stores the Date directly; getKndate reads it back as a date property.
	 */
	public void setKndate(Date postdate) {
		getProperties().put("kndate",postdate);
	}

	/**
	 * Parses the text with butil.parseSQLDate before storing it.
	 */
	public void setKndate(String postdate) {
		setKndate(butil.parseSQLDate(postdate));
	}


	/**
	 * post compares the flag to "0", and the queries compare it to "1".
	 */
	public void setRepostflag(String repostflag) {
		setProperty("repostflag",repostflag);
	}


}
