package com.fs.dev.smart.db;

/** A row of view vtaccpayment. */
public class VTACCPAYMENTContent extends TableContent {
    private String bankaccno;
    private String bankbranchcode;
    private String bankcode;
    private String clearbankcode;
    private String bankaccname;
    private String bankcodeextra;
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

    public String getBankaccno() {
        return bankaccno;
    }

    public String getBankbranchcode() {
        return bankbranchcode;
    }

    public String getBankcode() {
        return bankcode;
    }

    public String getClearbankcode() {
        return clearbankcode;
    }

    public String getBankaccname() {
        return bankaccname;
    }

    public String getBankcodeextra() {
        return bankcodeextra;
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
