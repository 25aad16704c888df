package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Post unit whose lookups read the per-connection tables named via getTableName (tmp_jtr,
 * OrdAdjMinComm2, Temp2) as well as the jtr, htr, tcommpackage and tcommcode tables.
 */
public class SBTP010S6 extends SBAPostUnit {

	/**
	 * Totals each order's value per open unit and share code, ordered by order number. Value is
	 * unit times realprice times multiplier, e.g. 100 units at 12.50 with multiplier 1 gives 1250.
	 */
	private ResultSet C_SelJTR3(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_orderno,s_openunit,s_sharecode,sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append(" group by s_orderno,s_openunit,s_sharecode ");
		knsql.append(" order by s_orderno ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		return knsql.executeQuery(conn);
	}
	
	private ResultSet C_SelJTR4(Connection conn,String _account,int _orderno) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		// s_amt uses s_realprice and s_amt2 uses s_price, so both values of each row can be
		// compared. Rows are unsorted.
		knsql.append("select s_refno,s_reftype,s_unit*s_realprice*s_multiplier s_amt, ");
		knsql.append("       s_commsub,s_vatsub,s_unit*s_price*s_multiplier s_amt2,s_sharecode ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account = ?s_account ");
		knsql.append("   and s_orderno = ?s_orderno ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_orderno",_orderno);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * max(s_refno) is read as a string, so the result is null when the order has no rows in
	 * tmp_jtr.
	 */
	private String C_SelJTR411(Connection conn,String _account,int _orderno) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		String result = null;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(s_refno) s_refno ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account = ?s_account ");
		knsql.append("   and s_orderno = ?s_orderno ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_orderno",_orderno);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getString("s_refno");
		}
		rs.close();
		
		return result;
	}
	
	private ResultSet C_SelJTR42(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refno,s_reftype,s_unit*s_realprice*s_multiplier s_amt, ");
		knsql.append("       s_orderno,s_unit*s_price*s_multiplier s_amt2 ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		return knsql.executeQuery(conn);
	}

	private String C_SelJTR421(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		String result = null;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(s_refno) s_refno ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getString("s_refno");
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * Reads the permanent jtr table rather than tmp_jtr, highest s_refno first.
	 */
	private ResultSet C_SelJTR422(Connection conn,String _account,String _servicetype,String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refno,s_reftype,s_amt,s_commsub,s_vatsub ");
		knsql.append("  from jtr ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");
		knsql.append(" order by s_refno desc ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		return knsql.executeQuery(conn);
	}
	
	private ResultSet C_SelJTR43(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refno,s_reftype,s_unit*s_realprice*s_multiplier s_amt, ");
		knsql.append("       s_unit*s_price*s_multiplier s_amt2,s_sharecode,s_commrate ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Only rows with s_commsub above zero are summed. If none qualify, both sums come back null on
	 * the single result row.
	 */
	private ResultSet C_SelJTR44(Connection conn,int _orderno,String _account,String _servicetype,String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_commsub) s_commsub,sum(s_vatsub) s_vatsub ");
		knsql.append("  from jtr ");
		knsql.append(" where s_orderno     = ?s_orderno ");
		knsql.append("   and s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_commsub     > 0 ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");
		knsql.setParameter("s_orderno",_orderno);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Uses the same grouping and sum as C_SelJTR3, but orders by share code so rows for one share
	 * arrive together.
	 */
	private ResultSet C_SelJTR5(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_orderno,s_openunit,s_sharecode, ");
		knsql.append("       sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append(" group by s_orderno,s_openunit,s_sharecode ");
		knsql.append(" order by s_sharecode ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * An aggregate without "group by" returns one row even when nothing matches. In that case the
	 * sum is SQL NULL, so this returns null rather than the initial ZERO.
	 */
	private BigDecimal C_SelJTR6(Connection conn,String _custcode,int _orderno) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		BigDecimal result = BigDecimal.ZERO;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_custcode = ?s_custcode ");
		knsql.append("   and s_orderno  = ?s_orderno ");
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_orderno",_orderno);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_amt");
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * Starts from null, unlike C_SelJTR6, and sums over every order of the customer.
	 */
	private BigDecimal C_SelJTR7(Connection conn,String _custcode) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		BigDecimal result = null;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_custcode = ?s_custcode ");
		knsql.setParameter("s_custcode",_custcode);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_amt");
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * Sums htr rows with s_refdate inclusive at both ends. As with the other single-row sums, the
	 * result is null when no row matches.
	 */
	private BigDecimal C_SelJTR8(Connection conn,Date _fromdate,Date _todate,String _custcode,String _xchgmkt) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from htr ");
		knsql.append(" where s_refdate >= ?fdate ");
		knsql.append("   and s_refdate <= ?tdate ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.setParameter("fdate",_fromdate);
		knsql.setParameter("tdate",_todate);
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_amt");
		}
		rs.close();
		
		return result;
	}
	
	private BigDecimal C_SelJTR9(Connection conn,Date _fromdate,Date _todate,String _account,String _xchgmkt) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from htr ");
		knsql.append(" where s_refdate >= ?fdate ");
		knsql.append("   and s_refdate <= ?tdate ");
		knsql.append("   and s_account  = ?s_account ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.setParameter("fdate",_fromdate);
		knsql.setParameter("tdate",_todate);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_amt");
		}
		rs.close();
		
		return result;
	}
	
	private String C_SelLastR(Connection conn,String _orderno) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		String result = null;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(s_refno) s_refno ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",Integer.parseInt(_orderno));
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getString("s_refno");
		}
		rs.close();
		return result;
	}
	
	private ResultSet C_SelMinSplit(Connection conn,String _account) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_commrate,s_minperord,s_minperday ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		// The argument is parsed as an integer and bound to s_orderno. A null or non-numeric value
		// throws NumberFormatException before any query runs.
		knsql.setParameter("s_orderno",Integer.parseInt(_account));
		return knsql.executeQuery(conn);
	}
	
	private ResultSet C_SelMinSplit2(Connection conn,String _account) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_minperord, s_minperday ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",Integer.parseInt(_account));
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns "" when the order has no row, unlike the max(s_refno) lookups, which return null.
	 * With several rows, only the first s_account read is returned.
	 */
	private String C_SelMinSplit3(Connection conn,String _account) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		String result = "";

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_account ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",Integer.parseInt(_account));
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getString("s_account");
		}
		rs.close();
		return result;
	}
	
	private ResultSet C_SelMinSplit4(Connection conn,String _account) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_calvolmethod,s_calratemethod,s_calcustmethod,s_minperord,s_minperday ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",Integer.parseInt(_account));
		return knsql.executeQuery(conn);
	}

	/**
	 * Runs p_get_mpkt and returns its CHAR out parameter. CHAR values may come back padded with
	 * trailing spaces.
	 */
	private String C_SelMPKT(Connection conn,String _account,String _xchgmkt,Date _pdate) throws Exception {
		CallableStatement cstmt = conn.prepareCall("{ call p_get_mpkt(?,?,?,?) }");
		cstmt.setString(1,_account);
		cstmt.setString(2,_xchgmkt);
		cstmt.setDate(3,_pdate);
		cstmt.registerOutParameter(4,java.sql.Types.CHAR);
		cstmt.execute();
		return cstmt.getString(4);
	}
	
	/**
	 * Rows are not grouped, so a share code appears once per tmp_jtr row of the account.
	 */
	private ResultSet C_SelOpenUnit(Connection conn,String _account) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_sharecode,s_openunit ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account = ?s_account ");
		knsql.append(" order by s_sharecode ");
		knsql.setParameter("s_account",_account);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns all columns of every OrdAdjMinComm2 row in s_refno order.
	 */
	private ResultSet C_SelOrderSplit(Connection conn) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		 
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" order by s_refno ");
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Builds Temp2 holding, per order, the count of distinct s_minperord values, then returns the
	 * distinct s_method1 of orders whose count is exactly 1. The executeUpdate must run before the
	 * second query, which reads Temp2.
	 */
	private ResultSet C_SelOrderSplit1(Connection conn) throws Exception {
		String Temp2 = getTableName(conn,"Temp2");
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		boolean informix = KN0001.isINFORMIX(conn);
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_orderno,count(distinct s_minperord) s_mincount "); 
		// Non-Informix databases take "into <table>" between the select list and "from". Informix
		// instead puts "into temp ... with no log" after "group by", so the two branches are
		// mutually exclusive.
		if (!informix) {
    		knsql.append("into "+Temp2+" ");
		}
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" group by s_orderno ");
		if (informix) {
			knsql.append(" into temp "+Temp2+" with no log");
		}
		knsql.executeUpdate(conn);

		knsql.clear();
		knsql.append("select distinct s_orderno, s_method1 ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno in (select s_orderno from "+Temp2+" where s_mincount = 1) ");
		return knsql.executeQuery(conn);
	}

	/**
	 * Returns the executed statement itself so the caller can read the three DECIMAL out
	 * parameters 6 to 8. The caller is responsible for closing it.
	 */
	private CallableStatement C_Selprecomm_mrater(Connection conn,String _account,Date _pdate,String _sharecode,String _servicetype,BigDecimal _orderamt) throws Exception {
		CallableStatement cstmt = conn.prepareCall("{ call p_mcalcomm_r(?,?,?,?,?,?,?,?) }");
		cstmt.setString(1,_account);
		cstmt.setDate(2,_pdate);
		cstmt.setString(3,_sharecode);
		cstmt.setString(4,_servicetype);
		cstmt.setBigDecimal(5,_orderamt);
		cstmt.registerOutParameter(6,java.sql.Types.DECIMAL);
		cstmt.registerOutParameter(7,java.sql.Types.DECIMAL);
		cstmt.registerOutParameter(8,java.sql.Types.DECIMAL);
		cstmt.execute();
		return cstmt;
	}
	
	/**
	 * Returns every OrdAdjMinComm2 row of the order, unsorted.
	 */
	private ResultSet C_SelReturnAccount(Connection conn,int _orderno) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refno,s_account,s_custcode ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",_orderno);
		return knsql.executeQuery(conn);
	}

	/**
	 * Returns packages effective on _pdate, with s_effdate and s_enddate both inclusive. More than
	 * one row can match.
	 */
	private ResultSet C_SelTCPM(Connection conn,String _packagetype,Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_minperday,s_calvolmethod,s_calmethod ");
		knsql.append("  from tcommpackage ");
		knsql.append(" where s_packagetype = ?s_packagetype ");
		knsql.append("   and s_effdate    <= ?pdate ");
		knsql.append("   and s_enddate    >= ?pdate ");
		knsql.setParameter("s_packagetype",_packagetype);
		knsql.setParameter("pdate",_pdate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Selects commission bands whose volume range covers both _fromvol and _tovol and that are
	 * effective on _pdate. Both bounds are inclusive.
	 */
	private ResultSet C_SelTCRM(Connection conn,String _commissioncode,BigDecimal _fromvol,BigDecimal _tovol,Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_minperord,s_commrate,s_fromvolume,s_tovolume ");
		knsql.append("  from tcommcode ");
		knsql.append(" where s_commissioncode = ?s_commissioncode ");
		knsql.append("   and s_fromvolume    <= ?s_fromvolume ");
		knsql.append("   and s_tovolume      >= ?s_tovolume ");
		knsql.append("   and s_effdate       <= ?pdate ");
		knsql.append("   and s_enddate       >= ?pdate ");
		knsql.setParameter("s_commissioncode",_commissioncode);
		knsql.setParameter("s_fromvolume",_fromvol);
		knsql.setParameter("s_tovolume",_tovol);
		knsql.setParameter("pdate",_pdate);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns every volume band of the code effective on _pdate, in no set order.
	 */
	private ResultSet C_SelTCRM1(Connection conn,String _commissioncode,Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_fromvolume, s_tovolume, s_commrate ");
		knsql.append("  from tcommcode ");
		knsql.append(" where s_commissioncode = ?s_commissioncode ");
		knsql.append("   and s_effdate       <= ?pdate ");
		knsql.append("   and s_enddate       >= ?pdate ");
		knsql.setParameter("s_commissioncode",_commissioncode);
		knsql.setParameter("pdate",_pdate);
		return knsql.executeQuery(conn);
	}

}
