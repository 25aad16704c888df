package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table tus. */
public class TUSContent extends TableContent {
    private String userid;
    private String teamid;
    private String userpassword;
    private Date passwordexpiredate;

    @Override
    public String getTableName() {
        return "tus";
    }

    public String getUserid() {
        return userid;
    }

    public String getTeamid() {
        return teamid;
    }

    public String getUserpassword() {
        return userpassword;
    }

    public Date getPasswordexpiredate() {
        return passwordexpiredate;
    }
}
