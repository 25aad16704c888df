package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.DBLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * The Class SBRP512S1.程式查詢 證券昨日餘額(MCSN(BU-SE-CUSTCODE-SHARECODE))
 * 證券今日買入(MCSD(BU-CUSTCODE-SHARECODE)) 證券今日賣出
 * (MCSD(SE-CUSTCODE-SHARECODE))的落帳命令參數設定(TGLC),依此 設定logic產生借貸(MGL),傳票(MGLD)
 */
public class SBRP512S1 extends SBAPostUnit {

	/** The g_ zero. */
	private BigDecimal G_ZERO = BigDecimal.ZERO; // = 0

	/** The kn0001. */
	private KN0001 kn0001 = new KN0001();

	/** The sbrp599. */
	private SBRP599S1 sbrp599 = new SBRP599S1();

	/** The g_ portonlytrade. */
	private String G_PORTONLYTRADE;

	/**
	 * Instantiates a new sbrp512 s1.
	 */
	public SBRP512S1() {
		// A null GlobalBean is passed through. initial must run later to bind the helpers to a
		// global.
		this(null);
	}

	/**
	 * Instantiates a new sbrp512 s1.
	 * 
	 * @param g
	 *            the g
	 */
	public SBRP512S1(GlobalBean g) {
		// "SBRP512S1" is the program name given to the base unit. initial passes it on to sbrp599
		// through getProgname.
		super("SBRP512S1");
		// set global
		setGlobalBean(g);
	}

	/**
	 * C_ sel tglc1.程式抓取參數設定檔(TGLC)
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _mastertbl
	 *            the _mastertbl
	 * @param _custbranch
	 *            the _custbranch
	 * @return the result set
	 * @throws Exception
	 *             the exception
	 */
	private ResultSet C_SelTGLC1(Connection conn, String _mastertbl,
			String _custbranch) throws Exception {
		// The 'X' literal in the query is the branch wildcard that chk_filter1 also honours for
		// every other TGLC column.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from tglc ");
		knsql.append(" where s_mastertbl = ?s_mastertbl  ");
		knsql.append(" and (s_custbranch = ?s_custbranch or s_custbranch = 'X') ");
		knsql.setParameter("s_mastertbl", _mastertbl);
		knsql.setParameter("s_custbranch", _custbranch);

		// The result set is owned and closed by the caller.
		return knsql.executeQuery(conn);
	}

	/**
	 * Chk_filter1.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param _pdate
	 *            the _pdate
	 * @return true, if successful
	 * @throws Exception
	 *             the exception
	 */
	private boolean chk_filter1(Connection conn, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, String _subledger, String _custtype,
			String _branch, String _mktid, String _teamid, String _xchgmkt,
			Date _pdate) throws Exception {

		// A TGLC row matches only if every listed column either contains the value (isInset) or is
		// exactly 'X'. One failing column rejects the row, and nothing is posted for it.
		String _settleid = "";
		String _sharetype = "";
		boolean _result = false;
		// The settle id is looked up by customer as of the posting date, so the same customer can
		// match different TGLC rows on different dates.
		_settleid = kn0001.kn_cust_settleid(conn, Lr_MCSD.getCustcode(), _pdate);
		// Both lookups run on every call, before any column is compared, so each TGLC row costs
		// two lookups even when it is rejected.
		_sharetype = kn0001.kn_share_sharetype(conn, Lr_MCSD.getSharecode());

		Trace.debug("Lr_TGLC :" + Lr_TGLC);

		// Example: a row with custbranch 'X', custtype containing the customer type and every
		// other column 'X' matches every record of that type. The team column is checked through
		// sbrp599.chk_teamid instead of isInset, with the TGLC value passed first.
		if ((butil.isInset(_branch, Lr_TGLC.getCustbranch()) || "X"
				.equals(Lr_TGLC.getCustbranch()))
				&& (butil.isInset(_custtype, Lr_TGLC.getCusttype()) || "X"
						.equals(Lr_TGLC.getCusttype()))
				&& (butil.isInset(Lr_MCSD.getCustacct(), Lr_TGLC.getCustacct()) || "X"
						.equals(Lr_TGLC.getCustacct()))
				&& (butil.isInset(Lr_MCSD.getCustcode(), Lr_TGLC.getCustcode()) || "X"
						.equals(Lr_TGLC.getCustcode()))
				&& (butil.isInset(_mktid, Lr_TGLC.getMktid()) || "X"
						.equals(Lr_TGLC.getMktid()))
				&& (butil.isInset(_settleid, Lr_TGLC.getSettleid()) || "X"
						.equals(Lr_TGLC.getSettleid()))
				&& (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), _teamid) || "X"
						.equals(Lr_TGLC.getTeamid()))
				&& (butil.isInset(_subledger, Lr_TGLC.getSubledger()) || "X"
						.equals(Lr_TGLC.getSubledger()))
				&& (butil.isInset(_sharetype, Lr_TGLC.getSharetype()) || "X"
						.equals(Lr_TGLC.getSharetype()))
				&& (butil.isInset(_xchgmkt, Lr_TGLC.getXchgmkt()) || "X"
						.equals(Lr_TGLC.getXchgmkt()))
		) {

			_result = true;
		} else {

			_result = false;
		}

		Trace.debug("chk_filter1 :" + _result);

		return _result;
	}

	/**
	 * Brp512_post_ bupo rtamt.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_BUPORTAMT(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// BUPORTAMT is dispatched here only with a nonzero amount. Document type, date, number and
		// purpose come from the in side of the MCSD row.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			// The MGL total is updated before the MGLD line is inserted, with the same amount, the
			// "0" flag and the posting date passed twice. When the filter rejects the row, neither
			// is written.
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Brp512_post_ bupo rtavgcost.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_BUPORTAVGCOST(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// BUPORTAVGCOST is dispatched here only with a nonzero amount. Document fields come from
		// the in side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Brp512_post_ bupo rtavggl.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_BUPORTAVGGL(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// BUPORTAVGGL is dispatched here only with a nonzero amount, which may be negative.
		// Document fields come from the in side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Brp512_post_ bupo rtcost.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_BUPORTCOST(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// BUPORTCOST is dispatched here only with a nonzero amount. Document fields come from the
		// in side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Brp512_post_ bupo rtgl.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_BUPORTGL(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// BUPORTGL is dispatched here only with a nonzero amount, which may be negative. Document
		// fields come from the in side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Brp512_post_ seport amt.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_SEPORTAMT(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// SEPORTAMT is dispatched here only with a nonzero amount. Type, date, number and purpose
		// come from the out side of the MCSD row.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			// Out-side postings pass outtype, outdate and outno in the positions that in-side
			// postings fill with intype, indate and inno.
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Brp512_post_ seport avgcost.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_SEPORTAVGCOST(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// SEPORTAVGCOST is dispatched here only with a nonzero amount. Document fields come from
		// the out side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Brp512_post_ seport avggl.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_SEPORTAVGGL(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// SEPORTAVGGL is dispatched here only with a nonzero amount, which may be negative.
		// Document fields come from the out side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Brp512_post_ seport cost.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_SEPORTCOST(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// SEPORTCOST is dispatched here only with a nonzero amount. Document fields come from the
		// out side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Brp512_post_ seport gl.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void brp512_post_SEPORTGL(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// SEPORTGL is dispatched here only with a nonzero amount, which may be negative. Document
		// fields come from the out side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Chk_command_mcsd.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param _mastertbl
	 *            the _mastertbl
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void chk_command_mcsd(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, String _mastertbl,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// A single TGLCContent is reused for every row fetched below.
		TGLCContent Lr_TGLC = new TGLCContent();
		// Every amount starts at zero. Any case the branches below do not set is either posted as
		// zero or skipped by the zero checks in the dispatch.
		BigDecimal paidamt = G_ZERO;
		BigDecimal unpaidamt = G_ZERO;
		BigDecimal secost = G_ZERO;
		BigDecimal seint = G_ZERO;
		BigDecimal segain = G_ZERO;
		BigDecimal seloss = G_ZERO;
		BigDecimal senetgain = G_ZERO;
		BigDecimal senetloss = G_ZERO;
		BigDecimal totcost = G_ZERO;
		BigDecimal buportamt = G_ZERO;
		BigDecimal buportcost = G_ZERO;
		BigDecimal seportamt = G_ZERO;
		BigDecimal seportcost = G_ZERO;
		BigDecimal buportgl = G_ZERO;
		BigDecimal seportgl = G_ZERO;
		BigDecimal buportavgcost = G_ZERO;
		BigDecimal seportavgcost = G_ZERO;
		BigDecimal buportavggl = G_ZERO;
		BigDecimal seportavggl = G_ZERO;
		BigDecimal seportgain = G_ZERO;
		BigDecimal seportloss = G_ZERO;
		BigDecimal seportavggain = G_ZERO;
		BigDecimal seportavgloss = G_ZERO;
		BigDecimal buportgain = G_ZERO;
		BigDecimal buportloss = G_ZERO;
		BigDecimal buportavggain = G_ZERO;
		BigDecimal buportavgloss = G_ZERO;

		Trace.debug("Lr_MCSD :" + Lr_MCSD);

		// Only custacct "3" or "4", with inseqno 1 and an in date equal to the posting date,
		// yields nonzero BUPAMTC/BUDAMTC amounts. Otherwise both stay zero. The split is inamt
		// minus paidamt: inamt 1000 with paidamt 600 gives paidamt 600 and unpaidamt 400.
		if (("3".equals(Lr_MCSD.getCustacct()) || "4".equals(Lr_MCSD
				.getCustacct()))
				&& Lr_MCSD.getInseqno() == 1 && fsutil.eq(Lr_MCSD.getIndate(), _pdate)) {

			Trace.debug("in if.....");
			paidamt = Lr_MCSD.getPaidamt();
			unpaidamt = fsutil
					.minus(Lr_MCSD.getInamt(), Lr_MCSD.getPaidamt());

			Trace.debug("paidamt[" + paidamt + "]  unpaidamt[" + unpaidamt
					+ "]");
		}

		Trace.debug("G_PORTONLYTRADE : " + G_PORTONLYTRADE);

		// 僅回報交易單位時,以下行為會影響當日損益
		if ("5".equals(_custtype)) {
			// Custtype "5" only. When PORTONLYTRADE is "1", the in side counts only if its type is
			// "BU" and its in date is the posting date. Any other value, including null before
			// ebarp512_optimization runs, needs only the in date to match.
			if (("1".equals(G_PORTONLYTRADE) && fsutil.eq(Lr_MCSD.getIndate(), _pdate) && "BU"
					.equals(Lr_MCSD.getIntype()))
					|| (!"1".equals(G_PORTONLYTRADE) && fsutil.eq(
							Lr_MCSD.getIndate(), _pdate))) {

				// 當日沖回-->將匯率增損視為買進服收入
				// buportamt 帳面價格
				if (fsutil.le(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate())
						&& Lr_MCSD.getOutdate() != null) {

					// Reached when an out date exists and the in date is on or before it, so the
					// matched in amount is used.
					buportamt = Lr_MCSD.getMatinamtmake();
				}
				else if (Lr_MCSD.getOutdate() == null) {

					// Reached when there is no out date, so the full in amount is used. A non-null
					// out date with the in date after it falls to the branch below.
					buportamt = Lr_MCSD.getInamtmake();
				}
				// 今日買入隔日沖回,計算 帳面沖回視為賣出,市價 = 昨日市價, 價差分別入匯兌損益 與 帳面市價差異,另將今日市價與當日入帳入帳值視為賣出 與
				// 沖回入帳差異
				else if (fsutil.gt(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate())
						&& Lr_MCSD.getOutdate() != null) {

					buportcost = Lr_MCSD.getMatoutamtmake();
					buportgl = fsutil.minus(Lr_MCSD.getMatoutamtmake(),
							Lr_MCSD.getMatinamtmake());
					buportavgcost = Lr_MCSD.getMatoutamtmake();
					buportavggl = fsutil.minus(Lr_MCSD.getMatoutamtmake(),
							Lr_MCSD.getMatcost());

					buportgain = fsutil.minus(Lr_MCSD.getMatoutamtmake(),
							Lr_MCSD.getMatinamtmake());
					buportloss = fsutil.minus(Lr_MCSD.getMatinamtmake(),
							Lr_MCSD.getMatoutamtmake());
					buportavggain = fsutil.minus(Lr_MCSD.getMatoutamtmake(),
							Lr_MCSD.getMatcost());
					buportavgloss = fsutil.minus(Lr_MCSD.getMatcost(),
							Lr_MCSD.getMatoutamtmake());
				}
			}

			// 帳面價格
			if (("1".equals(G_PORTONLYTRADE) && fsutil.eq(Lr_MCSD.getOutdate(), _pdate) && "SE"
					.equals(Lr_MCSD.getOuttype()))
					|| (!"1".equals(G_PORTONLYTRADE) && fsutil.eq(
							Lr_MCSD.getOutdate(), _pdate))) {

				// 當日沖回-->將匯率增損視為賣出損益
				if (fsutil.lt(Lr_MCSD.getOutdate(), Lr_MCSD.getIndate())
						&& Lr_MCSD.getIndate() != null) {
					// Out date before the in date, with an in date present, takes the matched out
					// amount.
					seportamt = Lr_MCSD.getMatoutamtmake();
				}
				// 今日賣出隔日沖回,計算 帳面沖回視為買進,市價 = 昨日市價, 價差分別入匯兌損益 與 帳面市價差異,另將今日市價與當日入帳值視為賣出 與
				// 沖回入帳差異
				else if (Lr_MCSD.getIndate() == null) {

					// With no in date, seportamt takes outamtmake. A non-null in date on or before
					// the out date falls to the branch below.
					seportamt = Lr_MCSD.getOutamtmake();
				} else if (fsutil.ge(Lr_MCSD.getOutdate(), Lr_MCSD.getIndate())
						&& Lr_MCSD.getIndate() != null) {

					seportcost = Lr_MCSD.getMatinamtmake();
					seportgl = fsutil.minus(Lr_MCSD.getMatoutamtmake(),
							Lr_MCSD.getMatinamtmake());

					seportavgcost = Lr_MCSD.getMatcost();
					seportavggl = fsutil.minus(Lr_MCSD.getMatoutamtmake(),
							Lr_MCSD.getMatcost());

					seportgain = fsutil.minus(Lr_MCSD.getMatoutamtmake(),
							Lr_MCSD.getMatinamtmake());
					seportloss = fsutil.minus(Lr_MCSD.getMatinamtmake(),
							Lr_MCSD.getMatoutamtmake());
					seportavggain = fsutil.minus(Lr_MCSD.getMatoutamtmake(),
							Lr_MCSD.getMatcost());
					seportavgloss = fsutil.minus(Lr_MCSD.getMatcost(),
							Lr_MCSD.getMatoutamtmake());
				}
			}
		}

		// Disposal amounts apply only to custtype other than "5" whose out date is the posting
		// date, so custtype "5" never gets SECOST/SEGAIN/SENET values. Example: matinamt 1000 and
		// matpaidamt 200 give secost 800. With matoutamt 900 the result is segain 100; with
		// mataccumint 50, totcost is 850 and senetgain 50.
		if (fsutil.eq(Lr_MCSD.getOutdate(), _pdate) && !"5".equals(_custtype)) { // 處置
			secost = fsutil.minus(Lr_MCSD.getMatinamt(),
					Lr_MCSD.getMatpaidamt());
			seint = Lr_MCSD.getMataccumint();
			// Strictly greater goes to gain. An equal out amount falls to the loss branch and
			// yields seloss 0, so exactly one of segain/seloss can be nonzero.
			if (fsutil.gt(Lr_MCSD.getMatoutamt(), secost)) {
				segain = fsutil.minus(Lr_MCSD.getMatoutamt(), secost);
			} else {
				seloss = fsutil.minus(secost, Lr_MCSD.getMatoutamt());
			}
			// Net result includes accumulated interest. Example: secost 800, seint 50, matoutamt
			// 820 gives segain 20 but senetloss 30.
			totcost = fsutil.add(secost, seint);
			if (fsutil.gt(Lr_MCSD.getMatoutamt(), totcost)) {
				senetgain = fsutil.minus(Lr_MCSD.getMatoutamt(), totcost);
			} else {
				senetloss = fsutil.minus(totcost, Lr_MCSD.getMatoutamt());
			}
		}

		// Returns rows for this master table whose branch is either the given branch or the 'X'
		// wildcard. A branch-specific row and a wildcard row for the same command are both posted
		// if both pass chk_filter1.
		ResultSet rs = C_SelTGLC1(conn, _mastertbl, _branch);
		try {

		if (rs != null) {
			while (rs.next()) {
				// One TGLCContent is refilled from each row. Its fields from the previous row are
				// overwritten before dispatch.
				Lr_TGLC.fetchResult(rs);
				Trace.debug("............Lr_TGLC.getCommand() : "
						+ Lr_TGLC.getCommand());
				if ("BUPAMTC".equals(Lr_TGLC.getCommand())) {
					post_BUPAMTC(conn, _pdate, _subledger, _custtype, _branch,
							_mktid, _teamid, _xchgmkt, Lr_TGLC, Lr_MCSD,
							paidamt);
				} else if ("BUDAMTC".equals(Lr_TGLC.getCommand())) {
					post_BUDAMTC(conn, _pdate, _subledger, _custtype, _branch,
							_mktid, _teamid, _xchgmkt, Lr_TGLC, Lr_MCSD,
							unpaidamt);
				} else if ("BUPORTAMT".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(buportamt, G_ZERO)) {
					// Only a nonzero buportamt reaches here. A zero value drops through the
					// remaining names without matching, so the row posts nothing.
					brp512_post_BUPORTAMT(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, buportamt);
				} else if ("BUPORTCOST".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(buportcost, G_ZERO)) {
					brp512_post_BUPORTCOST(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, buportcost);
				} else if ("BUPORTGL".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(buportgl, G_ZERO)) {
					brp512_post_BUPORTGL(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, buportgl);
				} else if ("BUPORTAVGCOST".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(buportavgcost, G_ZERO)) {
					brp512_post_BUPORTAVGCOST(conn, _pdate, _subledger,
							_custtype, _branch, _mktid, _teamid, _xchgmkt,
							Lr_TGLC, Lr_MCSD, buportavgcost);
				} else if ("BUPORTAVGGL".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(buportavggl, G_ZERO)) {
					brp512_post_BUPORTAVGGL(conn, _pdate, _subledger,
							_custtype, _branch, _mktid, _teamid, _xchgmkt,
							Lr_TGLC, Lr_MCSD, buportavggl);
				} else if ("SECOST".equals(Lr_TGLC.getCommand())) {
					post_SECOST(conn, _pdate, _subledger, _custtype, _branch,
							_mktid, _teamid, _xchgmkt, Lr_TGLC, Lr_MCSD,
							secost);
				} else if ("SEINT".equals(Lr_TGLC.getCommand())) {
					post_SEINT(conn, _pdate, _subledger, _custtype, _branch,
							_mktid, _teamid, _xchgmkt, Lr_TGLC, Lr_MCSD, seint);
				} else if ("SEGAIN".equals(Lr_TGLC.getCommand())) {
					post_SEGAIN(conn, _pdate, _subledger, _custtype, _branch,
							_mktid, _teamid, _xchgmkt, Lr_TGLC, Lr_MCSD,
							segain);
				} else if ("SELOSS".equals(Lr_TGLC.getCommand())) {
					post_SELOSS(conn, _pdate, _subledger, _custtype, _branch,
							_mktid, _teamid, _xchgmkt, Lr_TGLC, Lr_MCSD,
							seloss);
				} else if ("SENETGAIN".equals(Lr_TGLC.getCommand())) {
					post_SENETGAIN(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, senetgain);
				} else if ("SENETLOSS".equals(Lr_TGLC.getCommand())) {
					post_SENETLOSS(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, senetloss);
				} else if ("SEPORTAMT".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(seportamt, G_ZERO)) {
					brp512_post_SEPORTAMT(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, seportamt);
				} else if ("SEPORTCOST".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(seportcost, G_ZERO)) {
					brp512_post_SEPORTCOST(conn, _pdate, _subledger,
							_custtype, _branch, _mktid, _teamid, _xchgmkt,
							Lr_TGLC, Lr_MCSD, seportcost);
				} else if ("SEPORTGL".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(seportgl, G_ZERO)) {
					brp512_post_SEPORTGL(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, seportgl);
				} else if ("SEPORTAVGCOST".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(seportavgcost, G_ZERO)) {
					brp512_post_SEPORTAVGCOST(conn, _pdate, _subledger,
							_custtype, _branch, _mktid, _teamid, _xchgmkt,
							Lr_TGLC, Lr_MCSD, seportavgcost);
				} else if ("SEPORTAVGGL".equals(Lr_TGLC.getCommand())
						&& !fsutil.eq(seportavggl, G_ZERO)) {
					brp512_post_SEPORTAVGGL(conn, _pdate, _subledger,
							_custtype, _branch, _mktid, _teamid, _xchgmkt,
							Lr_TGLC, Lr_MCSD, seportavggl);
				}
				// 證券庫存款項中含非匯率增損及匯率增損部分(當日新增),以便入帳庫存
				else if ("PORTBU".equals(Lr_TGLC.getCommand())) {

					// PORTBU takes matinamtmake straight from the MCSD row, not from a value
					// computed above. It therefore posts for every custtype and date and is not
					// limited to the posting date.
					post_PORTBU(conn, _pdate, _subledger, _custtype, _branch,
							_mktid, _teamid, _xchgmkt, Lr_TGLC, Lr_MCSD,
							Lr_MCSD.getMatinamtmake());
				} else if ("PORTSE".equals(Lr_TGLC.getCommand())) {

					// PORTSE likewise takes matoutamtmake directly, with no date or zero
					// condition.
					post_PORTSE(conn, _pdate, _subledger, _custtype, _branch,
							_mktid, _teamid, _xchgmkt, Lr_TGLC, Lr_MCSD,
							Lr_MCSD.getMatoutamtmake());
				} else if ("SEPORTGAIN".equals(Lr_TGLC.getCommand())
						&& fsutil.gt(seportgain, G_ZERO)) {

					// Gain and loss are the same difference with opposite signs, for example 5 and
					// -5. The greater-than-zero test ensures only the positive side posts.
					post_SEPORTGAIN(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, seportgain);
				} else if ("SEPORTLOSS".equals(Lr_TGLC.getCommand())
						&& fsutil.gt(seportloss, G_ZERO)) {

					post_SEPORTLOSS(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, seportloss);
				} else if ("SEPORTAVGGAIN".equals(Lr_TGLC.getCommand())
						&& fsutil.gt(seportavggain, G_ZERO)) {

					post_SEPORTAVGGAIN(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, seportavggain);
				} else if ("SEPORTAVGLOSS".equals(Lr_TGLC.getCommand())
						&& fsutil.gt(seportavgloss, G_ZERO)) {

					post_SEPORTAVGLOSS(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, seportavgloss);
				} else if ("BUPORTGAIN".equals(Lr_TGLC.getCommand())
						&& fsutil.gt(buportgain, G_ZERO)) {

					post_BUPORTGAIN(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, buportgain);
				} else if ("BUPORTLOSS".equals(Lr_TGLC.getCommand())
						&& fsutil.gt(buportloss, G_ZERO)) {

					post_BUPORTLOSS(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, buportloss);
				} else if ("BUPORTAVGGAIN".equals(Lr_TGLC.getCommand())
						&& fsutil.gt(buportavggain, G_ZERO)) {

					post_BUPORTAVGGAIN(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, buportavggain);
				} else if ("BUPORTAVGLOSS".equals(Lr_TGLC.getCommand())
						&& fsutil.gt(buportavgloss, G_ZERO)) {

					post_BUPORTAVGLOSS(conn, _pdate, _subledger, _custtype,
							_branch, _mktid, _teamid, _xchgmkt, Lr_TGLC,
							Lr_MCSD, buportavgloss);

				}

			}
		}
		} finally {
			// The caller closes the result set from C_SelTGLC1 once every TGLC row has been
			// dispatched, or when a posting throws.
			rs.close();
		}
	}

	/**
	 * Loads the PORTONLYTRADE setting, defaulting to "0" when it is not set.
	 */
	public void ebarp512_optimization(Connection conn, Date _pdate)
			throws Exception {

		// 抓取僅回報交易單位參數
		G_PORTONLYTRADE = dblib.getTCC2String(conn, "PORTONLYTRADE", "GL",
				_pdate);

		// A null or blank setting becomes "0". Every value except "1" follows the unrestricted
		// path in chk_command_mcsd.
		if ((G_PORTONLYTRADE == null) || G_PORTONLYTRADE.trim().equals("")) {
			G_PORTONLYTRADE = "0";
		}
	}

	/**
	 * Fetch version.
	 */
	@Override
	public String fetchVersion() {
		// Concatenating the Class object inserts its toString form, "class " followed by the
		// qualified name, before the revision text.
		return super.fetchVersion() + SBRP512S1.class
				+ "=$Revision: FS-20131218-103040 $\n";
	}

	/**
	 * Initial.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _ps
	 *            the _ps
	 * @throws Exception
	 *             the exception
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {

		// Must run before any posting. The kn0001 and sbrp599 instances created at field
		// initialisation are replaced here with ones bound to the current global.
		PS = _ps;
		
		// Create DBLibrary Instance
		dblib = new DBLibrary(getGlobal());

		kn0001 = new KN0001(getGlobal());
		// obtain is called before initial on each helper, so the helper has this unit's context
		// when its own initial runs.
		kn0001.obtain(this);
		kn0001.initial(conn, PS);

		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		// The program name, user, user branch and post date are copied from this unit at this
		// point. They must already be set on this unit when initial is called, because later
		// changes are not passed on.
		sbrp599.setProgname(getProgname());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);
	}

	/**
	 * Post_ budamtc.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_BUDAMTC(Connection conn, Date _pdate, String _subledger,
			String _custtype, String _branch, String _mktid, String _teamid,
			String _xchgmkt, TGLCContent Lr_TGLC, MCSDContent Lr_MCSD,
			BigDecimal _amt) throws Exception {

		// Receives unpaidamt, which is zero unless the custacct "3"/"4" first-sequence case
		// applies. It still posts at zero when the filter passes.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Post_ bupamtc.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_BUPAMTC(Connection conn, Date _pdate, String _subledger,
			String _custtype, String _branch, String _mktid, String _teamid,
			String _xchgmkt, TGLCContent Lr_TGLC, MCSDContent Lr_MCSD,
			BigDecimal _amt) throws Exception {

		// Receives paidamt under the same rule as BUDAMTC, including posting a zero amount.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Post_ bupo rtavggain.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_BUPORTAVGGAIN(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// Reached only with a strictly positive amount. Type, date and number come from the in
		// side; purpose comes from getOutpurpose.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Post_ bupo rtavgloss.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_BUPORTAVGLOSS(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// Reached only with a strictly positive amount. Document keys come from the in side;
		// purpose comes from the out side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Post_ bupo rtgain.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_BUPORTGAIN(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// Reached only with a strictly positive amount. Document keys come from the in side;
		// purpose comes from the out side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Post_ bupo rtloss.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_BUPORTLOSS(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// Reached only with a strictly positive amount. Document keys come from the in side;
		// purpose comes from the out side.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(),
					_xchgmkt);

		}
	}

	/**
	 * Post_ portbu.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_PORTBU(Connection conn, Date _pdate, String _subledger,
			String _custtype, String _branch, String _mktid, String _teamid,
			String _xchgmkt, TGLCContent Lr_TGLC, MCSDContent Lr_MCSD,
			BigDecimal _amt) throws Exception {

		// Posts matinamtmake for every PORTBU row that passes the filter, with in-side document
		// fields.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
					_branch, _custtype, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _mktid, _teamid, _subledger, " ",
					" ", " ", " ", Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose(),
					_xchgmkt);
		}
	}

	/**
	 * Post_ portse.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_PORTSE(Connection conn, Date _pdate, String _subledger,
			String _custtype, String _branch, String _mktid, String _teamid,
			String _xchgmkt, TGLCContent Lr_TGLC, MCSDContent Lr_MCSD,
			BigDecimal _amt) throws Exception {

		// Posts matoutamtmake for every PORTSE row that passes the filter, with out-side document
		// fields.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ secost.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SECOST(Connection conn, Date _pdate, String _subledger,
			String _custtype, String _branch, String _mktid, String _teamid,
			String _xchgmkt, TGLCContent Lr_TGLC, MCSDContent Lr_MCSD,
			BigDecimal _amt) throws Exception {

		// Receives secost, which is matinamt minus matpaidamt on a disposal date and zero
		// otherwise. It posts even at zero.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ segain.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SEGAIN(Connection conn, Date _pdate, String _subledger,
			String _custtype, String _branch, String _mktid, String _teamid,
			String _xchgmkt, TGLCContent Lr_TGLC, MCSDContent Lr_MCSD,
			BigDecimal _amt) throws Exception {

		// Receives segain, which is zero whenever the out amount does not exceed cost.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ seint.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SEINT(Connection conn, Date _pdate, String _subledger,
			String _custtype, String _branch, String _mktid, String _teamid,
			String _xchgmkt, TGLCContent Lr_TGLC, MCSDContent Lr_MCSD,
			BigDecimal _amt) throws Exception {

		// Receives accumulated interest on a disposal date, otherwise zero.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ seloss.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SELOSS(Connection conn, Date _pdate, String _subledger,
			String _custtype, String _branch, String _mktid, String _teamid,
			String _xchgmkt, TGLCContent Lr_TGLC, MCSDContent Lr_MCSD,
			BigDecimal _amt) throws Exception {

		// Receives seloss, which is zero when the out amount exceeds cost or equals it.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ senetgain.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SENETGAIN(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// Receives senetgain, measured against cost plus interest.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ senetloss.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SENETLOSS(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// Receives senetloss, measured against cost plus interest.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ seport avggain.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SEPORTAVGGAIN(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {
		// Reached only with a strictly positive amount, using out-side document fields.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ seport avgloss.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SEPORTAVGLOSS(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// Reached only with a strictly positive amount, using out-side document fields.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ seport gain.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SEPORTGAIN(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// Reached only with a strictly positive amount, using out-side document fields.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

	/**
	 * Post_ seport loss.
	 * 
	 * @param conn
	 *            the DB connection
	 * @param _pdate
	 *            the _pdate
	 * @param _subledger
	 *            the _subledger
	 * @param _custtype
	 *            the _custtype
	 * @param _branch
	 *            the _branch
	 * @param _mktid
	 *            the _mktid
	 * @param _teamid
	 *            the _teamid
	 * @param Lr_TGLC
	 *            the lr_ tglc
	 * @param Lr_MCSD
	 *            the lr_ mcsd
	 * @param _amt
	 *            the _amt
	 * @throws Exception
	 *             the exception
	 */
	public void post_SEPORTLOSS(Connection conn, Date _pdate,
			String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _xchgmkt, TGLCContent Lr_TGLC,
			MCSDContent Lr_MCSD, BigDecimal _amt) throws Exception {

		// Reached only with a strictly positive amount, using out-side document fields.
		if (chk_filter1(conn, Lr_TGLC, Lr_MCSD, _subledger, _custtype, _branch,
				_mktid, _teamid, _xchgmkt, _pdate)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
					Lr_MCSD.getOuttype(), Lr_MCSD.getOutdate(),
					Lr_MCSD.getOutno(), _branch, _custtype,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _mktid,
					_teamid, _subledger, " ", " ", " ", " ",
					Lr_MCSD.getSharecode(),
					Lr_MCSD.getOutpurpose(), _xchgmkt);
		}
	}

}
