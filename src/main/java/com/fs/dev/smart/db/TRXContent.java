package com.fs.dev.smart.db;

/**
 * The transaction branch, market, settlement and team of an account, as
 * AccountLibrary.getTrxInfo hands them back; not a row of a table of its own.
 */
public class TRXContent extends TableContent {
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;

    @Override
    public String getTableName() {
        return "trx";
    }

    public String getTrxbranch() {
        return trxbranch;
    }

    public String getTrxmktid() {
        return trxmktid;
    }

    public String getTrxsettleid() {
        return trxsettleid;
    }

    public String getTrxteamid() {
        return trxteamid;
    }
}
