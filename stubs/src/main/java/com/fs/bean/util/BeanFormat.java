/*
 * Stand-in for the maker's framework formatter behind the programs' bformat field, which no
 * registry serves: formats dates and decimals by pattern.
 */
package com.fs.bean.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class BeanFormat {
    /**
     * The date written by the pattern; y, d and (in a pattern without hours) M stand for year,
     * day and month in either case, so "YYYYMMDD" and "yyyy-mm-dd" are date patterns. A null
     * date gives "".
     */
    public String formatDate(java.util.Date date, String pattern) {
        if (date == null) {
            return "";
        }
        String p = pattern == null ? "yyyyMMdd" : pattern;
        if (p.indexOf('h') < 0 && p.indexOf('H') < 0) {
            p = p.replace('Y', 'y').replace('D', 'd').replace('m', 'M');
        }
        return new SimpleDateFormat(p).format(date);
    }

    /** The date as yyyyMMdd. */
    public String formatDate(java.util.Date date) {
        return formatDate(date, null);
    }

    /**
     * The value written by a decimal pattern, rounded half up; "&", and "#" after a "0" of the
     * whole part, are digits always shown, as "0". A pattern that starts with "-" keeps one place
     * for the sign ("-" when negative, else a blank); leading blanks in the pattern pad the number
     * on the left to the pattern's width. A null value counts as zero.
     */
    public String formatDecimal(BigDecimal value, String pattern) {
        BigDecimal v = value == null ? BigDecimal.ZERO : value;
        String sign = "";
        String p = pattern;
        if (p.startsWith("-")) {
            sign = v.signum() < 0 ? "-" : " ";
            v = v.abs();
            p = p.substring(1);
        }
        int width = p.length();
        p = p.trim().replace('&', '0');
        // A "#" after a "0" in the whole part is a digit always shown too, as in "0000000#".
        int cut = p.indexOf('.') < 0 ? p.length() : p.indexOf('.');
        int zero = p.indexOf('0');
        if (zero >= 0 && zero < cut) {
            p = p.substring(0, zero) + p.substring(zero, cut).replace('#', '0') + p.substring(cut);
        }
        DecimalFormat format = new DecimalFormat(p);
        format.setRoundingMode(RoundingMode.HALF_UP);
        String text = format.format(v);
        if (width > p.length() && text.length() < width) {
            text = " ".repeat(width - text.length()) + text;
        }
        return sign + text;
    }

    public String formatDecimal(int value, String pattern) {
        return formatDecimal(BigDecimal.valueOf(value), pattern);
    }

    /** The value with the number of decimals, rounded half up, without grouping; null for null. */
    public String formatDecimal(BigDecimal value, int decimals) {
        return value == null ? null : value.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
