package com.fs.sba.template;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanFormat;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.bean.util.GlobalConfig;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.post.JMultiPost;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostListener;
import com.fs.dev.post.PostThread;
import com.fs.dev.smart.lib.DBLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.util.DataManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The base of every batch program and unit. A program is started as
 * <code>main -name value ...</code>; mainpost reads the options into the properties, opens the
 * connections of the section and the center section, loads the system values (PS) and runs
 * post(conn, refconn, userid, userbranch) in one transaction.
 */
public class JPoster {
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    public static final BigDecimal ONE_THOUSAND = new BigDecimal(1000);

    protected FsUtility fsutil = new FsUtility();
    protected BeanUtility butil = new BeanUtility();
    protected BeanFormat bformat = new BeanFormat();
    protected DBLibrary dblib = new DBLibrary();
    protected PostSystemValue PS = new PostSystemValue();
    protected StringBuffer buffer = new StringBuffer();

    private String program;
    /** The posting database's section, SBAV, unless the program names another. */
    private String section = "SBAV";
    private String centerSection;
    private String globalSection;
    private GlobalBean global;
    /** The options; the programs put null to clear one (setRprefdate(null)), so that removes it. */
    private Properties properties = new Properties() {
        @Override
        public synchronized Object put(Object key, Object value) {
            return value == null ? remove(key) : super.put(key, value);
        }
    };
    private Connection connection;
    private Connection centerConnection;
    private JPoster parentProcess;

    public JPoster() {
    }

    public JPoster(String name) {
        this.program = name;
    }

    public static void usage(Class<?> c) {
        System.out.println("Usage: java " + c.getName() + " -option value ...");
    }

    public static void usage() {
        usageInfo();
    }

    public static void usageInfo() {
        System.out.println("\t-kndate     yyyymmdd   business date (default: today)");
        System.out.println("\t-postflag   post flag");
        System.out.println("\t-userid     user id");
        System.out.println("\t-userbranch user branch");
    }

    public String fetchVersion() {
        return JPoster.class + "=$Revision: 1.0 $\n";
    }

    public String getProgram() { return program; }
    public void setProgram(String program) { this.program = program; }
    public void setSection(String section) { this.section = section; }
    public void setCenterSection(String centerSection) { this.centerSection = centerSection; }
    public void setGlobalSection(String globalSection) { this.globalSection = globalSection; }
    /** Each run opens its own connections (mainpost), pooled or not. */
    public void setConnectionPool(boolean connectionPool) { }
    public GlobalBean getGlobal() { return global; }
    public void setGlobalBean(GlobalBean global) { this.global = global; }
    public Connection getConnection() { return connection; }
    public void setConnection(Connection connection) { this.connection = connection; }
    public Connection getCenterConnection() { return centerConnection; }
    public void setCenterConnection(Connection centerConnection) { this.centerConnection = centerConnection; }

    public JPoster getParentProcess() { return parentProcess; }

    public Properties getProperties() { return properties; }

    public String getProperty(String key) {
        Object value = properties.get(key);
        return value == null ? null : value.toString();
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** A date option, given as yyyymmdd (or yyyy-mm-dd), or a date put in the properties. */
    public Date getDateProperty(String key) {
        Object value = properties.get(key);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof java.util.Date) {
            return new Date(((java.util.Date) value).getTime());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.length() == 8 && text.chars().allMatch(Character::isDigit)) {
            text = text.substring(0, 4) + "-" + text.substring(4, 6) + "-" + text.substring(6);
        }
        return Date.valueOf(text);
    }

    public void setDateProperty(String key, Date value) {
        properties.put(key, value);
    }

    public Date getPostdate() { return getDateProperty("postdate"); }
    public void setPostdate(Date postdate) { setDateProperty("postdate", postdate); }
    public void setPostdate(String postdate) { setProperty("postdate", postdate); }
    /** The date the program runs on. */
    public Date getDoDate() { return BeanUtility.getCurrentDate(); }
    public String getPostflag() { return getProperty("postflag"); }
    public void setPostflag(String postflag) { setProperty("postflag", postflag); }
    public String getUserid() { return getProperty("userid"); }
    public void setUserid(String userid) { setProperty("userid", userid); }
    public String getUserbranch() { return getProperty("userbranch"); }
    public void setUserbranch(String userbranch) { setProperty("userbranch", userbranch); }
    public String getProgname() {
        String progname = getProperty("progname");
        return progname == null ? program : progname;
    }
    public void setProgname(String progname) { setProperty("progname", progname); }
    public String getXchgmkt() { return getProperty("xchgmkt"); }
    public void setXchgmkt(String xchgmkt) { setProperty("xchgmkt", xchgmkt); }

    /**
     * Takes the context of the parent: global bean, system values, properties, connections, and
     * the name of the program that runs (getProgname), which the units test and log under.
     */
    public void obtain(JPoster parent) {
        parentProcess = parent;
        global = parent.global;
        PS = parent.PS;
        properties.putAll(parent.properties);
        properties.put("progname", parent.getProgname());
        connection = parent.connection;
        centerConnection = parent.centerConnection;
    }

    /** Reads -name value pairs; an option with no value is taken as "1". */
    protected void readOptions(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-") && args[i].length() > 1) {
                String key = args[i].substring(1).toLowerCase();
                if (i + 1 < args.length && !(args[i + 1].startsWith("-") && args[i + 1].length() > 1
                        && !Character.isDigit(args[i + 1].charAt(1)))) {
                    properties.put(key, args[++i]);
                } else {
                    properties.put(key, "1");
                }
            }
        }
    }

    /**
     * Runs the program: options, connections, system values, then post in one transaction that
     * is committed, or rolled back and reported when post fails.
     */
    public int mainpost(String[] args) throws Exception {
        readOptions(args);
        DataManager.clear();
        if (getUserid() == null) {
            setUserid(System.getProperty("user.name"));
        }
        if (getUserbranch() == null) {
            setUserbranch("00");
        }
        if (global == null) {
            global = new GlobalBean();
            global.setFsUser(getUserid());
            global.setFsBranch(getUserbranch());
            global.setFsProg(program);
        }
        Connection conn = GlobalConfig.getConnection(section);
        Connection refconn = conn;
        if (centerSection != null && !GlobalConfig.isSameDatabase(section, centerSection)) {
            try {
                refconn = GlobalConfig.getConnection(centerSection);
            } catch (Exception ex) {
                conn.close();
                throw ex;
            }
        }
        connection = conn;
        centerConnection = refconn;
        try {
            log("Start " + program + " " + String.join(" ", args));
            PS = new PostSystemValue();
            PS.load(conn, getDateProperty("kndate"));
            int result = post(conn, refconn, getUserid(), getUserbranch());
            conn.commit();
            if (refconn != conn) {
                refconn.commit();
            }
            log("End " + program + " : " + result);
            return result;
        } catch (Exception ex) {
            conn.rollback();
            if (refconn != conn) {
                refconn.rollback();
            }
            log("Error " + program + " : " + ex + " (rolled back)");
            throw ex;
        } finally {
            if (refconn != conn) {
                refconn.close();
            }
            conn.close();
        }
    }

    protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
        return 0;
    }

    public void log(String message) {
        System.out.println(BeanUtility.getCurrentTimestamp() + " [" + getProgname() + "] " + message);
    }

    public void log(String title, String message) {
        log(title + message);
    }

    public void dumpLog(String message) {
        log(message);
    }

    /** Stops the run: post fails and its transaction is rolled back. */
    public void abort() throws Exception {
        throw new Exception(getProgname() + " aborted");
    }

    public KnSQL getKnSQL() {
        return new KnSQL(this);
    }

    public String getDBPrefix() {
        Object prefix = GlobalVariable.getVariable("DBPREFIX");
        return prefix == null ? "" : prefix.toString();
    }

    /**
     * The name under which a work table stands on this connection: the table of the schema where
     * there is one and no temporary table hides it, else the session's temporary table
     * (pg_temp.name), so that the programs' select ... into the name makes a temporary table on
     * PostgreSQL as it does on the other databases.
     */
    public String getTableName(Connection conn, String table) {
        if (conn == null) {
            return table;
        }
        KnSQL sql = new KnSQL(this);
        sql.append("select 1 from pg_class c where c.oid = to_regclass(?table) and c.relpersistence <> 't'");
        sql.setParameter("table", table);
        try (ResultSet rs = sql.executeQuery(conn)) {
            return rs.next() ? table : "pg_temp." + table;
        } catch (java.sql.SQLException ex) {
            Trace.debug(ex);
            return table;
        }
    }

    public TemporaryTable createTemporaryTable(String table) {
        return new TemporaryTable(getTableName(connection, table));
    }

    public void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.getStatement().close();
            } catch (Exception ex) {
                Trace.debug(ex);
            }
            try {
                rs.close();
            } catch (Exception ex) {
                Trace.debug(ex);
            }
        }
    }

    /** The text cut or padded with blanks on the right to the length. */
    public String chkLength(String text, int length) {
        return chkLength(text, length, 0);
    }

    /** kind 0: text, padded with blanks on the right; else a number, padded with zeros on the left. */
    public String chkLength(String text, int length, int kind) {
        if (text == null) {
            text = "";
        }
        if (text.length() >= length) {
            return kind == 0 ? text.substring(0, length) : text.substring(text.length() - length);
        }
        StringBuilder pad = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            pad.append(kind == 0 ? ' ' : '0');
        }
        return kind == 0 ? text + pad : pad + text;
    }

    /** The text cut to the length or padded with blanks on the left. */
    public String chkLengthRight(String text, int length) {
        if (text == null) {
            text = "";
        }
        if (text.length() >= length) {
            return text.substring(0, length);
        }
        return " ".repeat(length - text.length()) + text;
    }

    // ---- Multi-threaded posting, shared by the programs (getPosters), their units and JMultiPoster:
    // the settings (as properties, so that obtain hands them on and options can set them), the
    // data list and the threads that post it.
    private Connection globalConnection;
    private String alias;
    private Map transientVar;
    private JMultiPost multiPost;

    public Connection getGlobalConnection() { return globalConnection; }
    public void setGlobalConnection(Connection globalConnection) { this.globalConnection = globalConnection; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }

    private boolean getFlag(String key, boolean otherwise) {
        String value = getProperty(key);
        return value == null ? otherwise : "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** -threads: how many threads post the data list; 1 when not given. */
    public int getThreadCount() {
        String value = getProperty("threads");
        return value == null || value.trim().isEmpty() ? 1 : Math.max(1, Integer.parseInt(value.trim()));
    }
    /** Whether the first failure stops the run (the default), or failures are collected. */
    public boolean isTerminateWhenError() { return getFlag("terminatewhenerror", true); }
    public void setTerminateWhenError(boolean on) { setProperty("terminatewhenerror", String.valueOf(on)); }
    /**
     * Whether each thread posts on connections of its own rather than this poster's; only in a
     * private transaction, since PostgreSQL reads no uncommitted rows and threads on other
     * connections would miss what the poster prepared in its open transaction.
     */
    public boolean isSplitConnection() { return getFlag("splitconnection", false) && isPrivateTransaction(); }
    public void setSplitConnection(boolean on) { setProperty("splitconnection", String.valueOf(on)); }
    /** Whether the unit commits its own work: its statements commit as they go until it opens its transaction. */
    public boolean isPrivateTransaction() { return getFlag("privatetransaction", false); }
    public void setPrivateTransaction(boolean on) { setProperty("privatetransaction", String.valueOf(on)); }
    /** Whether the threads go by this poster's alias. */
    public boolean isUsingAlias() { return getFlag("usingalias", false); }
    public void setUsingAlias(boolean on) { setProperty("usingalias", String.valueOf(on)); }
    /** -commitwork: "1" or "true" lets a unit with a private transaction commit its work. */
    public String getCommitwork() { return getProperty("commitwork"); }
    /** -failpath: the folder of the failure files, with its separator at the end ("" for here). */
    public String getFailpath() {
        String path = getProperty("failpath");
        return path == null || path.isEmpty() || path.endsWith(File.separator) ? (path == null ? "" : path) : path + File.separator;
    }
    /** -failfile: a failure file whose items are posted again instead of the selected ones. */
    public String getFailfile() { return getProperty("failfile"); }

    /** The values the posters of one run share: the parent's, else this poster's own. */
    public Map getTransient() {
        if (transientVar == null) {
            transientVar = parentProcess != null ? parentProcess.getTransient() : new HashMap();
        }
        return transientVar;
    }

    /** Called once before the run with getTransient(); a poster with settings to make overrides it. */
    public void initialize(Map transientVar) throws Exception {
    }

    protected JMultiPost getMultiPost() {
        if (multiPost == null) {
            multiPost = new JMultiPost(null);
        }
        multiPost.setAlias(isUsingAlias() ? getAlias() : null);
        return multiPost;
    }

    public List<PostDataInterface> getDataChunk() { return getMultiPost().getDataChunk(); }
    public void addPostData(PostDataInterface data) { getMultiPost().addPostData(data); }
    public void addAll(Collection<? extends PostDataInterface> datas) { getMultiPost().addAll(datas); }
    public void setRoundRobin(boolean roundRobin) { getMultiPost().setRoundRobin(roundRobin); }

    /**
     * A thread of the engine: with split connections it opens connections of its own from this
     * poster's sections, else it posts on this poster's connections.
     */
    protected PostThread createPostThread(Class<? extends PostThread> clazz, JMultiPost poster, int index) throws Exception {
        PostThread pt = clazz.getConstructor(JMultiPost.class, int.class).newInstance(poster, index);
        if (isSplitConnection()) {
            Connection conn = GlobalConfig.getConnection(section);
            Connection refconn;
            try {
                refconn = centerSection == null || GlobalConfig.isSameDatabase(section, centerSection)
                        ? conn : GlobalConfig.getConnection(centerSection);
            } catch (Exception ex) {
                conn.close();
                throw ex;
            }
            pt.setConnections(conn, refconn, globalSection == null ? null : GlobalConfig.getConnection(globalSection), true);
        } else {
            pt.setConnections(connection, centerConnection, globalConnection, false);
        }
        return pt;
    }

    /** A thread that runs the listener once on this poster's connections (see processTask(PostThread[])). */
    public PostThread createTask(String name, PostListener listener) {
        PostThread pt = new PostThread(getMultiPost(), -1);
        pt.setName(name);
        pt.setConnections(connection, centerConnection, globalConnection, false);
        pt.setListener(listener);
        return pt;
    }

    /** Runs the tasks side by side and waits for them; the first failure is thrown. */
    public void processTask(PostThread[] tasks) throws Exception {
        getMultiPost().process(tasks);
        throwFirstError(tasks);
    }

    public PostThread[] processTask(PostListener listener) throws Exception {
        return processTask(isTerminateWhenError(), isPrivateTransaction(), listener);
    }

    public PostThread[] processTask(boolean terminateWhenError, boolean transaction, PostListener listener) throws Exception {
        return processTask(getThreadCount(), terminateWhenError, transaction, listener);
    }

    /**
     * Posts the data list on count threads, which take its items and run the listener for each;
     * the list is empty afterwards. With terminateWhenError the first failure stops the run and is
     * thrown, else the failures stay with the threads (restoreDataList). With transaction a thread
     * on connections of its own commits each item, or rolls back the one that failed.
     */
    public PostThread[] processTask(int count, boolean terminateWhenError, boolean transaction, PostListener listener) throws Exception {
        PostThread[] threads = new PostThread[Math.max(1, count)];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = createPostThread(PostThread.class, getMultiPost(), i);
            threads[i].setListener(listener);
            threads[i].setTerminateWhenError(terminateWhenError);
            threads[i].setTransaction(transaction);
        }
        getMultiPost().process(threads);
        if (terminateWhenError) {
            throwFirstError(threads);
        }
        return threads;
    }

    protected void throwFirstError(PostThread[] threads) throws Exception {
        for (PostThread t : threads) {
            if (!t.getErrors().isEmpty()) {
                throw t.getErrors().get(0);
            }
        }
    }

    /** Adds the items that failed on the threads to the collection. */
    public void restoreDataList(PostThread[] threads, Collection<PostDataInterface> datas) {
        for (PostThread t : threads) {
            datas.addAll(t.getFailures());
        }
    }

    public void saveFailureTransactions(PostThread[] threads) throws IOException {
        List<PostDataInterface> failures = new ArrayList<>();
        restoreDataList(threads, failures);
        saveFailureTransactions(failures);
    }

    /** Writes the failed items, one a line, to getFailpath() + progname + ".fail" for a rerun with -failfile. */
    public void saveFailureTransactions(Collection<PostDataInterface> datas) throws IOException {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        String file = getFailpath() + getProgname() + ".fail";
        List<String> lines = new ArrayList<>();
        for (PostDataInterface data : datas) {
            lines.add(String.valueOf(data));
        }
        Files.write(Paths.get(file), lines);
        log(datas.size() + " failed, written to " + file);
    }

    /** Puts the items of a failure file into the data list, each a new clazz parsed from its line. */
    public void loadFailureTransactions(Class<? extends PostDataInterface> clazz, String file) throws Exception {
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.trim().isEmpty()) {
                PostDataInterface data = clazz.getDeclaredConstructor().newInstance();
                data.parse(line);
                addPostData(data);
            }
        }
    }
}
