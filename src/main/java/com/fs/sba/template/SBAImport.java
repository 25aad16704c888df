package com.fs.sba.template;

import com.fs.bean.util.GlobalVariable;

/**
 * The base of the import programs. An import's post reads its file, named by the import file
 * (option -file), from the import path (the run-wide value IMPORT_PATH, which ends with a
 * separator).
 */
public class SBAImport extends SBAPost {
    public SBAImport() {
    }

    public SBAImport(String name) {
        super(name);
    }

    public String getImportpath() {
        Object path = GlobalVariable.getVariable("IMPORT_PATH");
        return path == null ? "" : path.toString();
    }

    public String getImportfile() { return getProperty("file"); }
    public void setImportfile(String file) { setProperty("file", file); }
}
