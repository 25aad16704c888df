package com.fs.sba.template;

import com.fs.dev.post.SubPostTemplate;

import java.sql.Connection;

/**
 * The base of the posting programs; everything else it does stands in JPoster. A program that
 * names its steps in getPosters runs them in turn (runPoster).
 */
public class SBAPost extends JPoster {
    public SBAPost() {
    }

    public SBAPost(String name) {
        super(name);
    }

    /** The id under which the program marks the rows it writes. */
    public String getProgramid() {
        return getProgram();
    }

    /** The units this program runs, in order; none by default. */
    public SubPostTemplate[] getPosters() {
        return null;
    }

    /** Runs the posters of getPosters, each with this program's context. */
    @Override
    protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
        SubPostTemplate[] posters = getPosters();
        if (posters == null) {
            return super.post(conn, refconn, userid, userbranch);
        }
        initialize(getTransient());
        for (SubPostTemplate poster : posters) {
            SBAPostUnit unit = (SBAPostUnit) poster;
            unit.obtain(this);
            runPoster(unit, conn, refconn, userid, userbranch);
        }
        return 0;
    }

    /**
     * Runs a unit over its whole range: initial, initialize, optimize, then post with no item.
     * With a private transaction its statements commit as they go, so that threads on connections
     * of their own read what it prepared; the unit then opens, commits or rolls back its own.
     */
    protected int runPoster(SBAPostUnit unit, Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
        unit.initial(conn, PS);
        unit.initialize(getTransient());
        boolean privateTransaction = unit.isPrivateTransaction();
        if (privateTransaction) {
            conn.setAutoCommit(true);
        }
        try {
            unit.optimize(conn, refconn, getTransient(), userid, userbranch);
            return unit.post(conn, refconn, null, userid, userbranch);
        } finally {
            if (privateTransaction) {
                conn.setAutoCommit(false);
            }
        }
    }
}
