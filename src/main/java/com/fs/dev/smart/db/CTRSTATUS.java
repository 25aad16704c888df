package com.fs.dev.smart.db;

import java.math.BigDecimal;

/**
 * The running state of one matching pass: the callers set and read the fields directly, reset
 * them per posting and take the totals down as rows are matched.
 */
public class CTRSTATUS {
    public String Gr_BuySide;
    public String Gr_SellSide;
    public String acct_share_match;
    public String cust_share_net;
    public BigDecimal margin_rate;
    public String match_set;
    public BigDecimal smargin_rate;
    public BigDecimal trans_amt;
    public BigDecimal trans_amtmake;
    public BigDecimal trans_commbroker;
    public BigDecimal trans_commsub;
    public BigDecimal trans_cost;
    public int trans_cutorder;
    public BigDecimal trans_duty;
    public BigDecimal trans_paidamt;
    public int trans_seqno;
    public BigDecimal trans_unit;
    public BigDecimal trans_vatbroker;
    public BigDecimal trans_vatsub;
    public String vat_flag;
}
