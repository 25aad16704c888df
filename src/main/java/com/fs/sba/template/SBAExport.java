package com.fs.sba.template;

import com.fs.bean.util.GlobalVariable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Date;

/**
 * The base of the export programs. An export's post calls mainExport, which writes the export
 * file through updateOut; each program overrides updateOut, or mainExport when it writes more
 * than one file. Files are written under the export path (the run-wide value EXPORT_PATH, which
 * ends with a separator) with the name of the export file (option -file).
 */
public class SBAExport extends SBAPost {
    public SBAExport() {
    }

    public SBAExport(String name) {
        super(name);
    }

    public String getExportpath() {
        Object path = GlobalVariable.getVariable("EXPORT_PATH");
        return path == null ? "" : path.toString();
    }

    public String getExportfile() { return getProperty("file"); }
    public void setExportfile(String file) { setProperty("file", file); }
    public String getServicetype() { return getProperty("servicetype"); }
    public void setServicetype(String servicetype) { setProperty("servicetype", servicetype); }
    /** The business day after the post date, which some exports select on. */
    public Date getTomorrow() { return getDateProperty("tomorrow"); }
    public void setTomorrow(Date tomorrow) { setDateProperty("tomorrow", tomorrow); }

    /** A writer on the export file under the export path. */
    public Writer createWriter() throws IOException {
        return createWriter(getExportpath() + getExportfile());
    }

    /** A writer on the file at the path, made afresh; its folder is made when it is missing. */
    public Writer createWriter(String path) throws IOException {
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        return new BufferedWriter(new FileWriter(file));
    }

    /** Writes the export: by default the one file that updateOut writes. */
    protected void mainExport(Connection conn, Connection refconn) throws Exception {
        updateOut(conn, refconn);
    }

    /** Writes the export file and answers the count of records; each export overrides it. */
    protected int updateOut(Connection conn, Connection refconn) throws Exception {
        return 0;
    }
}
