/*
 * Carries one vtaccpayment row. AccountLibrary.loadRecPayInfo fills one per row and files it by
 * v_rptype and v_transtype, which have no field here. The v_ prefix makes fetchResult look for
 * v_bankcode, v_paytype and the like, and row columns without a field, such as v_effdate, are
 * skipped. An empty instance, as getPaymentInfo returns for an unknown trxtype, has every field
 * null.
 */
package com.fs.dev.smart.db;

/** A row of table vtaccpayment: an account's receive or payment details. */
public class VTACCPAYMENTContent extends TableContent {
    private String bankaccname;
    private String bankaccno;
    private String bankbranchcode;
    private String bankcode;
    private String bankcodeextra;
    private String clearbankcode;
    private String crosstype;
    private String holdpayment;
    private String paytype;

    @Override
    public String getTableName() {
        return "vtaccpayment";
    }

    @Override
    public String getPrefix() {
        return "v_";
    }

    public String getBankaccname() {
        return bankaccname;
    }

    public String getBankaccno() {
        return bankaccno;
    }

    public String getBankbranchcode() {
        return bankbranchcode;
    }

    public String getBankcode() {
        return bankcode;
    }

    public String getBankcodeextra() {
        return bankcodeextra;
    }

    public String getClearbankcode() {
        return clearbankcode;
    }

    public String getCrosstype() {
        return crosstype;
    }

    public String getHoldpayment() {
        return holdpayment;
    }

    public String getPaytype() {
        return paytype;
    }
}
