package com.fs.sba.template;

import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.SubPostTemplate;
import com.fs.dev.smart.lib.PostSystemValue;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

/**
 * The base of the units (steps) that the programs hand work to. A unit takes its parent's
 * context through obtain(parent) or its global bean through setGlobalBean. Run from its own main,
 * a unit posts its whole range as a program's poster would (runPoster).
 */
public class SBAPostUnit extends SBAPost implements SubPostTemplate {
    public SBAPostUnit() {
    }

    public SBAPostUnit(String name) {
        super(name);
    }

    /** Prepares what the unit reads over and over before a run; a unit that has such work overrides it. */
    public void optimize(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) throws Exception {
    }

    /** Takes the system values; a unit with settings or helpers to load overrides it. */
    public void initial(Connection conn, PostSystemValue ps) throws Exception {
        PS = ps;
    }

    /** Posts one item, or the unit's whole range when data is null; a unit that posts overrides it. */
    protected int post(Connection conn, Connection refconn, PostDataInterface data, String userid, String userbranch) throws Exception {
        return 0;
    }

    @Override
    public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
        return runPoster(this, conn, refconn, userid, userbranch);
    }

    /** The collation clause for the text columns of temporary tables: none on PostgreSQL. */
    public String getCollate() {
        return null;
    }

    public BigDecimal resetNullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Where the data set of the name is kept for this run: -datapath, else a folder of this
     * process under the system's temporary folder, which all units and threads of the run share.
     */
    public String getDataFileName(String name) {
        String path = getProperty("datapath");
        File dir = path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "sba-" + ProcessHandle.current().pid());
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    /** Keeps the rows of the result set in a data set file (a name alone goes to getDataFileName) and closes it. */
    public void writeDataSet(ResultSet rs, String file) throws Exception {
        File target = new File(file).isAbsolute() ? new File(file) : new File(getDataFileName(file));
        try {
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(rs);
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(target))) {
                out.writeObject(rows);
            }
            target.deleteOnExit();
        } finally {
            close(rs);
        }
    }

    /** The rows of a data set file whose columns hold the values of param (column name to value). */
    public ResultSet loadDataSet(String file, Map<String, Object> param) throws Exception {
        File source = new File(file).isAbsolute() ? new File(file) : new File(getDataFileName(file));
        CachedRowSet rows;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(source))) {
            rows = (CachedRowSet) in.readObject();
        }
        rows.beforeFirst();
        while (rows.next()) {
            for (Map.Entry<String, Object> e : param.entrySet()) {
                Object value = rows.getObject(e.getKey());
                if (value == null ? e.getValue() != null : e.getValue() == null || !value.toString().equals(e.getValue().toString())) {
                    rows.deleteRow();
                    break;
                }
            }
        }
        rows.beforeFirst();
        return rows;
    }
}
