/*
 * Stand-in for the maker's framework class com.fs.bean.misc.Trace, which no registry serves:
 * writes debug, info and error lines to standard error. Debug lines show only when the
 * system property sba.debug is true.
 */
package com.fs.bean.misc;

public class Trace {
    private static final boolean DEBUG = Boolean.getBoolean("sba.debug");

    private static String name(Object owner) {
        return owner == null ? "" : owner.getClass().getSimpleName() + ": ";
    }

    public static void debug(Object message) {
        if (DEBUG) {
            System.err.println("[DEBUG] " + message);
        }
    }

    public static void debug(Object owner, Object message) {
        debug(name(owner) + message);
    }

    public static void info(Object message) {
        System.err.println("[INFO] " + message);
    }

    public static void info(Object owner, Object message) {
        info(name(owner) + message);
    }

    public static void error(Object message) {
        System.err.println("[ERROR] " + message);
        if (message instanceof Throwable) {
            ((Throwable) message).printStackTrace(System.err);
        }
    }

    public static void error(Object owner, Object message) {
        System.err.println("[ERROR] " + name(owner) + message);
        if (message instanceof Throwable) {
            ((Throwable) message).printStackTrace(System.err);
        }
    }
}
