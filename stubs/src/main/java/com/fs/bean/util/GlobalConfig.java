/*
 * Stand-in for the maker's framework class com.fs.bean.util.GlobalConfig, which no registry
 * serves: reads the connection settings of each section (SBAV, REFERENCE, ...) from the
 * settings file sba.properties (on the class path, or the file named by -Dsba.config) and
 * opens connections with them.
 */
package com.fs.bean.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class GlobalConfig {
    public static final String DB2 = "DB2";
    public static final String INFORMIX = "INFORMIX";
    public static final String MYSQL = "MYSQL";
    public static final String ORACLE = "ORACLE";
    public static final String POSTGRES = "POSTGRES";
    public static final String SQLSERVER = "SQLSERVER";

    private static Properties settings;

    public static synchronized Properties getSettings() throws IOException {
        if (settings == null) {
            Properties p = new Properties();
            String file = System.getProperty("sba.config");
            try (InputStream in = file != null ? new FileInputStream(file)
                    : GlobalConfig.class.getClassLoader().getResourceAsStream("sba.properties")) {
                if (in == null) {
                    throw new IOException("settings file sba.properties not found");
                }
                p.load(in);
            }
            settings = p;
        }
        return settings;
    }

    public static String getSetting(String section, String key) throws IOException {
        return getSettings().getProperty(section + "." + key);
    }

    /** Opens a connection to the database of the section; auto-commit is off. */
    public static Connection getConnection(String section) throws IOException, SQLException {
        String url = "jdbc:postgresql://" + getSetting(section, "host") + ":" + getSetting(section, "port") + "/"
                + getSetting(section, "database") + "?stringtype=unspecified";
        Connection conn = DriverManager.getConnection(url, getSetting(section, "user"), getSetting(section, "password"));
        conn.setAutoCommit(false);
        return conn;
    }

    /** True when both sections name the same database with the same user. */
    public static boolean isSameDatabase(String one, String other) throws IOException {
        for (String key : new String[] {"host", "port", "database", "user"}) {
            if (!String.valueOf(getSetting(one, key)).equals(String.valueOf(getSetting(other, key)))) {
                return false;
            }
        }
        return true;
    }

    /** The kind of database behind the connection, one of the constants above. */
    public static String getDataSource(Connection conn) {
        try {
            String name = conn.getMetaData().getDatabaseProductName().toUpperCase();
            if (name.contains("POSTGRES")) return POSTGRES;
            if (name.contains("INFORMIX")) return INFORMIX;
            if (name.contains("MICROSOFT")) return SQLSERVER;
            if (name.contains("ORACLE")) return ORACLE;
            if (name.contains("MYSQL")) return MYSQL;
            if (name.contains("DB2")) return DB2;
            return name;
        } catch (SQLException e) {
            return POSTGRES;
        }
    }
}
