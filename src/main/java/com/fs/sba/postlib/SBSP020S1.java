/*
 * Turns one posted JSHContent record into the two SubJSHContent entries that are posted for it.
 * move_first builds the first entry with contra flag "0" and move_second builds the second with
 * contra flag "1". Each method fills the passed Sub_JSH in place and returns that same object. The
 * reference type picks which side of the source record (the "in" or the "out" customer, account,
 * share and purpose fields) is copied. It also picks how the amount and redeem date are derived.
 */
package com.fs.sba.postlib;

import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JSHContent;
import com.fs.dev.smart.db.SubJSHContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;
import java.sql.Date;

public class SBSP020S1 extends SBAPostUnit {
  /**
   * Holds the last warning built by move_second; each new warning overwrites it.
   */
  private String G_msg = "";

  @Override
  public String fetchVersion() {
     // Adds this class and its revision tag as one more line of the parent's version string.
     return super.fetchVersion() 
      + SBSP020S1.class
      + "=$Revision: FS-20131218-103040 $\n";
  }

  public SBSP020S1() {
	  // Delegates with a null global bean, so the unit runs without one unless it is set later.
	  this(null);
  }
  
  public SBSP020S1(GlobalBean global){
      super("SBSP020S1");
      setGlobalBean(global);
  }
  
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    this.PS = _ps;
    prepareTCC2(conn);
  }

  private void prepareTCC2(Connection conn) throws Exception {
  }

  /**
   * Copies the reference keys first, because every later branch tests the reference type just
   * stored on Sub_JSH.
   */
  public SubJSHContent move_first(SubJSHContent Sub_JSH, JSHContent Lr_jsh)
                throws Exception {
    java.sql.Date _tmpdate = null;

    Sub_JSH.setReftype(Lr_jsh.getReftype());
    Sub_JSH.setRefdate(Lr_jsh.getRefdate());
    Sub_JSH.setRefno(Lr_jsh.getRefno());
    // Types in this set take the "in" side; any other type takes the "out" side. For example, "DE"
    // takes the in-side customer and account.
    if (butil.isInset(Sub_JSH.getReftype(), "TC,GC,BC,EC,EL,DE,DL,TI")) {
      Sub_JSH.setCusttype(Lr_jsh.getIncusttype());
      Sub_JSH.setCustacct(Lr_jsh.getIncustacct());
      Sub_JSH.setCustcode(Lr_jsh.getIncustcode());
      Sub_JSH.setAccount(Lr_jsh.getInaccount());
      Sub_JSH.setSharecode(Lr_jsh.getInsharecode());
      Sub_JSH.setPurpose(Lr_jsh.getInpurpose());
      Sub_JSH.setDmatchflag(Lr_jsh.getIndmatchflag());
    }
    else {
      Sub_JSH.setCusttype(Lr_jsh.getOutcusttype());
      Sub_JSH.setCustacct(Lr_jsh.getOutcustacct());
      Sub_JSH.setCustcode(Lr_jsh.getOutcustcode());
      Sub_JSH.setAccount(Lr_jsh.getOutaccount());
      Sub_JSH.setSharecode(Lr_jsh.getOutsharecode());
      Sub_JSH.setPurpose(Lr_jsh.getOutpurpose());
      Sub_JSH.setDmatchflag(Lr_jsh.getOutdmatchflag());
    }
    Sub_JSH.setUnit(Lr_jsh.getUnit());
    // For these five types the amount is recomputed as unit times average price, so a unit of 100
    // at 12.5 gives 1250. Other types, such as "DE", keep the source amount as it is.
    if (butil.isInset(Sub_JSH.getReftype(), "TC,GC,BC,EC,EL")) {
      Sub_JSH.setAmt(Lr_jsh.getUnit().multiply(Lr_jsh.getAvgprice()));
    }
    else {
      Sub_JSH.setAmt(Lr_jsh.getAmt());
    }
    Sub_JSH.setAvgprice(Lr_jsh.getAvgprice());
    Sub_JSH.setEffdate(Lr_jsh.getEffdate());
    Sub_JSH.setXcloseflag(Lr_jsh.getXcloseflag());
    Sub_JSH.setXdate(Lr_jsh.getXdate());
    Sub_JSH.setBranchcode(Lr_jsh.getUserbranch());
    if (butil.isInset(Sub_JSH.getReftype(), "EC,EL")) {
      // the redeem date is taken from the first 8 characters of the other reference number
      _tmpdate = butil.parseSQLDate(Lr_jsh.getInotherreferno().substring(0, 8),
                                    "yyyyMMdd");
      Sub_JSH.setRedeemdate(_tmpdate);
    }
    else {
      Sub_JSH.setRedeemdate(Lr_jsh.getRedeemdate());
    }
    Sub_JSH.setRemainmethod(Lr_jsh.getRemainmethod());
    Sub_JSH.setRedeemno(Lr_jsh.getRedeemno());
    // Uses the same set as the side choice, so the in flag is "1" exactly when the in-side fields
    // were copied.
    if (butil.isInset(Sub_JSH.getReftype(), "TC,GC,BC,EC,EL,DE,DL,TI")) {
      Sub_JSH.setInflag("1");
    }
    else {
      Sub_JSH.setInflag("0");
    }
    Sub_JSH.setContraflag("0");
    return Sub_JSH;
  }

  /**
   * Mirrors move_first for the contra entry: where move_first took the in side, this takes the out
   * side, and the reverse, except for types outside the set.
   */
  public SubJSHContent move_second(SubJSHContent Sub_JSH, JSHContent Lr_jsh) throws Exception {
    java.sql.Date _tmpdate = null;

    Sub_JSH.setReftype(Lr_jsh.getReftype());
    Sub_JSH.setRefdate(Lr_jsh.getRefdate());
    Sub_JSH.setRefno(Lr_jsh.getRefno());
    {
      if (butil.isInset(Sub_JSH.getReftype(), "TC,GC,BC,EC,EL,DE,DL,TI")) {
        // Only TC and GC switch to the out side here; BC, EC, EL, DE, DL and TI still take the in
        // side, so they use the same side in both entries.
        if (butil.isInset(Sub_JSH.getReftype(), "TC,GC")) {
          Sub_JSH.setCusttype(Lr_jsh.getOutcusttype());
          Sub_JSH.setCustacct(Lr_jsh.getOutcustacct());
          Sub_JSH.setCustcode(Lr_jsh.getOutcustcode());
          Sub_JSH.setAccount(Lr_jsh.getOutaccount());
          Sub_JSH.setSharecode(Lr_jsh.getOutsharecode());
          Sub_JSH.setPurpose(Lr_jsh.getOutpurpose());
          Sub_JSH.setDmatchflag(Lr_jsh.getOutdmatchflag());
        }
        else {
          Sub_JSH.setCusttype(Lr_jsh.getIncusttype());
          Sub_JSH.setCustacct(Lr_jsh.getIncustacct());
          Sub_JSH.setCustcode(Lr_jsh.getIncustcode());
          Sub_JSH.setAccount(Lr_jsh.getInaccount());
          Sub_JSH.setSharecode(Lr_jsh.getInsharecode());
          Sub_JSH.setPurpose(Lr_jsh.getInpurpose());
          Sub_JSH.setDmatchflag(Lr_jsh.getIndmatchflag());
        }
      }
      else {
        Sub_JSH.setCusttype(Lr_jsh.getOutcusttype());
        Sub_JSH.setCustacct(Lr_jsh.getOutcustacct());
        Sub_JSH.setCustcode(Lr_jsh.getOutcustcode());
        Sub_JSH.setAccount(Lr_jsh.getOutaccount());
        Sub_JSH.setSharecode(Lr_jsh.getOutsharecode());
        Sub_JSH.setPurpose(Lr_jsh.getOutpurpose());
        Sub_JSH.setDmatchflag(Lr_jsh.getOutdmatchflag());
      }
    }
    Sub_JSH.setUnit(Lr_jsh.getUnit());
    if (butil.isInset(Sub_JSH.getReftype(), "TC,GC,BC,EC,EL")) {
      Sub_JSH.setAmt(Lr_jsh.getUnit().multiply(Lr_jsh.getAvgprice()));
    }
    else {
      Sub_JSH.setAmt(Lr_jsh.getAmt());
    }
    Sub_JSH.setAvgprice(Lr_jsh.getAvgprice());
    Sub_JSH.setEffdate(Lr_jsh.getEffdate());
    Sub_JSH.setXcloseflag(Lr_jsh.getXcloseflag());
    Sub_JSH.setXdate(Lr_jsh.getXdate());
    Sub_JSH.setBranchcode(Lr_jsh.getUserbranch());
    if (butil.isInset(Sub_JSH.getReftype(), "EC,EL")) {
      // Reads the date from the out-side other reference number, where move_first reads the in
      // side.
      _tmpdate = butil.parseSQLDate(Lr_jsh.getOutotherreferno().substring(0, 8),
                                    "yyyyMMdd");
      Sub_JSH.setRedeemdate(_tmpdate);
      // A missing redeem date is only logged, as a warning, when the direct match flag is "0". The
      // entry is still returned and posted.
      if (Sub_JSH.getRedeemdate() == null
    		  && fsutil.eq(Sub_JSH.getDmatchflag(),"0")) {
        G_msg = Sub_JSH.getReftype() + "-" +
            bformat.formatDate(Sub_JSH.getRefdate(), "yyyyMMdd") + "-" +
            Sub_JSH.getRefno() + " has no direct match and tradedate specified.";
        dumpLog(G_msg);
        dumpLog("Data may be wrong.");
      }
    }
    else {
      Sub_JSH.setRedeemdate(Lr_jsh.getRedeemdate());
    }
    Sub_JSH.setRemainmethod(Lr_jsh.getRemainmethod());
    Sub_JSH.setRedeemno(Lr_jsh.getRedeemno());
    if (butil.isInset(Sub_JSH.getReftype(), "TC,GC,BC,EC,EL,DE,DL,TI")){
      Sub_JSH.setInflag("1");
      // Resets the flag for TC and GC, so for a TC entry the flag is "0" here and "1" in
      // move_first.
      if (butil.isInset(Sub_JSH.getReftype(), "TC,GC")) {
        Sub_JSH.setInflag("0");
      }
    }
    else {
      Sub_JSH.setInflag("0");
    }
    Sub_JSH.setContraflag("1");
    return Sub_JSH;
  }

}
