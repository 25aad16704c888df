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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        return tsqlBatches(conn);
    }

    private static final Pattern EXEC = Pattern.compile("(?is)\\bexec\\s+(\\w+)\\s+([^\\n]*?)\\s*\\n\\s*select\\s+(.*)");

    /**
     * The connection, whose prepareStatement takes a SQL Server batch that declares variables,
     * executes a procedure with them as its last, output arguments and selects them (declare @_1
     * ... exec p ?,?,@_1 select @_1 a) as the select from the database function of that name with
     * its out parameters (select o."_1" a from p(?,?) as o("_1")); other SQL goes as it is.
     */
    private static Connection tsqlBatches(Connection conn) {
        return (Connection) Proxy.newProxyInstance(GlobalConfig.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    if (method.getName().equals("prepareStatement") && args[0] instanceof String
                            && ((String) args[0]).trim().toLowerCase().startsWith("declare @")) {
                        args[0] = fromTsqlBatch((String) args[0]);
                    }
                    try {
                        return method.invoke(conn, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static String fromTsqlBatch(String batch) {
        Matcher m = EXEC.matcher(batch);
        if (!m.find()) {
            return batch;
        }
        List<String> in = new ArrayList<>();
        List<String> out = new ArrayList<>();
        for (String arg : m.group(2).split(",")) {
            arg = arg.trim();
            if (arg.startsWith("@")) {
                out.add("\"" + arg.substring(1) + "\"");
            } else {
                in.add(arg);
            }
        }
        return "select " + m.group(3).trim().replaceAll("@(\\w+)", "o.\"$1\"") + " from " + m.group(1) + "("
                + String.join(",", in) + ") as o(" + String.join(",", out) + ")";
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
            throw new IllegalStateException(e);
        }
    }
}
