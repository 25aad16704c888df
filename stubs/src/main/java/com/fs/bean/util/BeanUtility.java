/*
 * Stand-in for the maker's framework class com.fs.bean.util.BeanUtility, which no registry
 * serves: date, list and number helpers that the programs call (through butil or statically).
 */
package com.fs.bean.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class BeanUtility {
    public static Timestamp getCurrentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Date getCurrentDate() {
        return Date.valueOf(java.time.LocalDate.now());
    }

    public static Time getCurrentTime() {
        return Time.valueOf(java.time.LocalTime.now());
    }
}
