/*
 * Stand-in for the maker's framework interface com.fs.dev.post.PostTemplate, which no registry
 * serves: a poster that a multi-threaded post runs for its items, prepared before the first one.
 */
package com.fs.dev.post;

import java.sql.Connection;
import java.util.Map;

public interface PostTemplate {
    /** Called once before the run with the values the posters of the run share. */
    void initialize(Map transientVar) throws Exception;

    /** Prepares what the poster reads over and over, on the connections it will post on. */
    void optimize(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) throws Exception;
}
