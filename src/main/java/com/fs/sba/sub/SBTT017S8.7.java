package com.fs.sba.sub;
import com.fs.dev.smart.db.TMGContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.sba.struct.CallForce;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

/**
 * Recalculates an account's margin status: credit lines, equity, excess
 * equity, margin ratio, call and force-sell amounts, withdrawable cash and
 * segregation amounts.
 */
public class SBTT017S8 extends SBAPostUnit{
	
	// CashWithDraw : 現金可提
	private String G_CashWithDraw=null;
	// APCALCEE : 客戶可用淨值
	private String G_APCALCEE=null;
	// Segregrate : 有無重要交割 差額分離
	private int G_Segregrate=0;
	// G_CALLFORCEBYSHARE : 計算Call-Force 依照股別或是股別加總
	private String G_CALLFORCEBYSHARE=null;
	// G_MARGINRATIOEXCAP : 融資成數計算是否包含Unused AP
	private int G_MARGINRATIOEXCAP=0;
	
	/**
	 * This must be assigned before post_cal_status; it supplies the margin rate record.
	 */
	private SBTT017S3 sbtp017_3=null;
	
	/**
	 * G_APCALCEE, G_CALLFORCEBYSHARE and G_CashWithDraw are dereferenced, and sbtp017_3 is called,
	 * so all must be assigned before this runs. The record is updated in place; nothing is
	 * returned.
	 */
	public void post_cal_status(Connection conn, String _custacct, String _custcode, String _account, BigDecimal _appcredit, String _xchgmkt, java.sql.Date _pdate
   , int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell, int Gr_CBEEFlag) throws Exception {
		BigDecimal tmp_amt=null;
		// With no stored record, a new one is registered with every balance zeroed, so the sums
		// below start from zero instead of null.
		TMGContent ttmg_rec = getTMGContent(_account, _custacct, _custcode, _xchgmkt);
		if(ttmg_rec == null){
			ttmg_rec = new TMGContent();

			ttmg_rec.setAppcreditline(_appcredit);

			ttmg_rec.setStdcreditline(_appcredit);

			ttmg_rec.setCompcreditline(_appcredit);

			ttmg_rec.setCustacct(_custacct);

			ttmg_rec.setCustcode(_custcode);

			ttmg_rec.setAccount(_account);

			ttmg_rec.setXchgmkt(_xchgmkt);

			ttmg_rec.setDebt(BigDecimal.ZERO);

			ttmg_rec.setAdvpnused(BigDecimal.ZERO);

			ttmg_rec.setCashbalance(BigDecimal.ZERO);

			ttmg_rec.setAdvcashbalance(BigDecimal.ZERO);

			ttmg_rec.setShortmktval(BigDecimal.ZERO);

			ttmg_rec.setCollateral1(BigDecimal.ZERO);

			ttmg_rec.setCollateral2(BigDecimal.ZERO);

			ttmg_rec.setMktval(BigDecimal.ZERO);

			ttmg_rec.setMktpledgesell(BigDecimal.ZERO);

			ttmg_rec.setMktpledgem(BigDecimal.ZERO);

			ttmg_rec.setMktright(BigDecimal.ZERO);

			addTMGContent(ttmg_rec);
		}
		
		// Credit lines are overwritten on every call, so an existing record always takes the
		// current _appcredit.
		ttmg_rec.setAppcreditline(_appcredit);

		ttmg_rec.setStdcreditline(_appcredit);
		
		ttmg_rec.setCompcreditline(_appcredit);
		
		/* Equity */
		tmp_amt = fsutil.add(ttmg_rec.getCashbalance().add(ttmg_rec.getMktval()),ttmg_rec.getMktpledgesell().add(ttmg_rec.getCollateral2()));
		tmp_amt = fsutil.add(tmp_amt,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktright()));
		tmp_amt = fsutil.minus(tmp_amt,ttmg_rec.getDebt().add(ttmg_rec.getShortmktval()));
		tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getArtrade());
		tmp_amt = fsutil.add(tmp_amt,ttmg_rec.getAptrade());
		ttmg_rec.setEquity(tmp_amt);
		
		/* 客戶淨值 已使用 淨值   G_APCALCEE : 客戶可用淨值 */
		if(G_APCALCEE.equals("1"))
			ttmg_rec.setExcessequity(ttmg_rec.getEquity().subtract(ttmg_rec.getPnused()));
		else
			ttmg_rec.setExcessequity(ttmg_rec.getEquity().subtract(ttmg_rec.getPnused()).subtract(ttmg_rec.getAptrade()));

		// Advance excess equity replaces the cash balance inside excess equity with the advance
		// cash balance.
		ttmg_rec.setAdvexcessequity(ttmg_rec.getExcessequity().add(ttmg_rec.getAdvcashbalance().subtract(ttmg_rec.getCashbalance())));

		// Collateral2 is kept out of this total and added separately to the ratio denominator.
		BigDecimal all_mktval = ttmg_rec.getMktval().add(ttmg_rec.getMktpledgesell());

		all_mktval = all_mktval.add(ttmg_rec.getMktpledgem().add(ttmg_rec.getMktright()));

		BigDecimal tmp_mktval = BigDecimal.ZERO;
		// G_MARGINRATIOEXCAP : 融資成數計算是否包含Unused AP
		if(G_MARGINRATIOEXCAP==1){

			tmp_amt=fsutil.minus(ttmg_rec.getCashbalance(),ttmg_rec.getArtrade());
			tmp_amt=fsutil.add(tmp_amt,ttmg_rec.getAptrade());
			
		    /* Margin Ratio */
			if ( fsutil.eq(ttmg_rec.getAmt02(), BigDecimal.ZERO) && (fsutil.gt(tmp_amt, ttmg_rec.getDebt())) ) {
				tmp_mktval = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getDebt().subtract(ttmg_rec.getArtrade()));
				tmp_mktval = fsutil.add(tmp_mktval,all_mktval.add(ttmg_rec.getCollateral2()));
			} else {
				tmp_mktval = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade());
				tmp_mktval = fsutil.add(tmp_mktval,all_mktval.add(ttmg_rec.getCollateral2()));
			}
		}
		else{
			tmp_amt=fsutil.minus(ttmg_rec.getCashbalance(),ttmg_rec.getArtrade());
			tmp_amt=fsutil.add(tmp_amt,ttmg_rec.getAptrade());

			if ( fsutil.eq(ttmg_rec.getAmt02(), BigDecimal.ZERO) && (fsutil.gt(tmp_amt,ttmg_rec.getDebt())) ) {
				tmp_mktval = ttmg_rec.getCashbalance().subtract(ttmg_rec.getDebt());
				tmp_mktval = tmp_mktval.subtract(ttmg_rec.getArtrade());
				tmp_mktval = fsutil.add(ttmg_rec.getAptrade() ,all_mktval.add(ttmg_rec.getCollateral2()));	
			}else{
				tmp_mktval = ttmg_rec.getCashbalance().subtract(ttmg_rec.getArtrade());
				tmp_mktval = fsutil.add(ttmg_rec.getAptrade() ,all_mktval.add(ttmg_rec.getCollateral2()));
			}
		}

		// Margin ratio is a percentage, equity*100 / denominator; for example, 3050 over 6100
		// gives 50. A zero denominator yields 100 for non-negative equity and -100 otherwise.
		if (tmp_mktval != null && !fsutil.eq(tmp_mktval, BigDecimal.ZERO)) {
			ttmg_rec.setMarginratio(fsutil.divide(ttmg_rec.getEquity().multiply(ONE_HUNDRED), tmp_mktval));
		} else {
			if (fsutil.ge(ttmg_rec.getEquity(), BigDecimal.ZERO))
				ttmg_rec.setMarginratio(ONE_HUNDRED);
			else
				ttmg_rec.setMarginratio(new BigDecimal(-100));
		}
		// 取Call來的fsctl_mmrate資料，
		TMLContent Lr_TML =sbtp017_3.find_CB_MMrate(conn, ttmg_rec.getCustacct(), ttmg_rec.getCustcode(), _pdate,""+Gr_MargRateFlag);

		// LMV is long value plus rights. Call and force margins add pledgem and pledgef to it,
		// while the initial-margin amounts below add only pledgem.
		BigDecimal LMV = ttmg_rec.getMktval().add(ttmg_rec.getMktright());
		// StdCallMarg = (LMV + Pledge) * Std_CallRate + SMV * Std_SCallRate
		tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));

		tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate()/100));

		tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(), fsutil.divide(Lr_TML.getStdscallrate(),ONE_HUNDRED)));

		ttmg_rec.setStdcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
		// Comp call margin is computed here only when G_CALLFORCEBYSHARE is "0"; when it is "1"
		// the value comes from the per-share sums below. A Gr_MargCallPN outside 0, 1, 8 and 9
		// leaves the stored value unchanged.
		if(G_CALLFORCEBYSHARE.equals("0")) { 
			switch(Gr_MargCallPN) {
				case 0:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate()/100));
					tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(), fsutil.divide(Lr_TML.getCompsinitialrate(),ONE_HUNDRED)));
					ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 1:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(Lr_TML.getStdsinitialrate(),ONE_HUNDRED));
					ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 8:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(Lr_TML.getCompscallrate(),ONE_HUNDRED));
					ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 9:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(Lr_TML.getStdscallrate(),ONE_HUNDRED));
					ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
			}
		}

		tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
		tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate()/100));
		tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
		tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(Lr_TML.getStdsforcerate(),ONE_HUNDRED));
		ttmg_rec.setStdforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));

		if(G_CALLFORCEBYSHARE.equals("0")) {  
			// Only codes 0, 1, 2, 3, 8 and 9 set Compforcesellbuy. Any other code keeps the stored
			// value unless the per-share branch below replaces it.
			switch(Gr_MargForceSell) {
				case 0:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate()/100));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 1:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(Lr_TML.getStdscallrate(),ONE_HUNDRED));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;   
				case 2:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate()/100));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 3:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate()/100));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 8:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompforcesellrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompforcesellrate()/100));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 9:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate()/100));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
			}
		}
		BigDecimal _mktvalbu02 = BigDecimal.ZERO;
		BigDecimal _pnusedbu02 = BigDecimal.ZERO;
		// In per-share mode, a missing CallForce or a null component counts as zero, so call and
		// force amounts fall to zero rather than failing.
		if(G_CALLFORCEBYSHARE.equals("1")){
			BigDecimal CallLMV = BigDecimal.ZERO;
			BigDecimal CallSMV = BigDecimal.ZERO;
			BigDecimal ForceLMV = BigDecimal.ZERO;
			BigDecimal ForceSMV = BigDecimal.ZERO;
			CallForce cf = getCallForce(_account);
			if (cf != null) {
				CallLMV = (cf.s_calllmv == null) ? BigDecimal.ZERO : cf.s_calllmv;
				CallSMV = (cf.s_callsmv == null) ? BigDecimal.ZERO : cf.s_callsmv;
				ForceLMV = (cf.s_forcelmv == null) ? BigDecimal.ZERO : cf.s_forcelmv;
				ForceSMV = (cf.s_forcesmv == null) ? BigDecimal.ZERO : cf.s_forcesmv;
			}
			ttmg_rec.setCompcallmarg(fsutil.roundDecimal(fsutil.add(CallLMV,CallSMV),"D",2));

			ttmg_rec.setCompforcesellbuy(ForceLMV.add(ForceSMV));
		}

		// Each shortfall is the required amount minus equity, floored at zero. For example, a call
		// margin of 800 with equity 600 gives 200, and with equity 900 gives 0.
		ttmg_rec.setStdpncall(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getStdcallmarg() , ttmg_rec.getEquity()),"D",2));
		if (fsutil.lt(ttmg_rec.getStdpncall(),BigDecimal.ZERO)) ttmg_rec.setStdpncall( BigDecimal.ZERO);

		ttmg_rec.setComppncall(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getCompcallmarg(), ttmg_rec.getEquity()),"D",2));
		if (fsutil.lt(ttmg_rec.getComppncall(),BigDecimal.ZERO)) 
			ttmg_rec.setComppncall(BigDecimal.ZERO);

		ttmg_rec.setStdforcesell(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getStdforcesellbuy(), ttmg_rec.getEquity()),"D",2));
		if (fsutil.lt(ttmg_rec.getStdforcesell(),BigDecimal.ZERO)) ttmg_rec.setStdforcesell( BigDecimal.ZERO);

		ttmg_rec.setCompforcesell(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getCompforcesellbuy(), ttmg_rec.getEquity()),"D",2));
		if (fsutil.lt(ttmg_rec.getCompforcesell(),BigDecimal.ZERO)) ttmg_rec.setCompforcesell( BigDecimal.ZERO);

		// Advance call and force amounts are always reset to zero here.
		ttmg_rec.setCompadvcallmarg(BigDecimal.ZERO);
		ttmg_rec.setCompadvforcesell(BigDecimal.ZERO);
		//CashWithDraw : 現金可提
		switch( Integer.parseInt(G_CashWithDraw) ) {
			case 0:
				if(fsutil.gt(ttmg_rec.getExcessequity(),fsutil.minus(ttmg_rec.getCashbalance(),ttmg_rec.getArtrade())))
					ttmg_rec.setStdpnwithdraw(fsutil.minus(ttmg_rec.getCashbalance(),ttmg_rec.getArtrade()));
				else
					ttmg_rec.setStdpnwithdraw(ttmg_rec.getExcessequity());
				ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());
				break;
			case 1:
				ttmg_rec.setStdpnwithdraw(fsutil.minus(ttmg_rec.getCashbalance(), fsutil.minus(ttmg_rec.getDebt(), ttmg_rec.getArtrade())));
				break;
			case 2:
				// Case 2 reads the stored Stdpnwithdraw and Comppnwithdraw as inputs before
				// overwriting them, so the result depends on the values left by the previous run.
				// It then takes 75% of the lesser of that sum and excess equity. For example, a
				// sum of 1000 with excess equity 800 gives 600.
				tmp_amt = fsutil.add(ttmg_rec.getCashbalance(), fsutil.add(ttmg_rec.getStdpnwithdraw(), ttmg_rec.getMktpledgesell()));
				tmp_amt = fsutil.add(tmp_amt, fsutil.add(ttmg_rec.getCollateral2(), ttmg_rec.getMktpledgem()));
				tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getMktright());
				tmp_amt = fsutil.minus(tmp_amt, fsutil.add(ttmg_rec.getDebt(), ttmg_rec.getShortmktval()));
				tmp_amt = fsutil.minus(tmp_amt, fsutil.minus(ttmg_rec.getComppnwithdraw(), ttmg_rec.getCollateral2()));
				tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getArtrade());
				ttmg_rec.setStdpnwithdraw(tmp_amt  );
				if (fsutil.gt(ttmg_rec.getStdpnwithdraw(), ttmg_rec.getExcessequity()))
					ttmg_rec.setStdpnwithdraw( fsutil.multiply(ttmg_rec.getExcessequity(), new BigDecimal(0.75)) );
				else
					ttmg_rec.setStdpnwithdraw( fsutil.multiply(ttmg_rec.getStdpnwithdraw(), new BigDecimal(0.75)) );
				ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());				
				break;
			case 3:
				// Mode 3 uses separately looked-up market value and used amounts: cash +
				// mktvalbu02 - debt - pnused02 + AR.
				HashMap ht = find_mktvalBU02(conn, ttmg_rec.getCustacct(), ttmg_rec.getCustcode(), _pdate,Gr_MargRateFlag);
				_mktvalbu02 = (BigDecimal)ht.get("mktvalbu02");
				_pnusedbu02 = (BigDecimal)ht.get("pnused02");
				tmp_amt = fsutil.add(ttmg_rec.getCashbalance(), fsutil.minus(_mktvalbu02, ttmg_rec.getDebt()));
				tmp_amt = fsutil.minus(tmp_amt, fsutil.minus(_pnusedbu02, ttmg_rec.getArtrade()));
				ttmg_rec.setStdpnwithdraw(tmp_amt  );
				ttmg_rec.setComppnwithdraw( ttmg_rec.getStdpnwithdraw() );				
				break;
		}
		
		// Withdrawable cash is never reported negative, whichever mode computed it.
		if(fsutil.lt(ttmg_rec.getStdpnwithdraw(),BigDecimal.ZERO)) ttmg_rec.setStdpnwithdraw(BigDecimal.ZERO);
		if(fsutil.lt(ttmg_rec.getComppnwithdraw(),BigDecimal.ZERO)) ttmg_rec.setComppnwithdraw(BigDecimal.ZERO);

		tmp_amt = fsutil.multiply( fsutil.add(LMV,ttmg_rec.getMktpledgem()), new BigDecimal(Lr_TML.getStdinitialrate()/100));
		tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(),fsutil.divide(Lr_TML.getStdsinitialrate(),ONE_HUNDRED)));
		tmp_amt = fsutil.minus(tmp_amt,ttmg_rec.getEquity());
		ttmg_rec.setStdcallim(fsutil.roundDecimal(tmp_amt, "D", 2));
		if (fsutil.lt(ttmg_rec.getStdcallim(),BigDecimal.ZERO)) 
			ttmg_rec.setStdcallim( BigDecimal.ZERO );

		ttmg_rec.setStdcallmm(ttmg_rec.getStdpncall()); // Standard
		tmp_amt = fsutil.multiply( fsutil.add(LMV,ttmg_rec.getMktpledgem()), new BigDecimal(Lr_TML.getCompinitialrate()/100));
		tmp_amt = fsutil.add(tmp_amt, fsutil.multiply(ttmg_rec.getShortmktval(),fsutil.divide(Lr_TML.getCompsinitialrate(),ONE_HUNDRED)));
		tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getEquity());
		ttmg_rec.setCompcallim(tmp_amt);
		if (fsutil.lt(ttmg_rec.getCompcallim(),BigDecimal.ZERO)) ttmg_rec.setCompcallim(BigDecimal.ZERO);
		// CompCallMM = CompPnCall
		ttmg_rec.setCompcallmm(fsutil.roundDecimal(ttmg_rec.getComppncall(), "D", 2));
		// StdLineAvailable = (ExcessEquity/100) * Std initial rate.
		tmp_amt = fsutil.divide(ttmg_rec.getExcessequity(),ONE_HUNDRED);
		tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate()));
		ttmg_rec.setStdlineavailable( fsutil.roundDecimal(tmp_amt, "D", 2));
		// Stdlineavailable <= credit line
		if (fsutil.gt(ttmg_rec.getStdlineavailable(),ttmg_rec.getAppcreditline()))
			ttmg_rec.setStdlineavailable(ttmg_rec.getAppcreditline());
		log("=========================excessequity=============="+ttmg_rec.getExcessequity());
		log("=========================Lr_TML.COMP_InitialRate=============="+Lr_TML.getCompinitialrate());
		//CompLineAvailable = ExcessEquity / (Initial Rate/100).
		if(Lr_TML.getCompinitialrate() != 0) {
			ttmg_rec.setComplineavailable(fsutil.divide(fsutil.multiply(ttmg_rec.getExcessequity(),ONE_HUNDRED),new BigDecimal(Lr_TML.getCompinitialrate())));
		}
		else
			ttmg_rec.setComplineavailable(BigDecimal.ZERO);
		//CompAdvLineAvail = AdvExcessEquity / (Initial Rate/100).
		if(Lr_TML.getCompinitialrate() != 0) {
			ttmg_rec.setCompadvlineavail(fsutil.divide(fsutil.multiply(ttmg_rec.getAdvexcessequity(),ONE_HUNDRED),new BigDecimal(Lr_TML.getCompinitialrate())));
		}
		else
			ttmg_rec.setCompadvlineavail(BigDecimal.ZERO);
		//AdvLineAvailable <= credit line
		if (fsutil.gt(ttmg_rec.getCompadvlineavail(),ttmg_rec.getAppcreditline()))
			ttmg_rec.setCompadvlineavail(ttmg_rec.getAppcreditline());
		//SegregAmt = SegregAmt - SMV * 1.05
		ttmg_rec.setSegregamt( fsutil.roundDecimal(fsutil.minus(ttmg_rec.getSegregamt(), fsutil.multiply(ttmg_rec.getShortmktval() , new BigDecimal(1.05))),"D",2));
		// G_Segregrate : 有無重要交割 差額分離
		if ((G_Segregrate==0) && fsutil.lt(ttmg_rec.getSegregamt(),BigDecimal.ZERO)) ttmg_rec.setSegregamt(BigDecimal.ZERO);
	}
	

}
