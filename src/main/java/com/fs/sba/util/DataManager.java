package com.fs.sba.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Data that the units of one run share by name, such as the lookup maps that one unit builds
 * and others read.
 */
public class DataManager {
    private static final Map<String, Object> data = new HashMap<>();

    /** The data put under the name, or null. */
    public static synchronized Object get(String name) {
        return data.get(name);
    }

    public static synchronized void put(String name, Object value) {
        data.put(name, value);
    }

    /** Forgets all data; a run starts with none, so that it adds nothing to an earlier run's. */
    public static synchronized void clear() {
        data.clear();
    }
}
