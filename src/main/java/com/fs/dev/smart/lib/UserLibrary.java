/*
 * Reads one user's tus row into a TUSContent bean, through a KnSQL query built on this poster's
 * context.
 */
package com.fs.dev.smart.lib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.TUSContent;
import com.fs.sba.template.JPoster;

import java.sql.Connection;
import java.sql.ResultSet;

/** User look-ups on tus. */
public class UserLibrary extends JPoster {

    public UserLibrary() {
    }

    public UserLibrary(GlobalBean global) {
        setGlobalBean(global);
    }

    /** The user's tus row; an empty bean when the user is not there. */
    public TUSContent getUserInfo(Connection conn, String userid) throws Exception {
        TUSContent user = new TUSContent();
        // The bean takes the global context before fetchResult fills it, so a missing user still
        // returns an initialised bean.
        user.init(getGlobal());
        KnSQL sql = new KnSQL(this);
        sql.append("select * from tus where s_userid = ?userid ");
        sql.setParameter("userid", userid);
        try (ResultSet rs = sql.executeQuery(conn)) {
            // Only the first row is read; any further row with the same user id is ignored.
            if (rs.next()) {
                user.fetchResult(rs);
            }
        }
        return user;
    }
}
