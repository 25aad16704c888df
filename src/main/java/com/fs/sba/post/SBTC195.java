/*
 * Exports order and deal history for a date range into two fixed-width text files. main creates
 * the exporter and passes its arguments to the inherited mainpost. The post override first builds
 * two temporary tables with create_temp, then calls updateOut, which queries them and other tables
 * and writes one line per result row. For each row updateOut fills a HashMap with formatted
 * fields. conString1 or conString2 then joins those fields into the shared inherited buffer, and
 * the buffer is written to the matching writer. The date range is kept in the properties date1 and
 * date2, and the second file name in property file2.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAExport;
import com.fs.smarte.SmarteUtil;

import java.io.Writer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class SBTC195 extends SBAExport {
  /**
   * The instance created here is replaced in post by one built from getGlobal(), so
   * getFront_Acctype lookups in updateOut use the global settings only when post runs first.
   */
  private AccountLibrary alib = new AccountLibrary();
  // Key on TCC2
  private String g_keepthdval;

  /**
   * Constructor for SBTC195
   */
  public SBTC195() {
    // The program name passed to super and the one set by setProgram are the same string; the
    // section values that follow configure the inherited SBAExport before any posting starts.
    super("SBTC195");
    // Auto-fill the parameters
    setSection("SBAV");
    setCenterSection("REFERENCE");
    setGlobalSection(null);
    setProgram("SBTC195");

    // These are only default file names: setExportfile2 stores the second name in property file2,
    // so a later property change overrides dealhist.dat.
    setExportfile("orderhist.dat");
    setExportfile2("dealhist.dat");
  }

  public static void main(String args[]) {
    try {
      // Any argument at all selects a run; with none, usage is printed and the process still exits
      // with status 0.
      if (args.length > 0) {
        SBTC195 poster = new SBTC195();
        // Passing false to setConnectionPool makes this standalone run work without a connection
        // pool.
        poster.setConnectionPool(false);
        poster.mainpost(args);
      } else {
        // Usage
        SBTC195.usage();
      }
    } catch (SQLException ex) {
      // SQL failures also print the vendor error code before exiting with status 1; every other
      // Throwable exits with status 1 without it.
      ex.printStackTrace(System.err);
      System.err.println("ERROR CODE : " + ex.getErrorCode());
      System.exit(1);
    } catch (Throwable ex) {
      ex.printStackTrace(System.err);
      System.exit(1);
    }
    System.exit(0);
  }

  public static void usage() {
    // Prints the generic usage for this class, then the inherited extra usage information.
    usage(SBTC195.class);
    usageInfo();
  }

  // Select cancel user and cancel time from hboc for one order
  private ResultSet c_SelHBOC(Connection conn, Date orderdate, int orderno) throws Exception {
    // Returns an open ResultSet that the caller must close; updateOut reads at most its first row
    // and then closes it.
    KnSQL sql = new KnSQL(this);
    sql.append(" select s_cancelid,s_canceltime ");
    sql.append("   from hboc ");
    sql.append("  where s_orderdate = ?orderdate ");
    sql.append("   and s_orderno   = ?orderno ");
    sql.setParameter("orderdate", orderdate);
    sql.setParameter("orderno", orderno);
    try {
      return sql.executeQuery(conn);
    } catch (Exception ex) {
      Trace.error(this, ex);
      throw ex;
    }
  }

  /**
   * Builds one orderhist line in the shared buffer. Each value is read with nullToString, so a
   * missing key becomes an empty string. Each value is then passed through chkLength with the
   * width given in its trailing comment, and the results are appended in a fixed field order. The
   * consumer of orderhist.dat depends on that field order, so reordering the appends changes the
   * file layout.
   */
  private void conString1(HashMap out_rec) { // for file orderhist
    String OrderNo = nullToString(out_rec.get("OrderNo")); //8 Number 0
    String OrderSeqNo = nullToString(out_rec.get("OrderSeqNo")); //2 Number 0
    String SecSymbol = nullToString(out_rec.get("SecSymbol")); //20 char " "
    String SecSymbolFront = nullToString(out_rec.get("SecSymbolFront")); //20 char " "
    String SecSymbolReport = nullToString(out_rec.get("SecSymbolReport")); //20 char " "
    String Side = nullToString(out_rec.get("Side")); //1 char " "
    String Board = nullToString(out_rec.get("Board")); //1 char " "
    String BrokerNo = nullToString(out_rec.get("BrokerNo")); //3 Number 0
    String BrokerOrderNo = nullToString(out_rec.get("BrokerOrderNo")); //8 Number 0
    String AccountNo = nullToString(out_rec.get("AccountNo")); //10 char " "
    String AcctType = nullToString(out_rec.get("AcctType")); //1 char " "
    String Volume = nullToString(out_rec.get("Volume")); //8 Number 0
    String PubVolume = nullToString(out_rec.get("PubVolume")); //8 Number 0
    String Price = nullToString(out_rec.get("Price")); //13 Number 0
    String OrderStatus = nullToString(out_rec.get("OrderStatus")); //3 char " "
    String MinorStatus = nullToString(out_rec.get("MinorStatus")); //2 char " "
    String OrderDate = nullToString(out_rec.get("OrderDate")); //8 Number 0
    String OrderTime = nullToString(out_rec.get("OrderTime")); //6 Number 0
    String EnterID = nullToString(out_rec.get("EnterID")); //4 char " "
    String CancelID = nullToString(out_rec.get("CancelID")); //4 char " "
    String CancelTime = nullToString(out_rec.get("CancelTime")); //6 char " "
    String CancelVolume = nullToString(out_rec.get("CancelVolume")); //8 Number 0
    String ApproveID = nullToString(out_rec.get("ApproveID")); //4 char " "
    String ApproveTime = nullToString(out_rec.get("ApproveTime")); //6 char " "
    String ConditionPrice = nullToString(out_rec.get("ConditionPrice")); //1 char " "
    String Condition = nullToString(out_rec.get("Condition")); //1 char " "
    String MatchVolume = nullToString(out_rec.get("MatchVolume")); //8 Number 0
    String MatchValue = nullToString(out_rec.get("MatchValue")); //17 Number 0
    String Market = nullToString(out_rec.get("Market")); //1 char " "
    String TrusteeID = nullToString(out_rec.get("TrusteeID")); //2 char " "
    String OrderType = nullToString(out_rec.get("OrderType")); //1 char " "
    String DealCount = nullToString(out_rec.get("DealCount")); //2 Number 0
    String ServiceType = nullToString(out_rec.get("ServiceType")); //1 char " "
    String ChgUserID = nullToString(out_rec.get("ChgUserID")); //4 char " "
    String UpdateFlag = nullToString(out_rec.get("UpdateFlag")); //1 char " "
    String DelFlag = nullToString(out_rec.get("DelFlag")); //1 char " "
    String PutThoughFlag = nullToString(out_rec.get("PutThoughFlag")); //1 char " "
    String BranchID = nullToString(out_rec.get("BranchID")); //2 char " " 

    // The widths passed here must match the widths in the comments above, since together they
    // define the record layout.
    OrderNo = chkLength(OrderNo, 8);
    OrderSeqNo = chkLength(OrderSeqNo, 2);
    SecSymbol = chkLength(SecSymbol, 20);
    SecSymbolFront = chkLength(SecSymbolFront, 20);
    SecSymbolReport = chkLength(SecSymbolReport, 20);
    Side = chkLength(Side, 1);
    Board = chkLength(Board, 1);
    BrokerNo = chkLength(BrokerNo, 3);
    BrokerOrderNo = chkLength(BrokerOrderNo, 8);
    AccountNo = chkLength(AccountNo, 10);
    AcctType = chkLength(AcctType, 1);
    Volume = chkLength(Volume, 8);
    PubVolume = chkLength(PubVolume, 8);
    Price = chkLength(Price, 13);
    OrderStatus = chkLength(OrderStatus, 3);
    MinorStatus = chkLength(MinorStatus, 2);
    OrderDate = chkLength(OrderDate, 8);
    OrderTime = chkLength(OrderTime, 6);
    EnterID = chkLength(EnterID, 4);
    CancelID = chkLength(CancelID, 4);
    CancelTime = chkLength(CancelTime, 6);
    CancelVolume = chkLength(CancelVolume, 8);
    ApproveID = chkLength(ApproveID, 4);
    ApproveTime = chkLength(ApproveTime, 6);
    ConditionPrice = chkLength(ConditionPrice, 1);
    Condition = chkLength(Condition, 1);
    MatchVolume = chkLength(MatchVolume, 8);
    MatchValue = chkLength(MatchValue, 17);
    Market = chkLength(Market, 1);
    TrusteeID = chkLength(TrusteeID, 2);
    OrderType = chkLength(OrderType, 1);
    DealCount = chkLength(DealCount, 2);
    ServiceType = chkLength(ServiceType, 1);
    ChgUserID = chkLength(ChgUserID, 4);
    UpdateFlag = chkLength(UpdateFlag, 1);
    DelFlag = chkLength(DelFlag, 1);
    PutThoughFlag = chkLength(PutThoughFlag, 1);
    BranchID = chkLength(BranchID, 2);

    // The buffer is shared with conString2, so it is cleared before each record; without this a
    // line would carry the previous record's text.
    buffer.setLength(0); // Clear Buffer
    buffer.append(OrderNo);
    buffer.append(OrderSeqNo);
    buffer.append(SecSymbol);
    buffer.append(SecSymbolFront);
    buffer.append(SecSymbolReport);
    buffer.append(Side);
    buffer.append(Board);
    buffer.append(BrokerNo);
    buffer.append(BrokerOrderNo);
    buffer.append(AccountNo);
    buffer.append(AcctType);
    buffer.append(Volume);
    buffer.append(PubVolume);
    buffer.append(Price);
    buffer.append(OrderStatus);
    buffer.append(MinorStatus);
    buffer.append(OrderDate);
    buffer.append(OrderTime);
    buffer.append(EnterID);
    buffer.append(CancelID);
    buffer.append(CancelTime);
    buffer.append(CancelVolume);
    buffer.append(ApproveID);
    buffer.append(ApproveTime);
    buffer.append(ConditionPrice);
    buffer.append(Condition);
    buffer.append(MatchVolume);
    buffer.append(MatchValue);
    buffer.append(Market);
    buffer.append(TrusteeID);
    buffer.append(OrderType);
    buffer.append(DealCount);
    buffer.append(ServiceType);
    buffer.append(ChgUserID);
    buffer.append(UpdateFlag);
    buffer.append(DelFlag);
    buffer.append(PutThoughFlag);
    buffer.append(BranchID);
    // Appending an empty string adds nothing, so the record ends without a line separator.
    buffer.append("");
  }// end conString1

  /**
   * Builds one dealhist line in the same shared buffer, following the same read, chkLength and
   * append steps as conString1 but with its own field list and widths.
   */
  private void conString2(HashMap out_rec) { // for file dealhist
    String ConfirmNo = nullToString(out_rec.get("ConfirmNo")); //6 Number 0
    String OrderSeqNo = nullToString(out_rec.get("OrderSeqNo")); //2 Number 0
    String SecSymbol = nullToString(out_rec.get("SecSymbol")); //20 char " "
    String Side = nullToString(out_rec.get("Side")); //1 char " "
    String BrokerNo = nullToString(out_rec.get("BrokerNo")); //3 Number 0
    String OrderNo = nullToString(out_rec.get("OrderNo")); //8 Number 0
    String BrokerOrderNo = nullToString(out_rec.get("BrokerOrderNo")); //8 Number 0
    String DealVolume = nullToString(out_rec.get("DealVolume")); //8 Number 0
    String DealPrice = nullToString(out_rec.get("DealPrice")); //13 Number 0
    String DealDate = nullToString(out_rec.get("DealDate")); //8 Number 0 
    String DealTime = nullToString(out_rec.get("DealTime")); //6 Number 0
    String AccountNo = nullToString(out_rec.get("AccountNo")); //10 char " "  
    String AccType = nullToString(out_rec.get("AccType")); //1 char " "  
    String Board = nullToString(out_rec.get("Board")); //1 char " "  
    String ServiceType = nullToString(out_rec.get("ServiceType")); //1 char " "  
    String CancelFlag = nullToString(out_rec.get("CancelFlag")); //1 char " "  
    String UpdateFlag = nullToString(out_rec.get("UpdateFlag")); //1 char " "  
    String PutThoughFlag = nullToString(out_rec.get("PutThoughFlag")); //1 char " "  
    String InsertTime = nullToString(out_rec.get("InsertTime")); //1 char " "   

    // The width arguments must stay in step with the trailing comments above, because they fix the
    // column positions in dealhist.dat.
    ConfirmNo = chkLength(ConfirmNo, 6);
    OrderSeqNo = chkLength(OrderSeqNo, 2);
    SecSymbol = chkLength(SecSymbol, 20);
    Side = chkLength(Side, 1);
    BrokerNo = chkLength(BrokerNo, 3);
    OrderNo = chkLength(OrderNo, 8);
    BrokerOrderNo = chkLength(BrokerOrderNo, 8);
    DealVolume = chkLength(DealVolume, 8);
    DealPrice = chkLength(DealPrice, 13);
    DealDate = chkLength(DealDate, 8);
    DealTime = chkLength(DealTime, 6);
    AccountNo = chkLength(AccountNo, 10);
    AccType = chkLength(AccType, 1);
    Board = chkLength(Board, 1);
    ServiceType = chkLength(ServiceType, 1);
    CancelFlag = chkLength(CancelFlag, 1);
    UpdateFlag = chkLength(UpdateFlag, 1);
    PutThoughFlag = chkLength(PutThoughFlag, 1);
    InsertTime = chkLength(InsertTime, 1);

    // The buffer is cleared first so no text from the previous order or deal line remains.
    buffer.setLength(0); // Clear Buffer
    buffer.append(ConfirmNo);
    buffer.append(OrderSeqNo);
    buffer.append(SecSymbol);
    buffer.append(Side);
    buffer.append(BrokerNo);
    buffer.append(OrderNo);
    buffer.append(BrokerOrderNo);
    buffer.append(DealVolume);
    buffer.append(DealPrice);
    buffer.append(DealDate) ;
    buffer.append(DealTime);
    buffer.append(AccountNo);
    buffer.append(AccType);
    buffer.append(Board);
    buffer.append(ServiceType);
    buffer.append(CancelFlag);
    buffer.append(UpdateFlag);
    buffer.append(PutThoughFlag);
    buffer.append(InsertTime);
    buffer.append("");
  }// end conString2

  /**
   * Must run before updateOut, whose first query reads temp_hbo. Both methods resolve the table
   * name through getTableName on the same connection.
   */
  private void create_temp(Connection conn) throws Exception {
    // Create the temporary table
    try {
      // On Informix the INTO TEMP clause comes after the WHERE clause; on other databases a SELECT
      // INTO is placed right after the select list. The two branches that follow place the clause
      // in the matching spot.
      boolean informix = KN0001.isINFORMIX(conn);
      //creat temp_table
      String temp_tst = this.getTableName(conn, "temp_tst");
      String temp_hbo = this.getTableName(conn, "temp_hbo");
      KnSQL sql = new KnSQL(this);
      //------------------------------------------ create temp_tst
      sql.append(" select s_sharecode, b.s_stc ");
      if (!informix) sql.append("into " + temp_tst);
      // temp_tst holds one row for each share that matches across tst, tmst2 and tmst on
      // s_shareid, keeping its share code and the s_stc value.
      sql.append("   from tst a,tmst2 b,tmst c ");
      sql.append("  where a.s_shareid = b.s_shareid ");
      sql.append("    and b.s_shareid = c.s_shareid");
      if (informix) sql.append(" into temp " + temp_tst + " with no log");
      sql.executeUpdate(conn);
      //--------------------------------------------- create temp_hbo
      sql.clear();
      sql.append(" select a.*, b.s_stc ");
      if (!informix) sql.append("into " + temp_hbo);
      // temp_hbo copies every hbo column for orders in the inclusive date range and adds s_stc
      // from temp_tst. Orders whose share code is not in temp_tst are dropped here and never reach
      // orderhist.
      sql.append("   from hbo a, " + temp_tst + " b ");
      sql.append("  where s_orderdate >= ?date1 and s_orderdate <= ?date2 ");
      sql.append("    and a.s_sharecode = b.s_sharecode ");
      if (informix) sql.append(" into temp " + temp_hbo + " with no log");

      // The bounds come from properties date1 and date2. If either is unset, the value passed is
      // whatever getDateProperty returns for a missing key.
      sql.setParameter("date1", this.getIndate1());
      sql.setParameter("date2", this.getIndate2());

      sql.executeUpdate(conn);

    } catch (Exception ex) {
      // Failures here are logged and rethrown, so updateOut does not run against a missing
      // temp_hbo.
      Trace.error(this, ex);
      throw ex;
    }

  }// end create_temp

  private Date getIndate1() {
    // Reads the range start stored by either setIndate1 overload.
    return this.getDateProperty("date1");
  }

  private Date getIndate2() {
    // Reads the range end stored by either setIndate2 overload.
    return this.getDateProperty("date2");
  }

  /**
   * Turns null into an empty string and anything else into its toString. For example, the
   * Character stored for Condition becomes a one-character string.
   */
  private String nullToString(Object param) {
    if (param == null) {
      param = "";
    }
    return param.toString();
  }

  /**
   * Right-aligns a number in a field of spaces. shiftright(42, 8) gives six spaces then "42". A
   * value already at or past the width is returned unchanged, so shiftright(123, 2) stays "123".
   */
  private String shiftright(int temp, int _length) {
    String r_char = temp + "";
    // Each pass prepends one space until the text reaches _length; a negative number counts its
    // minus sign toward the width.
    for (int i = r_char.length(); i < _length; i++)
      r_char = " " + r_char;
    return r_char;
  }

  protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
    log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    int rowinsert = 0; // Total row modified or inserted
    // Rebuilt here from the global settings before updateOut uses it for account types.
    alib = new AccountLibrary(this.getGlobal()); // for alib.getFront_Acctype
    try {
      // create_temp must finish before updateOut, because the orderhist query selects from
      // temp_hbo.
      create_temp(conn);
      updateOut(conn, refconn); // Update OUT
    } catch (Exception ex) {
      Trace.error(this, ex);
      throw ex;
    }
    log("End for Process.");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    // post returns 1 whenever it finishes, whatever updateOut exported; exceptions from
    // create_temp and updateOut are logged and rethrown above.
    rowinsert++;
    return rowinsert;
  }

  /**
   * Writes both files in one pass over two queries. Its return value is the number of dealhist
   * rows, because the counter is reset after the orderhist loop. Both writers and the result set
   * are closed in finally on every exit path.
   */
  protected int updateOut(Connection conn, Connection refconn) throws Exception {
    int i = 0; // Total row modified or inserted
    KnSQL sql = new KnSQL(this);
    Writer writer1 = null;
    Writer writer2 = null;
    ResultSet d = null;
    try {
      // The export path is joined directly to the file name, so a path from configuration must end
      // with a separator.
      writer1 = this.createWriter(getExportpath() + this.getExportfile());
      writer2 = this.createWriter(getExportpath() + this.getExportfile2());
      // buffer is an inherited field and may be null on first use; conString1 and conString2 both
      // write into it.
      if (buffer == null) {
        buffer = new StringBuffer();
      }

      String temp_hbo = this.getTableName(conn, "temp_hbo");
      // Export orderhist.dat
      sql.append(" select distinct a.s_suborderno,a.s_orderseqno,a.s_sharecode,a.s_side,a.s_brokerno, ");
      sql.append("        a.s_brokerorderno,a.s_account,a.s_custcode,a.s_custacct,a.s_openunit,a.s_price, ");
      sql.append("        a.s_orderstatus,a.s_orderdate,a.s_ordertime,a.s_entrytrader,a.s_appr_userid, ");
      // matchvalue sums unit times price over the order's hbd rows. For example, deals of 100 and
      // 200 units at price 5000 sum to 1500000, and ISNULL turns a null sum into 0.
      sql.append("        a.s_condition,a.s_confirmunit,ISNULL(sum(b.s_unit*b.s_price),0) matchvalue, ");
      sql.append("        a.s_shortsale,a.s_servicetype,a.s_chg_userid,a.s_updflag,a.s_putthrough,a.s_trxbranch,a.s_stc ");
      // This is an inner join with hbd on order number, sequence and date, so only orders with at
      // least one hbd row confirmed on the order date are exported. Grouping then gives one line
      // per order.
      sql.append("   from " + temp_hbo + " a, hbd b ");

      sql.append("  where a.s_suborderno = b.s_suborderno ");
      sql.append("    and a.s_orderseqno = b.s_orderseqno ");
      sql.append("    and a.s_orderdate = b.s_confirmdate ");
      sql.append("  group by a.s_suborderno,a.s_orderseqno,a.s_sharecode,a.s_side,a.s_brokerno, ");
      sql.append("           a.s_brokerorderno,a.s_account,a.s_custcode,a.s_custacct,a.s_openunit,a.s_price, ");
      sql.append("           a.s_orderstatus,a.s_orderdate,a.s_ordertime,a.s_entrytrader,a.s_appr_userid, ");
      sql.append("           a.s_condition,a.s_confirmunit,a.s_shortsale,a.s_servicetype, ");
      sql.append("           a.s_chg_userid,a.s_updflag,a.s_putthrough,a.s_trxbranch,a.s_stc ");
      // Rows come out ordered by order date, then sub-order number, and the file keeps that order.
      sql.append("  order by a.s_orderdate,a.s_suborderno");
      d = sql.executeQuery(conn);
      while (true) {
        if (!d.next()) break;
        i++;
        HashMap out_rec = new HashMap();
        out_rec.put("OrderNo", shiftright(d.getInt("s_suborderno"), 8)); //8 Number 0
        out_rec.put("OrderSeqNo", shiftright(d.getInt("s_orderseqno"), 2)); //2 Number 0
        out_rec.put("SecSymbol", d.getString("s_sharecode")); //20 char " "
        out_rec.put("SecSymbolFront", ""); //20 char " "
        out_rec.put("SecSymbolReport", ""); //20 char " "
        out_rec.put("Side", d.getString("s_side")); //1 char " "
        out_rec.put("Board", "M"); //1 char " "
        // s_brokerno is read as text and parsed, so leading zeros are dropped before padding:
        // "007" becomes 7, then "  7". A non-numeric value throws NumberFormatException and ends
        // the export.
        out_rec.put("BrokerNo", shiftright(Integer.parseInt(d.getString("s_brokerno")), 3)); //3 Number 0
        out_rec.put("BrokerOrderNo", shiftright(d.getInt("s_brokerorderno"), 8)); //8 Number 0
        out_rec.put("AccountNo", d.getString("s_account")); //10 char " "
        // The account type comes from the customer account through the AccountLibrary;
        // isNullToBlank makes a missing type blank instead of null.
        out_rec.put("AcctType", SmarteUtil.isNullToBlank(alib.getFront_Acctype(d.getString("s_custacct")))); //1 char " "
        out_rec.put("Volume", shiftright(d.getBigDecimal("s_openunit").intValue(), 8)); //8 Number 0
        out_rec.put("PubVolume", shiftright(0, 8)); //8 Number 0
        // The stored price is divided by ONE_THOUSAND and intValue drops any fraction before
        // right-aligning it in 13 characters.
        out_rec.put("Price", shiftright(d.getBigDecimal("s_price").divide(ONE_THOUSAND).intValue(), 13)); //13 Number 0
        out_rec.put("OrderStatus", d.getString("s_orderstatus")); //3 char " "
        out_rec.put("MinorStatus", ""); //2 char " "

        // java.sql.Date.toString gives yyyy-mm-dd. The three substrings drop the dashes to leave
        // the eight-digit yyyymmdd form.
        String tempdate = d.getDate("s_orderdate").toString();
        if (tempdate == null) {
          tempdate = "          ";
        }

        out_rec.put("OrderDate",
            tempdate.substring(0, 4) +
                tempdate.substring(5, 7) +
                tempdate.substring(8)
        ); //8 Number 0

        // java.sql.Time.toString gives hh:mm:ss, so "09:30:15" becomes "093015" in the next
        // statement.
        String temp_time = d.getTime("s_ordertime").toString();
        if (temp_time == null) {
          temp_time = "          ";
        }

        out_rec.put("OrderTime",
            temp_time.substring(0, 2) +
                temp_time.substring(3, 5) +
                temp_time.substring(6, 8)
        ); //6 Number 0

        out_rec.put("EnterID", d.getString("s_entrytrader")); //4 char " "
        out_rec.put("CancelID", d.getString("s_chg_userid")); //4 char " "
        // A cancel user is looked up only when s_chg_userid is present and not "0000". When hboc
        // has no row for the order, CancelID keeps s_chg_userid and CancelTime is never put, so
        // nullToString writes it as empty.
        if (d.getString("s_chg_userid") != null && !d.getString("s_chg_userid").equals("0000")) {
          // c_SelHBOC logs and rethrows when its query fails.
          ResultSet selHBOC = c_SelHBOC(conn, d.getDate("s_orderdate"), d.getInt("s_suborderno"));
          if (selHBOC.next()) {
            out_rec.put("CancelID", selHBOC.getString("s_cancelid")); //4 char " "
            // A null cancel time becomes ten spaces, and the three two-character slices then give
            // six spaces instead of throwing.
            temp_time = selHBOC.getTime("s_canceltime") == null ? null : selHBOC.getTime("s_canceltime").toString();
            if (temp_time == null) {
              temp_time = "          ";
            }

            out_rec.put("CancelTime",
                temp_time.substring(0, 2) +
                    temp_time.substring(3, 5) +
                    temp_time.substring(6, 8)
            ); //6 char " "
          }
          // Closed on every row because a new ResultSet is opened for each order that has a cancel
          // user.
          selHBOC.close();
        } else {
          // Orders with no cancel user get empty cancel fields, which chkLength then sizes to
          // their widths.
          out_rec.put("CancelID", ""); //4 char " "
          out_rec.put("CancelTime", ""); //6 char " "
        }

        out_rec.put("CancelVolume", shiftright(0, 8)); //8 Number 0
        out_rec.put("ApproveID", d.getString("s_appr_userid")); //4 char " "
        out_rec.put("ApproveTime", ""); //6 char " " 
        if (d.getString("s_condition") != null && d.getString("s_condition").length() > 0) {
          Trace.debug("s_condition : " + d.getString("s_condition"));
          // In a non-empty s_condition the second character, blank when absent, becomes
          // ConditionPrice and the first Condition. nullToString later turns each Character into a
          // one-character string.
          out_rec.put("ConditionPrice", d.getString("s_condition").length() > 1 ? d.getString("s_condition").charAt(1) : ""); //1 char " "
          out_rec.put("Condition", d.getString("s_condition").charAt(0)); //1 char " "
        } else {
          out_rec.put("ConditionPrice", ""); //1 char " "
          out_rec.put("Condition", ""); //1 char " "
        }
        // Confirmed units are truncated to an int and right-aligned in 8 characters.
        out_rec.put("MatchVolume", shiftright(d.getBigDecimal("s_confirmunit").intValue(), 8)); //8 Number 0
        // The summed match value is scaled by ONE_THOUSAND and truncated in the same way as Price,
        // in a 17-character field.
        out_rec.put("MatchValue", shiftright(d.getBigDecimal("matchvalue").divide(ONE_THOUSAND).intValue(), 17)); //17 Number 0
        // An s_stc of "1" maps to Market B; any other value, null included, maps to S.
        if (d.getString("s_stc") != null && d.getString("s_stc").equals("1")) {
          out_rec.put("Market", "B"); //1 char " "
        } else {
          out_rec.put("Market", "S"); //1 char " "
        }
        out_rec.put("TrusteeID", ""); //2 char " "
        // Only a short-sale flag of "1" yields OrderType S; anything else leaves it blank.
        if (d.getString("s_shortsale") != null && d.getString("s_shortsale").equals("1")) {
          out_rec.put("OrderType", "S"); //1 char " "
        } else {
          out_rec.put("OrderType", ""); //1 char " "
        }
        out_rec.put("DealCount", "00"); //2 Number 0
        // Service type X is written as D; any other value passes through as is, and null becomes
        // empty.
        if (d.getString("s_servicetype") != null && d.getString("s_servicetype").equals("X")) {
          out_rec.put("ServiceType", "D"); //1 char " "
        } else {
          if (d.getString("s_servicetype") != null) {
            out_rec.put("ServiceType", d.getString("s_servicetype")); //1 char " " 
          } else {
            out_rec.put("ServiceType", ""); //1 char " "
          }
        }
        out_rec.put("ChgUserID", d.getString("s_chg_userid")); //4 char " "
        out_rec.put("UpdateFlag", d.getString("s_updflag")); //1 char " "
        out_rec.put("DelFlag", "0"); //1 char " "
        // Both s_putthrough and s_shortsale are dereferenced directly here, so a null in either
        // throws NullPointerException. P is written only when put-through is not "0" and short
        // sale is "1".
        if (!d.getString("s_putthrough").equals("0") && d.getString("s_shortsale").equals("1")) {
          out_rec.put("PutThoughFlag", "P"); //1 char " "
        } else {
          out_rec.put("PutThoughFlag", ""); //1 char " " 
        }
        out_rec.put("BranchID", d.getString("s_trxbranch")); //2 char " "

        // The record is built in buffer and written at once, before the next row reuses the
        // buffer.
        conString1(out_rec);
        writer1.write(buffer.toString());
      }
      String msg = "Export " + getExportfile() + " " + i + " rows OK.";
      if (i > 0) {
        msg += "Please look in " + getExportpath() + getExportfile();
      }
      Trace.debug(msg);
      // The counter is reset so the final return reports only dealhist rows.
      i = 0;
      //----------------------------------------- Export dealhist.dat
      if (buffer == null) {
        buffer = new StringBuffer();
      }
      // Both the SQL text and its bound parameters are cleared so the dealhist query starts empty;
      // the date bounds are bound again below.
      sql.clear();
      sql.clearParameters();
      sql.append(" select distinct b.s_confirmno,b.s_orderseqno,a.s_sharecode,a.s_side,a.s_brokerno, ");
      sql.append("        b.s_suborderno,a.s_brokerorderno,b.s_unit,b.s_price,b.s_confirmdate,b.s_confirmtime, ");
      sql.append("        a.s_custcode,a.s_custacct,a.s_servicetype,b.s_updflag,b.s_putthrough,a.s_account ");
      // This query reads hbo directly, not temp_hbo, so deals are exported for orders in the range
      // even when their share is not in temp_tst.
      sql.append("   from hbo a, hbd b ");
      sql.append("  where a.s_orderdate >= ?date1 and a.s_orderdate <= ?date2 ");

      sql.append("    and a.s_suborderno = b.s_suborderno ");
      sql.append("    and a.s_orderseqno = b.s_orderseqno ");
      sql.append("    and a.s_orderdate = b.s_confirmdate ");

      // Deals are ordered by confirm date, then sub-order number, then sequence.
      sql.append("  order by b.s_confirmdate,b.s_suborderno,b.s_orderseqno");

      sql.setParameter("date1", this.getIndate1());
      sql.setParameter("date2", this.getIndate2());
      // The orderhist result set is closed before d is pointed at the new query, since finally
      // closes only the last one.
      d.close();
      d = sql.executeQuery(conn);
      while (true) {
        if (!d.next()) break;
        i++;
        HashMap out_rec = new HashMap();
        out_rec.put("ConfirmNo", shiftright(d.getInt("s_confirmno"), 6)); //6 Number 0
        out_rec.put("OrderSeqNo", shiftright(d.getInt("s_orderseqno"), 2)); //2 Number 0
        out_rec.put("SecSymbol", d.getString("s_sharecode")); //20 char " "
        out_rec.put("Side", d.getString("s_side")); //1 char " "
        // The same parse-then-pad rule as orderhist applies: leading zeros are dropped and
        // non-numeric text throws.
        out_rec.put("BrokerNo", shiftright(Integer.parseInt(d.getString("s_brokerno")), 3)); //3 Number 0
        out_rec.put("OrderNo", shiftright(d.getInt("s_suborderno"), 8)); //8 Number 0
        out_rec.put("BrokerOrderNo", shiftright(d.getInt("s_brokerorderno"), 8)); //8 Number 0
        out_rec.put("DealVolume", shiftright(d.getBigDecimal("s_unit").intValue(), 8)); //8 Number 0
        // The deal price is scaled by ONE_THOUSAND and truncated to an int before padding to 13
        // characters.
        out_rec.put("DealPrice", shiftright(d.getBigDecimal("s_price").divide(ONE_THOUSAND).intValue(), 13)); //13 Number 0

        // The confirm date becomes yyyymmdd by the same substring steps as OrderDate.
        String tempdate = d.getDate("s_confirmdate").toString();
        if (tempdate == null) {
          tempdate = "          ";
        }

        out_rec.put("DealDate",
            tempdate.substring(0, 4) +
                tempdate.substring(5, 7) +
                tempdate.substring(8)
        ); //8 Number 0
        // The confirm time hh:mm:ss becomes hhmmss, the same way as OrderTime.
        String temp_time = d.getTime("s_confirmtime").toString();
        if (temp_time == null) {
          temp_time = "          ";
        }
        out_rec.put("DealTime",
            temp_time.substring(0, 2) +
                temp_time.substring(3, 5) +
                temp_time.substring(6, 8)
        ); //6 Number 0

        out_rec.put("AccountNo", d.getString("s_account")); //10 char " "  

        // The account type is looked up through the same AccountLibrary call as in orderhist.
        out_rec.put("AccType", SmarteUtil.isNullToBlank(alib.getFront_Acctype(d.getString("s_custacct")))); //1 char " "  
        //--------------------
        out_rec.put("Board", "M"); //1 char " "  
        //--------------------
        // service code mapping from X to D

        if (d.getString("s_servicetype").equals("X")) {
          // Here s_servicetype is dereferenced without a null check, so a null value throws
          // NullPointerException. X maps to D, and every other value is copied.
          out_rec.put("ServiceType", "D"); //1 char " "  
        } else {
          out_rec.put("ServiceType", d.getString("s_servicetype")); //1 char " "
        }
        //-----------------------
        out_rec.put("CancelFlag", ""); //1 char " "  
        //----------------------------------------------------------
        out_rec.put("UpdateFlag", d.getString("s_updflag")); //1 char " "  

        // Unlike orderhist, the put-through flag alone decides P: any value other than "0" yields
        // P. A null value throws NullPointerException.
        if (d.getString("s_putthrough").equals("0")) {
          out_rec.put("PutThoughFlag", ""); //1 char " "     
        } else {
          out_rec.put("PutThoughFlag", "P"); //1 char " " 
        }
        //-----------------------------------------------------------------------------
        out_rec.put("InsertTime", ""); //1 char " "

        // Each deal line is built in the shared buffer and written right away.
        conString2(out_rec);
        writer2.write(buffer.toString());
      }
      // Closing here flushes both files before the success message; the finally block closes them
      // again and ignores any error from that.
      writer1.close();
      writer2.close();
      msg = "Export " + getExportfile2() + " " + i + " rows OK.";
      if (i > 0) {
        msg += "Please look in " + getExportpath() + getExportfile2();
      }
      Trace.debug(msg);
    } catch (Exception ex) {
      Trace.error(this, ex);
      throw ex;
    } finally {
      // Close file.
      if (writer1 != null) {
        try {
          writer1.close();
        } catch (Exception ex) {
        }
      }
      if (writer2 != null) {
        try {
          writer2.close();
        } catch (Exception ex) {
        }
      }
      // d holds whichever query ran last; the cancel lookups close their own result sets inside
      // the loop.
      if (d != null) {
        try {
          d.close();
        } catch (Exception ex) {
        }
      }
    }
    return i;
  }// end updateOut

  @Override
  public String fetchVersion() {
    // The version string of this class is appended to the one from the superclass.
    return super.fetchVersion() + SBTC195.class + "=$Revision: 1.1 $\n";
  }

  public String getExportfile2() {
    // Returns null until setExportfile2 has stored a value; the constructor stores one.
    return this.getProperty("file2");
  }

  @Override
  public String getExportpath() {
    // A null or blank configured path falls back to the fixed default directory. Because file
    // names are appended directly, any configured path needs its own trailing separator.
    String path = super.getExportpath();
    if (path == null || path.trim().length() <= 0) {
      path = "/app/SBA/export/";
    }
    return path;
  }

  public String getInformation() {
    return "Export of SBTC195";
  }

  public void sbtp195s_prepareTCC2(Connection conn) throws Exception {
    // Load KEEPTHDVAL from TCC2
    g_keepthdval = this.dblib.getTCC2String(conn, "KEEPTHDVAL", "REFERENCE", PS.KNDATE);
    // A value of "0" or "1" is stored as "0"; any other value is kept exactly as read.
    if (butil.isInset(g_keepthdval, "0,1", ",")) {
      g_keepthdval = "0";
    }
  }// end sbtp195s_prepareTCC2

  public void setExportfile2(String file2) {
    // Stored in property file2, where getExportfile2 reads it back.
    this.setProperty("file2", file2);
  }

  public void setIndate1(Date date) {
    // Stored under date1 in the properties, which getIndate1 reads as the inclusive start of the
    // order date range.
    getProperties().put("date1", date);
  }

  public void setIndate1(String date) {
    // The text is parsed into a java.sql.Date by butil.parseSQLDate and then stored through the
    // Date overload.
    setIndate1(butil.parseSQLDate(date));
  }

  public void setIndate2(Date date) {
    // Stored under date2 in the properties, which getIndate2 reads as the inclusive end of the
    // range.
    getProperties().put("date2", date);
  }

  public void setIndate2(String date) {
    // Parses the text with butil.parseSQLDate and delegates to the Date overload.
    setIndate2(butil.parseSQLDate(date));
  }
}
