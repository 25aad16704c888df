/*
 * Stand-in for the maker's framework class com.fs.smarte.SmarteUtil, which no registry serves:
 * the helper that the export programs call.
 */
package com.fs.smarte;

public class SmarteUtil {
    /** The value as text, or "" for null. */
    public static String isNullToBlank(Object value) {
        return value == null ? "" : value.toString();
    }
}
