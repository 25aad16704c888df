package com.fs.sba.template;

import java.sql.Connection;
import java.util.Map;

/**
 * The base of the units (steps) that the programs hand work to. A unit takes its parent's
 * context through obtain(parent) or its global bean through setGlobalBean.
 */
public class SBAPostUnit extends SBAPost {
    public SBAPostUnit() {
    }

    public SBAPostUnit(String name) {
        super(name);
    }

    /** Prepares what the unit reads over and over before a run; a unit that has such work overrides it. */
    public void optimize(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) throws Exception {
    }
}
