/*
 * Stand-in for the maker's framework class com.fs.bean.util.GlobalVariable, which no registry
 * serves: named run-wide values, taken from the settings file (key global.NAME) unless set.
 */
package com.fs.bean.util;

import java.util.HashMap;
import java.util.Map;

public class GlobalVariable {
    private static final Map<String, Object> variables = new HashMap<>();

    public static synchronized Object getVariable(String name) {
        if (!variables.containsKey(name)) {
            try {
                return GlobalConfig.getSetting("global", name);
            } catch (java.io.IOException e) {
                return null;
            }
        }
        return variables.get(name);
    }

    public static synchronized void setVariable(String name, Object value) {
        variables.put(name, value);
    }
}
