/*
 * Holds one customer account and credit record as public string fields, filled from a column-keyed
 * map by obtain and written out as one text line by serializeToText. clear resets every field to
 * null so an instance can be reused between records, while obtain overwrites every field from the
 * map unless the map itself is null. Formatting of each value is left to the inherited
 * checkLength, so the line layout is fixed entirely by the order of the appends and the width
 * arguments given here.
 */
package com.fs.sba.model;

import com.fs.dev.model.Modeler;

import java.util.Map;

public class SBTC003Model extends Modeler {
  public String cust_id;
  public String acct_type;
  public String credit_limit;
  public String cust_mrg_code;
  public String cust_type;
  public String comm_cust_type;
  public String credit_type;
  public String credit_line;
  public String trader_id;
  public String buy_total_cr;
  public String sell_cr;
  public String limit_per_app;
  public String limit_value;
  public String sub_acc_code;
  public String sub_broker_id;
  public String mutual_fund_id;
  public String branch_id;
  public String sub_acct_flag;
  public String cash_bal;
  public String debt;
  public String collat;
  public String custcode;
  public String market;
  public String calcommmethod;
  public String packagetype;
  public String sdcaccount;

  public SBTC003Model() {
  }

  /**
   * Passes the delimiter straight to Modeler; nothing in this class reads it.
   */
  public SBTC003Model(String delimiter) {
    super(delimiter);
  }

  /**
   * Nulls all 26 fields; a field added to the class must also be added here, or a reused instance
   * carries its old value into the next record.
   */
  public void clear() {
    cust_id = null;
    acct_type = null;
    credit_limit = null;
    cust_mrg_code = null;
    cust_type = null;
    comm_cust_type = null;
    credit_type = null;
    credit_line = null;
    trader_id = null;
    buy_total_cr = null;
    sell_cr = null;
    limit_per_app = null;
    limit_value = null;
    sub_acc_code = null;
    sub_broker_id = null;
    mutual_fund_id = null;
    branch_id = null;
    sub_acct_flag = null;
    cash_bal = null;
    debt = null;
    collat = null;
    custcode = null;
    market = null;
    calcommmethod = null;
    packagetype = null;
    sdcaccount = null;
  }

  /**
   * Each field takes the map entry of the same name, so a missing key yields null. An entry that
   * is not a String throws ClassCastException at its cast, leaving the fields before it already
   * overwritten. A null map returns early and leaves every field unchanged.
   */
  public void obtain(Map record) {
    if (record == null)
      return;
    cust_id = (String) record.get("cust_id");
    acct_type = (String) record.get("acct_type");
    credit_limit = (String) record.get("credit_limit");
    cust_mrg_code = (String) record.get("cust_mrg_code");
    cust_type = (String) record.get("cust_type");
    comm_cust_type = (String) record.get("comm_cust_type");
    credit_type = (String) record.get("credit_type");
    credit_line = (String) record.get("credit_line");
    trader_id = (String) record.get("trader_id");
    buy_total_cr = (String) record.get("buy_total_cr");
    sell_cr = (String) record.get("sell_cr");
    limit_per_app = (String) record.get("limit_per_app");
    limit_value = (String) record.get("limit_value");
    sub_acc_code = (String) record.get("sub_acc_code");
    sub_broker_id = (String) record.get("sub_broker_id");
    mutual_fund_id = (String) record.get("mutual_fund_id");
    branch_id = (String) record.get("branch_id");
    sub_acct_flag = (String) record.get("sub_acct_flag");
    cash_bal = (String) record.get("cash_bal");
    debt = (String) record.get("debt");
    collat = (String) record.get("collat");
    custcode = (String) record.get("custcode");
    market = (String) record.get("market");
    calcommmethod = (String) record.get("calcommmethod");
    packagetype = (String) record.get("packagetype");
    sdcaccount = (String) record.get("sdcaccount");
  }

  /**
   * Appends the 26 fields in a fixed order, each through checkLength with its width, then a
   * newline; the widths add up to 148. Moving one append shifts every later field in the output.
   * The third argument is 1 for cust_mrg_code, buy_total_cr, sell_cr, limit_value, cash_bal, debt
   * and collat, and 0 for the rest.
   */
  public String serializeToText() {
    StringBuilder builder = new StringBuilder();
    builder.append(checkLength(cust_id, 10, 0));
    builder.append(checkLength(acct_type, 1, 0));
    builder.append(checkLength(credit_limit, 13, 0));
    builder.append(checkLength(cust_mrg_code, 3, 1));
    builder.append(checkLength(cust_type, 1, 0));
    builder.append(checkLength(comm_cust_type, 1, 0));
    builder.append(checkLength(credit_type, 1, 0));
    builder.append(checkLength(credit_line, 1, 0));
    builder.append(checkLength(trader_id, 4, 0));
    builder.append(checkLength(buy_total_cr, 13, 1));
    builder.append(checkLength(sell_cr, 13, 1));
    builder.append(checkLength(limit_per_app, 3, 0));
    builder.append(checkLength(limit_value, 11, 1));
    builder.append(checkLength(sub_acc_code, 2, 0));
    builder.append(checkLength(sub_broker_id, 2, 0));
    builder.append(checkLength(mutual_fund_id, 2, 0));
    builder.append(checkLength(branch_id, 2, 0));
    builder.append(checkLength(sub_acct_flag, 1, 0));
    builder.append(checkLength(cash_bal, 13, 1));
    builder.append(checkLength(debt, 13, 1));
    builder.append(checkLength(collat, 13, 1));
    builder.append(checkLength(custcode, 10, 0));
    builder.append(checkLength(market, 1, 0));
    builder.append(checkLength(calcommmethod, 1, 0));
    builder.append(checkLength(packagetype, 3, 0));
    builder.append(checkLength(sdcaccount, 10, 0));
    builder.append("\n");
    return builder.toString();
  }

  public String toString() {
    return super.toString() + "{cust_id=" + cust_id + ",acct_type=" + acct_type + ",credit_limit=" + credit_limit
        + ",cust_mrg_code=" + cust_mrg_code + ",cust_type=" + cust_type + ",comm_cust_type=" + comm_cust_type
        + ",credit_type=" + credit_type + ",credit_line=" + credit_line + ",trader_id=" + trader_id
        + ",buy_total_cr=" + buy_total_cr + ",sell_cr=" + sell_cr + ",limit_per_app=" + limit_per_app
        + ",limit_value=" + limit_value + ",sub_acc_code=" + sub_acc_code + ",sub_broker_id=" + sub_broker_id
        + ",mutual_fund_id=" + mutual_fund_id + ",branch_id=" + branch_id + ",sub_acct_flag=" + sub_acct_flag
        + ",cash_bal=" + cash_bal + ",debt=" + debt + ",collat=" + collat + ",market=" + market + ",calcommmethod="
        + calcommmethod + ",packagetype=" + packagetype + ",sdcaccount=" + sdcaccount + "}";
  }
}
