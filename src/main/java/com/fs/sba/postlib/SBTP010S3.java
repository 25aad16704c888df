/*
 * Moves confirmed units of an order from one order sequence to a new one and picks the target
 * account, working on the jbo, jbd and jtrc tables through a Connection the caller supplies.
 * initial must run first because it sets PS, which changeAccountCode, changeConfirmno and both log
 * methods read. In changeConfirmno, the confirm's jbd units are summed, a free sequence number is
 * taken, and the source rows are snapshotted into ljbo/ljbd. It then shrinks or deletes the source
 * jbo row, inserts a new jbo row with an account chosen by changeAccountCode, moves the jbd units,
 * and snapshots both sequences again. change_subbroker_code separately rewrites jtrc account
 * triples from the old/new pairs in the tsb rows tagged with this program's name.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JBDContent;
import com.fs.dev.smart.db.JBOContent;
import com.fs.dev.smart.db.LJBDContent;
import com.fs.dev.smart.db.LJBOContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * SBTP010S3 Change to allow the SBA was designed to:<br>
 * - initial();<br>
 * - change_subbroker_code();<br>
 * - changeAccountCode();<br>
 * - changeConfirmno();<br>
 */
public class SBTP010S3 extends SBAPostUnit {

  /**
   * Default library built without a GlobalBean; initial replaces it with one built from
   * getGlobal(), so account lookups made after initial use that instance.
   */
  private AccountLibrary  alib    = new AccountLibrary();

  /**
   * Shared generator that changeConfirmno uses to draw the log sequence number tying together each
   * call's before and after snapshot rows.
   */
  private GenerateRefer   grefer  = GenerateRefer.getInstance();

  public SBTP010S3() {
    this(null);
  }

  public SBTP010S3(GlobalBean global) {
    super("SBTP010S3");
    setGlobalBean(global);
  }

  /**
   * fnc_chgAcct
   * @param conn
   * @param _teamid
   * @return ResultSet
   * @exception Exception
   */
  private ResultSet chgAcct(Connection conn, String _teamid) throws Exception {
    // Returns every tup row for exactly this team id; changeAccountCode reads only the first row
    // and closes the set itself, so the caller owns the ResultSet.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_custacct,s_custcode,s_account ");
    knsql.append("  from tup ");
    knsql.append(" where s_teamid = ?s_teamid ");
    knsql.setParameter("s_teamid", _teamid);
    return knsql.executeQuery(conn);
  }

  /**
   * Delete jbo
   * @param conn
   * @param _suborderno
   * @param _orderseqno
   * @param _xchgmkt
   * @throws Exception
   */
  private void deleteJBO(Connection conn, int _suborderno, int _orderseqno,
      String _xchgmkt) throws Exception {
    // changeConfirmno calls this when subtracting the moved units leaves the source confirm unit
    // at exactly zero, so no zero-unit jbo row is kept.
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from jbo ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_suborderno", _suborderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    knsql.executeUpdate(conn);
  }

  /**
   * sbtp010_3_getSumJbdUnitByOrderno
   * @param conn
   * @param _suborderno
   * @param _orderseqno
   * @param _confirmno
   * @param _xchgmkt
   * @return BigDecimal
   * @exception Exception
   */
  private BigDecimal getSumUnit(Connection conn, int _suborderno,
      int _orderseqno, int _confirmno, String _xchgmkt) throws Exception {
    // ZERO is kept only if no row is read; an aggregate SUM returns one row, and when no jbd row
    // matches that row holds SQL NULL, which getBigDecimal returns as null.
    BigDecimal result = BigDecimal.ZERO;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select sum(s_unit) sumunit ");
    knsql.append("  from jbd ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_confirmno  = ?s_confirmno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_suborderno", _suborderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_confirmno", _confirmno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()) {
      result = rs.getBigDecimal("sumunit");
    }
    rs.close();
    return result;
  }

  /**
   * prepareTCC2 (does nothing)
   * @param conn
   */
  private void prepareTCC2(Connection conn) {
  }

  /**
   * sbtp010_3_getMaxOrderSeq
   * @param conn
   * @param _suborderno
   * @return int
   * @exception Exception
   */
  private int sbtp010_3_getMaxOrderSeq(Connection conn, int _suborderno)
      throws Exception {
    // The result is one more than the highest s_orderseqno across all jbd sequences of the
    // sub-order, e.g. sequences 1 to 3 give 4, so changeConfirmno gets a number no jbd row of the
    // order uses.
    int maxorderseqno = 0;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select max(s_orderseqno) maxorder ");
    knsql.append("  from jbd ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.setParameter("s_suborderno", _suborderno);
    ResultSet rs = knsql.executeQuery(conn);
    // A MAX query yields one row even when nothing matches, and getInt reads SQL NULL as 0, so an
    // order with no jbd rows gets 1; the abort branch runs only when no row is read at all.
    if (rs != null && rs.next()) {
      maxorderseqno = rs.getInt("maxorder");
    } else {
      dumpLog("Error! Not Found OrderSeqno of order ["
          + _suborderno + "]");
      abort();
    }
    rs.close();
    maxorderseqno++;
    return maxorderseqno;
  }

  /**
   * Select jbd by Order no, Order Seq no, and Exchange Market.
   * @param conn
   * @param _suborderno
   * @param _orderseqno
   * @param _xchgmkt
   * @return ResultSet
   * @exception Exception
   */
  private ResultSet selectJBD(Connection conn, int _suborderno,
      int _orderseqno, String _xchgmkt) throws Exception {
    // Returns all jbd rows of one sequence across every confirm number; log_changejbd snapshots
    // each of them.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jbd ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_suborderno", _suborderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(conn);
  }

  /**
   * Select jbd by Order no, Order Seq no, Confirm no, and Exchange Market.
   * @param conn
   * @param _suborderno
   * @param _orderseqno
   * @param _confirmno
   * @param _xchgmkt
   * @return ResultSet
   * @exception Exception
   */
  private ResultSet selectJBDByConfirmno(Connection conn, int _suborderno,
      int _orderseqno, int _confirmno, String _xchgmkt) throws Exception {
    // Narrowed to one confirm number; with no ORDER BY, changeConfirmno walks these rows in
    // whatever order the database returns them when moving a partial quantity.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jbd ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_confirmno  = ?s_confirmno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_suborderno", _suborderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_confirmno", _confirmno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(conn);
  }

  /**
   * Select jbo by Order no, Order Seq no. And Exchange Market.
   * @param conn
   * @param _suborderno
   * @param _orderseqno
   * @param _xchgmkt
   * @return ResultSet
   * @exception Exception
   */
  private ResultSet selectJBO(Connection conn, int _suborderno, int _orderseqno,
      String _xchgmkt) throws Exception {
    // Both callers read only the first row, treating sub-order, sequence and market as identifying
    // one jbo row.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jbo ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_suborderno", _suborderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(conn);
  }

  /**
   * select * from tsb for process.
   * @param conn
   * @return ResultSet
   * @exception Exception
   */
  private ResultSet selectTSB(Connection conn) throws Exception {
    // Each selected tsb row carries old and new custacct, custcode and account columns that
    // change_subbroker_code reads.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from tsb ");
    knsql.append(" where s_progname = ?s_progname ");
    knsql.setParameter("s_progname", getProgname());
    return knsql.executeQuery(conn);
  }

  /**
   * Update confirmunit on jbo table.
   * @param conn
   * @param _confirmunit
   * @param _suborderno
   * @param _orderseqno
   * @param _xchgmkt
   * @throws Exception
   */
  private void updateConfirmUnit(Connection conn, BigDecimal _confirmunit,
      int _suborderno, int _orderseqno, String _xchgmkt) throws Exception {
    // Writes the reduced confirm unit back to the source jbo row when units remain after a move.
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jbo set s_confirmunit = ?s_confirmunit ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_confirmunit", _confirmunit);
    knsql.setParameter("s_suborderno", _suborderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    knsql.executeUpdate(conn);
  }

  /**
   * updateJTR2
   * @param conn
   * @param _custacct
   * @param _custcode
   * @param _account
   * @param _orderno
   * @param _orderseqno
   * @param _confirmno
   * @param _xchgmkt
   * @throws Exception
   */
  private void updateJTR2(Connection conn, String _custacct, String _custcode,
      String _account, int _orderno, int _orderseqno, int _confirmno,
      String _xchgmkt) throws Exception {
    // Matches jtrc on s_orderno while the jbo and jbd helpers match s_suborderno; changeConfirmno
    // passes the same order number to both.
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jtrc set s_custacct = ?s_custacct, ");
    knsql.append("                s_custcode = ?s_custcode, ");
    knsql.append("                s_account  = ?s_account ");
    knsql.append(" where s_orderno    = ?s_orderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_confirmno  = ?s_confirmno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_orderno", _orderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_confirmno", _confirmno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    knsql.executeUpdate(conn);
  }

  /**
   * Update jtrc after change subbroker's code.
   * @param conn
   * @param _newcustacct
   * @param _newcustcode
   * @param _newaccount
   * @param _oldcustacct
   * @param _oldcustcode
   * @param _oldaccount
   * @throws Exception
   */
  private void updateJTR4(Connection conn, String _newcustacct,
      String _newcustcode, String _newaccount, String _oldcustacct,
      String _oldcustcode, String _oldaccount) throws Exception {
    // A jtrc row changes only when custacct, custcode and account all equal the old values; a
    // match on one or two of them is left alone.
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jtrc set s_custacct = ?s_custacct, ");
    knsql.append("                s_custcode = ?s_custcode, ");
    knsql.append("                s_account  = ?s_account ");
    knsql.append(" where s_custacct = ?oldcustacct ");
    knsql.append("   and s_custcode = ?oldcustcode ");
    knsql.append("   and s_account  = ?oldaccount ");
    knsql.setParameter("s_custacct", _newcustacct);
    knsql.setParameter("s_custcode", _newcustcode);
    knsql.setParameter("s_account", _newaccount);
    knsql.setParameter("oldcustacct", _oldcustacct);
    knsql.setParameter("oldcustcode", _oldcustcode);
    knsql.setParameter("oldaccount", _oldaccount);
    knsql.executeUpdate(conn);
  }

  /**
   * Update jbd set s_orderseqno = _seqno.
   * @param conn
   * @param _seqno
   * @param _suborderno
   * @param _orderseqno
   * @param _confirmno
   * @param _xchgmkt
   * @throws Exception
   */
  private void updateOrderseqno(Connection conn, int _seqno, int _suborderno,
      int _orderseqno, int _confirmno, String _xchgmkt) throws Exception {
    // One statement renumbers every jbd row matching sub-order, old sequence, confirm and market,
    // not a single row.
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jbd set s_orderseqno = ?s_seqno ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_confirmno  = ?s_confirmno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_seqno", _seqno);
    knsql.setParameter("s_suborderno", _suborderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_confirmno", _confirmno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    knsql.executeUpdate(conn);
  }

  /**
   * Update unit on jbd table.
   * @param conn
   * @param _unit
   * @param _suborderno
   * @param _orderseqno
   * @param _confirmno
   * @param _xchgmkt
   * @throws Exception
   */
  private void updateUnit(Connection conn, BigDecimal _unit, int _suborderno,
      int _orderseqno, int _confirmno, String _xchgmkt) throws Exception {
    // Like updateOrderseqno, this sets the unit on every jbd row matching the four keys.
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jbd set s_unit = ?s_unit ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_confirmno  = ?s_confirmno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_unit", _unit);
    knsql.setParameter("s_suborderno", _suborderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_confirmno", _confirmno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    knsql.executeUpdate(conn);
  }

  /**
   * @param conn
   * @throws Exception
   */
  public void change_subbroker_code(Connection conn) throws Exception {
    // Mappings are applied one by one on the same connection, so with chained pairs (A to B, then
    // B to C) a later row can match values an earlier row just wrote, and the outcome depends on
    // row order.
    ResultSet rs_tsb = selectTSB(conn);
    while (rs_tsb.next()) {
      updateJTR4(conn, rs_tsb.getString("s_newcustacct"), rs_tsb
          .getString("s_newcustcode"), rs_tsb.getString("s_newaccount"),
          rs_tsb.getString("s_oldcustacct"), rs_tsb.getString("s_oldcustcode"),
          rs_tsb.getString("s_oldaccount"));
    }
    rs_tsb.close();
  }

  /**
   * @param conn
   * @param _custacct
   * @param _custcode
   * @param _account
   * @param _teamid
   * @param fn_flag
   * @return HashMap
   * @throws Exception
   */
  public HashMap changeAccountCode(Connection conn, String _custacct,
      String _custcode, String _account, String _teamid, String fn_flag)
      throws Exception {
    VTACCContent vacctcon = new VTACCContent();
    HashMap acchash = new HashMap();
    String _keepteamid = null;
    // Flag 1 resolves the account by walking the team hierarchy through tup; a custacct already in
    // PS.OPTION_ACCTYPE skips every flag branch and is turned into the error account by the final
    // guard.
    if (fsutil.eq(fn_flag, "1")) {
      if (!butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
        _custacct = null;
        _custcode = null;
        _account = null;
        // zero out the team id two digits at a time from the right until a team is found
        for (int i = _teamid.length(); i >= 0;) {
          // _teamid must be non-null here since its length is read. _keepteamid holds the last id
          // queried, so a pass whose zeroing left the id unchanged skips the lookup; for "120000"
          // only "120000" and "000000" are queried, the two middle passes being skipped.
          if (_keepteamid == null || !fsutil.eq(_keepteamid, _teamid)) {
            ResultSet t_rs = chgAcct(conn, _teamid);
            if (t_rs != null && t_rs.next()) {
              _custacct = t_rs.getString("s_custacct");
              _custcode = t_rs.getString("s_custcode");
              _account = t_rs.getString("s_account");
              t_rs.close();
              break;
            }
            t_rs.close();
            _keepteamid = _teamid;
          }
          // For an even length such as "123456" the ids tried are 123456, 123400, 120000 and
          // 000000; for odd lengths the last step zeroes only the first digit after the final
          // query, so "12345" is tried as 12345, 12300 and 10000.
          if (i > 1) {
            _teamid = _teamid.substring(0, i - 2) + "00"
                + _teamid.substring(i, _teamid.length());
          } else if (i == 1) {
            _teamid = _teamid.substring(0, i - 1) + "0"
                + _teamid.substring(i, _teamid.length());
          }
          i = i - 2;
        }
        // Any part still null after the walk, whether no team level matched or the matching row
        // held a null, sends the whole triple to the configured error account.
        if (_custacct == null || _custcode == null || _account == null) {
          _custacct = PS.ERRAccount.Custacct;
          _custcode = PS.ERRAccount.Custcode;
          _account = PS.ERRAccount.Account;
        }
      }
    } else if (fsutil.eq(fn_flag, "2")) {
      // Flag 2 forces the cash account type and takes the account from getVTAccountInfo for the
      // passed custcode, which is kept.
      if (!butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
        _custacct = PS.CASH_ACCTYPE;
        vacctcon = alib.getVTAccountInfo(conn, _custacct, _custcode);
        _account = vacctcon.getAccount();
      }
    } else if (fsutil.eq(fn_flag, "3")) {
      // Flag 3 tries the cash lookup first and, only when it yields a null or empty account, falls
      // back to the team walk by recursing with flag 1; the recursion receives the cash custacct,
      // not the original one.
      if (!butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
        _custacct = PS.CASH_ACCTYPE;
        vacctcon = alib.getVTAccountInfo(conn, _custacct, _custcode);
        _account = vacctcon.getAccount();
        if (_account == null || _account.length() == 0) {
          acchash = changeAccountCode(conn, _custacct, _custcode, _account,
              _teamid, "1");
          _custacct = (String) acchash.get("custacct");
          _custcode = (String) acchash.get("custcode");
          _account = (String) acchash.get("account");
        }
      }
    }
    // For flags 1 to 3, an option-type custacct reaching this point, from the input or from a
    // lookup, becomes the error account; any other flag returns the inputs unchanged.
    if (butil.isInset(fn_flag, "1,2,3")
        && butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
      _custacct = PS.ERRAccount.Custacct;
      _custcode = PS.ERRAccount.Custcode;
      _account = PS.ERRAccount.Account;
    }
    // A fresh map is built so the caller always gets exactly the keys custacct, custcode and
    // account, even after the recursive call filled acchash.
    acchash = new HashMap();
    acchash.put("custacct", _custacct);
    acchash.put("custcode", _custcode);
    acchash.put("account", _account);
    return acchash;
  }

  /**
   * @param conn
   * @param _xchgmkt
   * @param _orderno
   * @param _orderseqno
   * @param _confirmno
   * @param _teamid
   * @param MoveAllConfirm
   * @param short_unit
   * @param fn_flag
   * @throws Exception
   */
  public void changeConfirmno(Connection conn, String _xchgmkt, int _orderno,
      int _orderseqno, int _confirmno, String _teamid, String MoveAllConfirm,
      BigDecimal short_unit, String fn_flag) throws Exception {
    Trace.info("****** " + "changeConfirmno" + " ******");
    BigDecimal change_unit = BigDecimal.ZERO;
    // lseqno is shared by all four snapshot groups of this call; both log methods parse it with
    // Integer.parseInt, so the generated reference must be all digits.
    String lseqno = grefer.generateRefNo("########", "OD", String
        .valueOf(PS.KNDATE));
    // One timestamp serves every log row, so before and after snapshots of the same call carry the
    // same log time.
    Timestamp logtime = BeanUtility.getCurrentTimestamp();
    String _msg = "Change ConfirmofOrder [" + _orderno + "] seqno[ "
        + _orderseqno + " confirmno [" + _confirmno + "]";
    dumpLog(_msg);
    // keepunit is read before any row changes, so moving a whole confirm ("1") carries the
    // quantity as it stood on entry.
    BigDecimal keepunit = getSumUnit(conn, _orderno, _orderseqno, _confirmno,
        _xchgmkt);
    // Any MoveAllConfirm other than "0" or "1" leaves change_unit at zero and skips both jbd
    // branches below.
    if (fsutil.eq(MoveAllConfirm, "0")) {
      change_unit = short_unit;
    } else if (fsutil.eq(MoveAllConfirm, "1")) {
      change_unit = keepunit;
    }
    // keepseq comes from jbd alone and is fixed before anything is inserted; every moved or new
    // row below uses it.
    int keepseq = sbtp010_3_getMaxOrderSeq(conn, _orderno);
    // Rows logged with flag "1" are taken before any change, and the matching rows logged with "0"
    // at the end are taken after it.
    log_changejbo(conn, _xchgmkt, _orderno, _orderseqno, lseqno, "1", _msg,
        logtime);
    log_changejbd(conn, _xchgmkt, _orderno, _orderseqno, lseqno, "1", _msg,
        logtime);
    JBOContent jbo_rec = new JBOContent();
    jbo_rec.init(getGlobal());
    // keepjbo_rec keeps the untouched source values for the error message, while jbo_rec is
    // reshaped into the new row.
    JBOContent keepjbo_rec = new JBOContent();
    keepjbo_rec.init(getGlobal());
    ResultSet rs_jbo = selectJBO(conn, _orderno, _orderseqno, _xchgmkt);
    if (rs_jbo != null && rs_jbo.next()) {
      keepjbo_rec.fetchResult(rs_jbo);
      jbo_rec.fetchResult(rs_jbo);
      // Example: a confirm unit of 1000 with change_unit 300 leaves 700 on the source row; with
      // change_unit 1000 the result is zero and the source row is deleted instead of updated.
      jbo_rec.setConfirmunit(jbo_rec.getConfirmunit().subtract(change_unit));
      if (fsutil.eq(jbo_rec.getConfirmunit(), BigDecimal.ZERO)) {
        deleteJBO(conn, _orderno, _orderseqno, _xchgmkt);
      } else {
        updateConfirmUnit(conn, jbo_rec.getConfirmunit(), _orderno, _orderseqno,
            _xchgmkt);
      }
      // From here jbo_rec describes the new row: the new sequence, an account from
      // changeAccountCode, and the moved units as its confirm unit.
      jbo_rec.setOrderseqno(keepseq);
      dumpLog("Short Account [" + jbo_rec.getAccount() + "] Order ["
          + jbo_rec.getSuborderno() + "] share ["
          + jbo_rec.getSharecode() + "] unit " + change_unit);
      // The source row's account triple together with the caller's team id and flag decides the
      // target account.
      HashMap _acchash = changeAccountCode(conn, jbo_rec.getCustacct(),
          jbo_rec.getCustcode(), jbo_rec.getAccount(), _teamid, fn_flag);
      jbo_rec.setCustacct((String) _acchash.get("custacct"));
      jbo_rec.setCustcode((String) _acchash.get("custcode"));
      jbo_rec.setAccount((String) _acchash.get("account"));
      // Only a triple that is null in all three parts stops the run; a partly null triple is
      // inserted as it stands.
      if (jbo_rec.getCustacct() == null && jbo_rec.getCustcode() == null
          && jbo_rec.getAccount() == null) {
        dumpLog("Error Margin Account no. [" + keepjbo_rec.getAccount()
            + "] is Short Sell. "
            + "But hasn't error port for recerive transaction.");
        abort();
      }
      // Set after the subtraction above so the new row carries the moved quantity, not the
      // remainder left on the source.
      jbo_rec.setConfirmunit(change_unit);
      jbo_rec.insert(conn);
      JBDContent jbd_rec = new JBDContent();
      jbd_rec.init(getGlobal());
      // Partial move: rows of the confirm are consumed until change_unit is covered. With
      // change_unit 300 and rows of 100 then 500, the first is renumbered to keepseq leaving 200;
      // the second gets unit 300 written back and a copy with unit 200 under keepseq is inserted,
      // ending the loop.
      if (fsutil.eq(MoveAllConfirm, "0")) {
        ResultSet jbd_rs = selectJBDByConfirmno(conn, _orderno, _orderseqno,
            _confirmno, _xchgmkt);
        while (jbd_rs.next()) {
          jbd_rec.fetchResult(jbd_rs);
          // A row no larger than what remains moves whole, and its units come off the remaining
          // amount.
          if (fsutil.le(jbd_rec.getUnit(), change_unit)) {
            jbd_rec.setOrderseqno(keepseq);
            updateOrderseqno(conn, jbd_rec.getOrderseqno(), _orderno,
                _orderseqno, _confirmno, _xchgmkt);
            change_unit = change_unit.subtract(jbd_rec.getUnit());
          } else {
            jbd_rec.setUnit(jbd_rec.getUnit().subtract(change_unit));
            updateUnit(conn, jbd_rec.getUnit(), _orderno, _orderseqno,
                _confirmno, _xchgmkt);
            jbd_rec.setOrderseqno(keepseq);
            jbd_rec.setUnit(change_unit);
            jbd_rec.insert(conn);
            break;
          }
        }
        jbd_rs.close();
      } else if (fsutil.eq(MoveAllConfirm, "1")) {
        // Whole-confirm move: all jbd rows of the confirm are renumbered at once and its jtrc rows
        // take the new account triple; the partial branch leaves jtrc untouched.
        updateOrderseqno(conn, keepseq, _orderno, _orderseqno, _confirmno,
            _xchgmkt);
        updateJTR2(conn, jbo_rec.getCustacct(), jbo_rec.getCustcode(),
            jbo_rec.getAccount(), _orderno, _orderseqno, _confirmno, _xchgmkt);
      }
      // The source sequence is logged again, writing no jbo row if it was deleted, and keepseq is
      // logged for the first time, all under the same lseqno.
      log_changejbo(conn, _xchgmkt, _orderno, _orderseqno, lseqno, "0", _msg,
          logtime);
      log_changejbd(conn, _xchgmkt, _orderno, _orderseqno, lseqno, "0", _msg,
          logtime);
      log_changejbo(conn, _xchgmkt, _orderno, keepseq, lseqno, "0", _msg,
          logtime);
      log_changejbd(conn, _xchgmkt, _orderno, keepseq, lseqno, "0", _msg,
          logtime);
    }
    rs_jbo.close();
  }

  /**
   * fetchVersion
   * @return String
   */
  @Override
  public String fetchVersion() {
    // Appends this class and its revision marker to the parent's version text.
    return (new StringBuilder()).append(super.fetchVersion()).append(
        com.fs.sba.postlib.SBTP010S3.class).append(
        "=$Revision: FS-20131218-103040 $\n").toString();
  }

  /**
   * @param conn
   * @param _ps
   * @throws Exception
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    // PS is read by changeAccountCode, changeConfirmno and the log methods, so this must run
    // before them; alib is rebuilt here with the GlobalBean.
    PS = _ps;
    alib = new AccountLibrary(getGlobal());
    prepareTCC2(conn);
  }

  /**
   * Record Log jbd
   * @param conn
   * @param _xchgmkt
   * @param _orderno
   * @param _orderseqno
   * @param _seqno
   * @param _oldflag
   * @param _remark
   * @param _logtime
   * @throws Exception
   */
  public void log_changejbd(Connection conn, String _xchgmkt, int _orderno,
      int _orderseqno, String _seqno, String _oldflag, String _remark,
      Timestamp _logtime) throws Exception {
    // One ljbd row is written per jbd row of the sequence, copied through retain and stamped with
    // the log fields below.
    JBDContent jbd_rec = new JBDContent();
    jbd_rec.init(getGlobal());
    LJBDContent ljbd_rec = new LJBDContent();
    ljbd_rec.init(getGlobal());
    // "2" is recorded as "1", so that value never reaches the log from this path.
    if (fsutil.eq(_oldflag, "2")) {
      _oldflag = "1";
    }
    ResultSet rs_jbd = selectJBD(conn, _orderno, _orderseqno, _xchgmkt);
    while (rs_jbd.next()) {
      jbd_rec.fetchResult(rs_jbd);
      ljbd_rec.retain(jbd_rec);
      ljbd_rec.setPostconfirmdate(jbd_rec.getPostconfirmdate());
      ljbd_rec.setLoguserid("9999999999");
      ljbd_rec.setLoguserbranch(getUserbranch());
      ljbd_rec.setLogsysdate(_logtime);
      ljbd_rec.setLogprogname("Post Trade Phase I");
      ljbd_rec.setLogeditdate(PS.KNDATE);
      ljbd_rec.setLogaction("P");
      // _seqno must be all digits, or parseInt throws and no log row is written.
      ljbd_rec.setLogseqno(Integer.parseInt(_seqno));
      ljbd_rec.setLogoldflag(_oldflag);
      ljbd_rec.insert(conn);
    }
    rs_jbd.close();
  }

  /**
   * Record Log jbo
   * @param conn
   * @param _xchgmkt
   * @param _orderno
   * @param _orderseqno
   * @param _seqno
   * @param _oldflag
   * @param _remark
   * @param _logtime
   * @throws Exception
   */
  public void log_changejbo(Connection conn, String _xchgmkt, int _orderno,
      int _orderseqno, String _seqno, String _oldflag, String _remark,
      Timestamp _logtime) throws Exception {
    JBOContent jbo_rec = new JBOContent();
    jbo_rec.init(getGlobal());
    LJBOContent ljbo_rec = new LJBOContent();
    ljbo_rec.init(getGlobal());
    if (fsutil.eq(_oldflag, "2")) {
      _oldflag = "1";
    }
    ResultSet rs_jbo = selectJBO(conn, _orderno, _orderseqno, _xchgmkt);
    // Unlike log_changejbd, only the first matching jbo row is logged, and a missing row, such as
    // one just deleted, writes nothing.
    if (rs_jbo != null && rs_jbo.next()) {
      jbo_rec.fetchResult(rs_jbo);
      ljbo_rec.retain(jbo_rec);
      ljbo_rec.setLoguserid("9999999999");
      ljbo_rec.setLoguserbranch(getUserbranch());
      ljbo_rec.setLogsysdate(_logtime);
      ljbo_rec.setLogprogname("Post Trade Phase I");
      ljbo_rec.setLogeditdate(PS.KNDATE);
      ljbo_rec.setLogaction("P");
      ljbo_rec.setLogseqno(Integer.parseInt(_seqno));
      ljbo_rec.setLogoldflag(_oldflag);
      ljbo_rec.insert(conn);
    }
    rs_jbo.close();
  }
}
