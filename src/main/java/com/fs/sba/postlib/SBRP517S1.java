/*
 * For one JCDD record, the code selects the TGLC rows of a master table whose customer branch
 * equals the record's transaction branch or the wildcard 'X', and dispatches each row by its
 * command to one of six posting methods. Each posting method checks the record's transaction type
 * (and, for DN and CN commands, its cdreftype), runs the shared filter, and passes the amount to
 * update_MGL and then insert_MGLD on the sbrp599 helper. Sell commands negate the amount for
 * SE/subtype 1 records. initial must run before chk_command_jcdd2, because it rebuilds the kn0001
 * and sbrp599 helpers with this unit's global bean, user and post date.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBRP517S1 extends SBAPostUnit {
    /**
     * Both helpers are created here without a global bean and are replaced in initial, so posting
     * before initial uses these unconfigured instances.
     */
    private KN0001 kn0001=new KN0001();
    private SBRP599S1 sbrp599=new SBRP599S1();

    /**
     * Delegates with a null global bean; initial later hands getGlobal() to both helpers, so the
     * bean must be set before then if they need it.
     */
    public SBRP517S1() {
        this(null);
    }

    public SBRP517S1(GlobalBean global) {
        super("SBRP517S1");
        setGlobalBean(global);
    } // constructor

    @Override
    public String fetchVersion() {
    	// Concatenating the Class object adds its toString form, "class
    	// com.fs.sba.postlib.SBRP517S1", so the parent's version text is followed by this class
    	// name and its revision tag.
    	return super.fetchVersion() + SBRP517S1.class
				+ "=$Revision: FS-20131218-103040 $\n";
    }

    // a TGLC filter field of "X" matches any value
    private boolean brp517_chk_filter(Connection conn,TGLCContent Lr_TGLC,JCDDContent Lr_JCDD,String _subledger,String _custtype) throws Exception
    {
    	// The two share lookups below go to the database through kn0001, so each call costs two
    	// queries, and the filter runs once for every matching TGLC row.
    	boolean _result=false;
    	String _settleid="",_sharetype="";

		_sharetype=kn0001.kn_share_sharetype(conn, Lr_JCDD.getSharecode());
		_settleid=kn0001.kn_share_stc(conn, Lr_JCDD.getSharecode());
		// All ten conditions must hold, and each one is also met when the TGLC field is "X"; for
		// example, a row with mktid "X" passes any trxmktid, while custtype is checked against the
		// caller's _custtype rather than a JCDD field.
		if(	(butil.isInset(Lr_JCDD.getTrxbranch(),Lr_TGLC.getCustbranch())  || "X".equals(Lr_TGLC.getCustbranch()))
             &&(butil.isInset(_custtype,Lr_TGLC.getCusttype())        || "X".equals(Lr_TGLC.getCusttype()))
             &&(butil.isInset(Lr_JCDD.getCustacct(),Lr_TGLC.getCustacct())               || "X".equals(Lr_TGLC.getCustacct()))
             &&(butil.isInset(Lr_JCDD.getCustcode(),Lr_TGLC.getCustcode())               || "X".equals(Lr_TGLC.getCustcode()))
             &&(butil.isInset(Lr_JCDD.getTrxmktid(),Lr_TGLC.getMktid())               || "X".equals(Lr_TGLC.getMktid()))
             &&(butil.isInset(_settleid,Lr_TGLC.getSettleid())|| "X".equals(Lr_TGLC.getSettleid()))
             &&(sbrp599.chk_teamid(Lr_TGLC.getTeamid(),Lr_JCDD.getTrxteamid())     || "X".equals(Lr_TGLC.getTeamid()))
             &&(butil.isInset(_subledger,Lr_TGLC.getSubledger())      || "X".equals(Lr_TGLC.getSubledger()))
             &&(butil.isInset(Lr_JCDD.getXchgmkt(),Lr_TGLC.getXchgmkt())      || "X".equals(Lr_TGLC.getXchgmkt()))
             &&(butil.isInset(_sharetype,Lr_TGLC.getSharetype())         || "X".equals(Lr_TGLC.getSharetype())))
        {
    	   _result=true;
        }
        else
        {	_result=false;
        }
        // The trace records only the boolean outcome, not which condition failed.
        Trace.debug("brp517_chk_filter :"+_result);
	return _result;
    }
    
    private ResultSet C_SelTGLC1(Connection conn,String _mastertbl,String _custbranch) throws Exception
    {
    	// Passing this to KnSQL ties the query to this unit; the named ?s_ placeholders are bound
    	// by the setParameter calls below.
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select * from tglc ");
    		knsql.append(" where s_mastertbl = ?s_mastertbl  ");
            // Wildcard branch rows are fetched as well, so a TGLC row with custbranch 'X' reaches
            // the filter, which accepts "X" again for the branch.
            knsql.append(" and (s_custbranch = ?s_custbranch or s_custbranch = 'X') ");
    		knsql.setParameter("s_mastertbl", _mastertbl) ;
    		knsql.setParameter("s_custbranch", _custbranch) ;
    		
    		// The caller owns the returned ResultSet and must close it.
    		return knsql.executeQuery(conn);
    }

    public void brp517_post_CD_BUNETRP(Connection conn,Date _pdate,String _subledger,String _custtype,TGLCContent Lr_TGLC,JCDDContent Lr_JCDD) throws Exception
    {
    	// Unlike the DN and CN handlers, the CD handlers check only transtype1 and not cdreftype,
    	// so any cdreftype with transtype1 "1" can be posted here.
    	if("1".equals(Lr_JCDD.getTranstype1()))
        {
		    if(brp517_chk_filter(conn,Lr_TGLC,Lr_JCDD,_subledger,_custtype))
		    {
		       //buy net special - BUY
		       sbrp599.update_MGL(conn,_pdate,Lr_TGLC,Lr_JCDD.getAmt(),"0",Lr_JCDD.getCdrefdate());
		       // The same unsigned JCDD amount and cdrefdate go to both the MGL update and the
		       // MGLD detail insert, so the two stay equal.
		       sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,Lr_JCDD.getAmt(),"0",Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdreftype(), 
		    		  			 Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_JCDD.getTrxbranch(),_custtype,Lr_JCDD.getCustacct(),
			        			 Lr_JCDD.getCustcode(),Lr_JCDD.getTrxmktid(),Lr_JCDD.getTrxteamid(),_subledger,
			        			 " "," ",Lr_JCDD.getTranstype1(),Lr_JCDD.getTranstype2(),Lr_JCDD.getSharecode(),"02",Lr_JCDD.getXchgmkt());
		    }
        }
    }
    public void brp517_post_CD_SENETRP(Connection conn,Date _pdate,String _subledger,String _custtype,TGLCContent Lr_TGLC,JCDDContent Lr_JCDD) throws Exception
    {
        if("1".equals(Lr_JCDD.getTranstype1()))
        {
		    if(brp517_chk_filter(conn,Lr_TGLC,Lr_JCDD,_subledger,_custtype))
		    {
		        //sell net special - SELL
		        BigDecimal _amt = Lr_JCDD.getAmt();
		        // Only when reftype is "SE" and subtype is "1" is the sign flipped; for example,
		        // an amount of 1500.00 becomes -1500.00.
		        if ("SE".equals(Lr_JCDD.getReftype()) && "1".equals(Lr_JCDD.getSubtype())) 
		        {
		        	//'two last entries for de Short Sell will be negative (within settlement period)
		        	_amt = fsutil.multiply(_amt,BigDecimal.ONE.negate());
		        }
		        // The possibly negated _amt, not the raw JCDD amount, is passed to both calls, so
		        // the summary and the detail carry the same sign.
		        sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_JCDD.getCdrefdate());
		        sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdreftype(), 
	  			 Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_JCDD.getTrxbranch(),_custtype,Lr_JCDD.getCustacct(),
       			 Lr_JCDD.getCustcode(),Lr_JCDD.getTrxmktid(),Lr_JCDD.getTrxteamid(),_subledger,
       			 " "," ",Lr_JCDD.getTranstype1(),Lr_JCDD.getTranstype2(),Lr_JCDD.getSharecode(),"02",Lr_JCDD.getXchgmkt());
	        
		    }
        }
    }
    public void brp517_post_CN_SENETRP(Connection conn,Date _pdate,String _subledger,String _custtype,TGLCContent Lr_TGLC,JCDDContent Lr_JCDD) throws Exception
    {
        // Requires cdreftype "CN" in addition to transtype1 "1"; the body is otherwise the same as
        // the CD sell handler, including the short-sell negation.
        if ("1".equals(Lr_JCDD.getTranstype1()) && "CN".equals(Lr_JCDD.getCdreftype()))
        {
            if(brp517_chk_filter(conn,Lr_TGLC,Lr_JCDD,_subledger,_custtype))
            {
                //sell net special - SELL
                BigDecimal _amt = Lr_JCDD.getAmt();
                if ("SE".equals(Lr_JCDD.getReftype()) && "1".equals(Lr_JCDD.getSubtype())) 
                {
                    //'two last entries for de Short Sell will be negative (within settlement period)
                    _amt = fsutil.multiply(_amt,BigDecimal.ONE.negate());
                }
                sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_JCDD.getCdrefdate());
                sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdreftype(), 
                    Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_JCDD.getTrxbranch(),_custtype,Lr_JCDD.getCustacct(),
                    Lr_JCDD.getCustcode(),Lr_JCDD.getTrxmktid(),Lr_JCDD.getTrxteamid(),_subledger,
                    " "," ",Lr_JCDD.getTranstype1(),Lr_JCDD.getTranstype2(),Lr_JCDD.getSharecode(),"02",Lr_JCDD.getXchgmkt());
            
            }
        }
    }
    public void brp517_post_DN_BUNETRP(Connection conn,Date _pdate,String _subledger,String _custtype,TGLCContent Lr_TGLC,JCDDContent Lr_JCDD) throws Exception
    {
    	// Requires cdreftype "DN"; the buy side never negates, so the JCDD amount is posted as it
    	// is.
    	if("1".equals(Lr_JCDD.getTranstype1()) && "DN".equals(Lr_JCDD.getCdreftype()))
        {
	    	if(brp517_chk_filter(conn,Lr_TGLC,Lr_JCDD,_subledger,_custtype))
	    	{
    			//buy net special - BUY
    			sbrp599.update_MGL(conn,_pdate,Lr_TGLC,Lr_JCDD.getAmt(),"0",Lr_JCDD.getCdrefdate());
    			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,Lr_JCDD.getAmt(),"0",Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdreftype(), 
	   				Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_JCDD.getTrxbranch(),_custtype,Lr_JCDD.getCustacct(),
	   				Lr_JCDD.getCustcode(),Lr_JCDD.getTrxmktid(),Lr_JCDD.getTrxteamid(),_subledger," ",
	   				" ",Lr_JCDD.getTranstype1(),Lr_JCDD.getTranstype2(),Lr_JCDD.getSharecode(),"02",Lr_JCDD.getXchgmkt());
	    	}
    	}
    }
    public void brp517_post_DN_SENETRP(Connection conn,Date _pdate,String _subledger,String _custtype,TGLCContent Lr_TGLC,JCDDContent Lr_JCDD) throws Exception
    {
    	// The DN sell handler applies the same negation rule as the other sell handlers before
    	// both ledger calls.
    	if("1".equals(Lr_JCDD.getTranstype1()) && "DN".equals(Lr_JCDD.getCdreftype()))
		{
	    	if(brp517_chk_filter(conn,Lr_TGLC,Lr_JCDD,_subledger,_custtype))
	    	{
	    		//sell net special - SELL
	    		BigDecimal _amt = Lr_JCDD.getAmt();
	    		if ("SE".equals(Lr_JCDD.getReftype()) && "1".equals(Lr_JCDD.getSubtype())) 
	    		{
	    		   //'two last entries for de Short Sell will be negative (within settlement period)
	    		   _amt = fsutil.multiply(_amt,BigDecimal.ONE.negate());
	    		}
	    		sbrp599.update_MGL(conn,_pdate,Lr_TGLC,_amt,"0",Lr_JCDD.getCdrefdate());
    			sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,_amt,"0",Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdreftype(), 
	    			Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_JCDD.getTrxbranch(),_custtype,Lr_JCDD.getCustacct(),
	    			Lr_JCDD.getCustcode(),Lr_JCDD.getTrxmktid(),Lr_JCDD.getTrxteamid(),_subledger," ",
	    			" ",Lr_JCDD.getTranstype1(),Lr_JCDD.getTranstype2(),Lr_JCDD.getSharecode(),"02",Lr_JCDD.getXchgmkt());
	    	}
		}
    }
    public void chk_command_jcdd2(Connection conn,Date _pdate,String _subledger,String _custtype,String _mastertbl,JCDDContent Lr_JCDD)throws Exception
    {
    	// A single TGLCContent is refilled by fetchResult for each row, so a handler must not keep
    	// a reference to it after it returns.
    	TGLCContent Lr_TGLC= new TGLCContent();

    	// The query is keyed on the record's transaction branch, so only rows for that branch or
    	// for 'X' are dispatched.
    	ResultSet rs=C_SelTGLC1(conn,_mastertbl,Lr_JCDD.getTrxbranch());
    	
    	try {
    	// A null ResultSet is treated as no matching rows, and nothing is posted.
    	if(rs!=null)
    	{
    		while(rs.next())
    		{
    			// Several TGLC rows can match one JCDD record, and each row that passes its
    			// handler's checks posts the amount again.
    			Lr_TGLC.fetchResult(rs);
    			// A command outside these six is skipped.
    			if(("CD_BUNETRP").equals(Lr_TGLC.getCommand()))
    				brp517_post_CD_BUNETRP(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_JCDD);
                else if(("CD_SENETRP").equals(Lr_TGLC.getCommand()))
                	brp517_post_CD_SENETRP(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_JCDD);
                else if(("DN_BUNETRP").equals(Lr_TGLC.getCommand()))
                	brp517_post_DN_BUNETRP(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_JCDD);
                else if(("DN_SENETRP").equals(Lr_TGLC.getCommand()))
                	brp517_post_DN_SENETRP(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_JCDD);
                else if(("CN_BUNETRP").equals(Lr_TGLC.getCommand()))
                	post_CN_BUNETRP(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_JCDD);
                else if(("CN_SENETRP").equals(Lr_TGLC.getCommand()))
                	brp517_post_CN_SENETRP(conn,_pdate,_subledger,_custtype,Lr_TGLC,Lr_JCDD);
       
    		}
    	}
    	} finally {
    		// Closing in finally releases the cursor even when a handler throws partway through
    		// the rows.
    		if(rs!=null) rs.close();
    	}
    }

    public void initial(Connection conn,PostSystemValue _ps)throws Exception
    {
        // PS is stored before the helpers are built, because both helpers receive it in their own
        // initial calls.
        PS = _ps;

        // Each helper is recreated with the current global bean, and obtain(this) is called before
        // its initial; this order is kept for both helpers.
        kn0001=new KN0001(getGlobal());
        kn0001.obtain(this);
        kn0001.initial(conn,PS);

        sbrp599=new SBRP599S1(getGlobal());
        sbrp599.obtain(this);
        // sbrp599 receives the program name, user, branch and post date before its initial, so its
        // ledger writes carry this unit's context.
        sbrp599.setProgname(getProgname());
        sbrp599.setUserid(getUserid());
        sbrp599.setUserbranch(getUserbranch());
        sbrp599.setPostdate(getPostdate());
        sbrp599.initial(conn,PS);
    }
    
    /**
     * The CN buy handler does not carry the brp517_ prefix, but chk_command_jcdd2 dispatches to it
     * in the same way; it requires cdreftype "CN" and posts the unsigned amount.
     */
    public void post_CN_BUNETRP(Connection conn,Date _pdate,String _subledger,String _custtype,TGLCContent Lr_TGLC,JCDDContent Lr_JCDD) throws Exception
    {
        if("1".equals(Lr_JCDD.getTranstype1()) && "CN".equals(Lr_JCDD.getCdreftype()))
        {
            if(brp517_chk_filter(conn,Lr_TGLC,Lr_JCDD,_subledger,_custtype))
            {
               //buy net special - BUY
               sbrp599.update_MGL(conn,_pdate,Lr_TGLC,Lr_JCDD.getAmt(),"0",Lr_JCDD.getCdrefdate());
               sbrp599.insert_MGLD(conn,_pdate,Lr_TGLC,Lr_JCDD.getAmt(),"0",Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdreftype(), 
                              Lr_JCDD.getCdrefdate(),Lr_JCDD.getCdrefno(),Lr_JCDD.getTrxbranch(),_custtype,Lr_JCDD.getCustacct(),
                              Lr_JCDD.getCustcode(),Lr_JCDD.getTrxmktid(),Lr_JCDD.getTrxteamid(),_subledger,
                              " "," ",Lr_JCDD.getTranstype1(),Lr_JCDD.getTranstype2(),Lr_JCDD.getSharecode(),"02",Lr_JCDD.getXchgmkt());
            }
        }
    }
} // end class
