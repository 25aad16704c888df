package com.fs.dev.smart.lib;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The system values (PS) that every post reads, loaded once at the start of a run.
 * KNDATE is the business date the posts run for: the -kndate option, or the database's
 * current date.
 */
public class PostSystemValue {
    public Date KNDATE;

    public void load(Connection conn, Date kndate) throws Exception {
        KNDATE = kndate;
        if (KNDATE == null) {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select current_date")) {
                rs.next();
                KNDATE = rs.getDate(1);
            }
        }
    }
}
