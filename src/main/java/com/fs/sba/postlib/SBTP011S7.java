/*
 * Builds deposit records for short sells. It reads the day's sell-outs from mcsd and groups them
 * by customer account, customer code and share. It writes one JSS header per group and one JSM
 * line per sell. initial must run first to set PS, whose repost flag narrows the query to one key
 * and puts repost details on each header. A header is inserted only when its group closes, so its
 * short unit total equals the sum of its lines.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.JSMContent;
import com.fs.dev.smart.db.JSSContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBTP011S7 extends SBAPostUnit {
	
	private GenerateRefer grefer = GenerateRefer.getInstance();
	/**
	 * Reference type set on every generated JSS header and passed to the ref number generator.
	 */
	private String        G_deposit_reftype = "DS";
	private BigDecimal    G_zero = BigDecimal.ZERO;
	
	/**
	 * Passes a null GlobalBean; records built later call init with whatever getGlobal returns.
	 */
	public SBTP011S7() {
		this(null);
	}
	public SBTP011S7(GlobalBean global){
		super("SBTP011S7");
		setGlobalBean(global);
	}
	/**
	 * Selects sell-outs on _pdate that have positive out units, out type SE or EW and no in type,
	 * for customers whose custodian flag is not 1.
	 */
	private ResultSet C_SelMCSD1(Connection conn,Date _pdate,String _custacct,String _custcode,String _sharecode)throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select a.* ");
		knsql.append("  from mcsd a,vtcustinfo b ");
		knsql.append(" where s_intype is null ");
		knsql.append("   and s_outdate = ?s_outdate ");
		knsql.append("   and s_outunit > 0 ");
		knsql.append("   and s_outtype in ('SE','EW') ");
		knsql.append("   and a.s_custcode = b.v_custcode  ");
		knsql.append("   and b.v_custodianflag <> '1'  ");
		// In a repost only the given account, customer and share are selected; otherwise the three
		// arguments are ignored.
		if (PS.KN_REPOST!=0){
			knsql.append(" and s_custacct  = ?s_custacct ");
			knsql.append(" and s_custcode  = ?s_custcode ");
			knsql.append(" and s_sharecode = ?s_sharecode ");	
			knsql.setParameter("s_custacct" ,_custacct);
			knsql.setParameter("s_custcode" ,_custcode);
			knsql.setParameter("s_sharecode",_sharecode);
		}
		// This ordering keeps each account, customer and share key together, which the group-break
		// logic in main_gendeposit_shortsell relies on.
		knsql.append(" order by s_custacct,s_custcode,s_sharecode ");
		knsql.setParameter("s_outdate",_pdate );
		return knsql.executeQuery(conn);
	}
	private void prepareTCC2(Connection conn) throws Exception {
	}
	/**
	 * Returns true when the kept key is still unset or when account, customer or share differs,
	 * checked in that order, so the first qualifying row always opens a group.
	 */
	private boolean sbtp011_7_checkchange(MCSDContent Keep_MCSD,MCSDContent Lr_MCSD){
		boolean _result;
		
		_result = false;
		if (Keep_MCSD.getCustacct()==null || (! fsutil.eq(Keep_MCSD.getCustacct() ,Lr_MCSD.getCustacct()))){
			_result = true;
		}else{
			if (Keep_MCSD.getCustcode()==null || (! fsutil.eq(Keep_MCSD.getCustcode() ,Lr_MCSD.getCustcode()))){
				_result = true;
			}else{
				if (Keep_MCSD.getSharecode()==null || (! fsutil.eq(Keep_MCSD.getSharecode() ,Lr_MCSD.getSharecode()))){
					_result = true;
				}
			}
		}
		return _result;
	}
	private JSMContent sbtp011_7_mov_mcsd2jsm(MCSDContent Lr_MCSD,JSSContent Lr_JSS,int jsm_counter){
		JSMContent Lr_JSM = new JSMContent();
		Lr_JSM.init(getGlobal());

		Lr_JSM.setSeqno     (jsm_counter);
		Lr_JSM.setMatreftype(Lr_MCSD.getOuttype());
		Lr_JSM.setMatrefdate(Lr_MCSD.getOutdate());
		Lr_JSM.setMatrefno  (Lr_MCSD.getOutno());
		Lr_JSM.setSreftype  (Lr_JSS.getReftype());
		Lr_JSM.setSrefdate  (Lr_JSS.getRefdate());
		Lr_JSM.setSrefno    (Lr_JSS.getRefno());
		Lr_JSM.setSseqno    (1);
		
		Lr_JSM.setNegativeunit(Lr_MCSD.getOutunit());
		// Unit price is total out cost divided by units, to 34 significant digits; a cost of 1500
		// over 100 units gives 15. The query's s_outunit > 0 keeps the divisor nonzero.
		Lr_JSM.setMatprice(Lr_MCSD.getOutcost().divide(Lr_MCSD.getOutunit(), MathContext.DECIMAL128));
		Lr_JSM.setMatunit  (Lr_JSM.getNegativeunit());
		
		Lr_JSM.setContraflag("0");
		return Lr_JSM;
	}
	private JSSContent sbtp011_7_mov_mcsd2jss(Connection refconn,MCSDContent Lr_MCSD,Date _pdate)throws Exception{
		JSSContent Lr_JSS = new JSSContent();
		Lr_JSS.init(getGlobal());

		CustomerLibrary custlib = new CustomerLibrary(getGlobal());
		CustomerNameContent cust = custlib.getCustomerNameInfo(refconn,Lr_MCSD.getCustcode());
		
		Lr_JSS.setReftype       (G_deposit_reftype);
		Lr_JSS.setRefdate       (_pdate);
		// Draws the ref number from the shared generator for type DS and the string form of the
		// posting date.
		Lr_JSS.setRefno         ( grefer.generateRefNo("#####",Lr_JSS.getReftype(),String.valueOf(Lr_JSS.getRefdate())));
		Lr_JSS.setSeqno         (1);
		Lr_JSS.setCusttype      (cust.getCusttype());
		Lr_JSS.setCustacct      (Lr_MCSD.getCustacct());
		Lr_JSS.setCustcode      (Lr_MCSD.getCustcode());
		Lr_JSS.setAccount       (Lr_MCSD.getAccount());
		Lr_JSS.setSharecode     (Lr_MCSD.getSharecode());
		// Starts at zero; the caller sets the group's summed units before the insert.
		Lr_JSS.setShortunit     (G_zero);
		return Lr_JSS;
	}
	@Override
	public String fetchVersion(){
		return super.fetchVersion()+
		(SBTP011S7.class)+"=$Revision: FS-20131218-103040 $"+"\n";
	}
	public void initial(Connection conn,PostSystemValue _ps) throws Exception{
		PS = _ps;
		prepareTCC2(conn);
	}
	public void main_gendeposit_shortsell(Connection conn,Date _pdate,String _custacct,String _custcode, String _sharecode) throws Exception{
		MCSDContent       Lr_MCSD  = new MCSDContent();
		Lr_MCSD.init(getGlobal());
		MCSDContent       Keep_MCSD  = new MCSDContent();
		Keep_MCSD.init(getGlobal());
		JSSContent        Lr_JSS  = new JSSContent();
		Lr_JSS.init(getGlobal());
		JSMContent        Lr_JSM  = new JSMContent();
		Lr_JSM.init(getGlobal());

		int jsm_counter=0;
		
		BigDecimal sum_shortunit = null;
		String l_gendep = null;
		
		ResultSet rs_mcsd = C_SelMCSD1(conn,_pdate,_custacct,_custcode,_sharecode);
		try {
		while(rs_mcsd.next()) {
			Lr_MCSD.fetchResult(rs_mcsd);
			CustomerLibrary custlib = new CustomerLibrary(getGlobal(),Lr_MCSD.getCustcode());
			// Rows for customers whose GENDEPFORSHORT flag is not 1 are skipped without touching
			// the kept key, so they neither open nor close a group.
			l_gendep = custlib.getCustomerFlagString(conn,"EQUITYTRADE","GENDEPFORSHORT",null);
			if (fsutil.eq(l_gendep,"1")){	//Gen Deposit for Short
				if (sbtp011_7_checkchange(Keep_MCSD,Lr_MCSD)){
					// A null kept customer code means no group is open yet, so nothing is flushed
					// for the first qualifying row.
					if (Keep_MCSD.getCustcode()!=null){
						Lr_JSS.setShortunit(sum_shortunit);
						if (PS.KN_REPOST!=0){       //* repost
							Lr_JSS.setReposttype(PS.REPOST_TYPE);
							Lr_JSS.setRepostdate(PS.REPOST_DATE);
							Lr_JSS.setRepostno  (PS.REPOST_NO);
						}else{
							Lr_JSS.setReposttype(null);
							Lr_JSS.setRepostdate(null);
							Lr_JSS.setRepostno(null);
						}	
						Lr_JSS.insert ( conn );
						Lr_JSS.logging( conn ,"A");
					}
					
					// The kept key is taken from the current row, and the sum and line counter
					// restart, so lines are numbered from 1 within each header.
					Keep_MCSD.fetchResult( rs_mcsd );
					jsm_counter = 1;
					sum_shortunit = G_zero;
				    Lr_JSS = sbtp011_7_mov_mcsd2jss(conn,Lr_MCSD,_pdate);
				}
				
				//------------ MATCH SELL ---------------------------
				Lr_JSM = sbtp011_7_mov_mcsd2jsm(Lr_MCSD,Lr_JSS,jsm_counter);
				sum_shortunit = sum_shortunit.add( Lr_JSM.getMatunit());
				jsm_counter++;
				Lr_JSM.insert( conn );
				Lr_JSM.logging( conn ,"A");
			}
		}
		// Flushes the last open group, which no later key change would insert.
		if (Keep_MCSD.getCustcode()!=null){
			Lr_JSS.setShortunit(sum_shortunit);
			if (PS.KN_REPOST!=0){       //* repost
				Lr_JSS.setReposttype(PS.REPOST_TYPE);
				Lr_JSS.setRepostdate(PS.REPOST_DATE);
				Lr_JSS.setRepostno  (PS.REPOST_NO);
			}else{
				Lr_JSS.setReposttype(null);
				Lr_JSS.setRepostdate(null);
				Lr_JSS.setRepostno(null);
			}	
			Lr_JSS.insert ( conn );
			Lr_JSS.logging( conn ,"A");
		}
		} finally {
			// Closes the result set even when an insert or lookup throws.
			rs_mcsd.close();
		}
	}
}
