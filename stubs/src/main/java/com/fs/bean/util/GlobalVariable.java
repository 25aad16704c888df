/*
 * Stand-in for the maker's framework class com.fs.bean.util.GlobalVariable, which no registry
 * serves: named run-wide values, taken from the settings file (key global.NAME).
 */
package com.fs.bean.util;

public class GlobalVariable {
    public static Object getVariable(String name) {
        try {
            return GlobalConfig.getSetting("global", name);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
