/*
 * Carries values for the jcvb table, whose name getTableName returns, as two string fields read
 * through plain getters.
 */
package com.fs.dev.smart.db;

/** A row of table jcvb. */
public class JCVBContent extends TableContent {
    private String oldmktid;
    private String oldteamid;

    @Override
    public String getTableName() {
        return "jcvb";
    }

    public String getOldmktid() {
        return oldmktid;
    }

    public String getOldteamid() {
        return oldteamid;
    }
}
