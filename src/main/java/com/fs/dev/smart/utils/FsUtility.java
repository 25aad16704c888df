package com.fs.dev.smart.utils;

import com.fs.bean.util.GlobalBean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Comparison, arithmetic and date helpers that the programs call through fsutil (and a few
 * statically). Comparisons are null-safe: two nulls are equal, and a null is neither greater nor
 * less than anything. Texts compare without trailing blanks, as the database compares CHAR
 * columns; dates compare by day. In arithmetic a null counts as zero. Every date that is
 * returned is a java.sql.Date at the start of its day.
 */
public class FsUtility {
    private static final int DIVIDE_SCALE = 16;
    /**
     * roundDecimal first rounds half up to this many places, so that the last place of a quotient
     * cut to DIVIDE_SCALE places (4/365 times 7300 gives 79.9999999999997) cannot cost a unit;
     * an amount of 2 places times a rate of 6 is exact at it.
     */
    private static final int ROUND_GUARD_SCALE = 8;

    public boolean eq(String a, String b) { return compare(a, b) == 0; }
    public boolean eq(BigDecimal a, BigDecimal b) { return compare(a, b) == 0; }
    public boolean eq(BigDecimal a, int b) { return compare(a, BigDecimal.valueOf(b)) == 0; }
    public boolean eq(BigDecimal a, String b) { return compare(a, toBigDecimal(b)) == 0; }
    public boolean eq(String a, BigDecimal b) { return compare(toBigDecimal(a), b) == 0; }
    public boolean eq(java.util.Date a, java.util.Date b) { return compare(a, b) == 0; }

    public boolean ne(java.util.Date a, java.util.Date b) { return !eq(a, b); }

    public boolean gt(String a, String b) { return compare(a, b) == 1; }
    public boolean gt(BigDecimal a, BigDecimal b) { return compare(a, b) == 1; }
    public boolean gt(BigDecimal a, String b) { return compare(a, toBigDecimal(b)) == 1; }
    public boolean gt(java.util.Date a, java.util.Date b) { return compare(a, b) == 1; }

    public boolean lt(String a, String b) { return compare(a, b) == -1; }
    public boolean lt(BigDecimal a, BigDecimal b) { return compare(a, b) == -1; }
    public boolean lt(BigDecimal a, String b) { return compare(a, toBigDecimal(b)) == -1; }
    public boolean lt(java.util.Date a, java.util.Date b) { return compare(a, b) == -1; }

    public boolean ge(String a, String b) { int c = compare(a, b); return c == 0 || c == 1; }
    public boolean ge(BigDecimal a, BigDecimal b) { int c = compare(a, b); return c == 0 || c == 1; }
    public boolean ge(java.util.Date a, java.util.Date b) { int c = compare(a, b); return c == 0 || c == 1; }

    public boolean le(String a, String b) { int c = compare(a, b); return c == 0 || c == -1; }
    public boolean le(BigDecimal a, BigDecimal b) { int c = compare(a, b); return c == 0 || c == -1; }
    public boolean le(java.util.Date a, java.util.Date b) { int c = compare(a, b); return c == 0 || c == -1; }

    /** -1, 0 or 1; 2 when exactly one side is null (no order). */
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == b ? 0 : 2;
        }
        return Integer.signum(a.stripTrailing().compareTo(b.stripTrailing()));
    }

    private static int compare(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b ? 0 : 2;
        }
        return a.compareTo(b);
    }

    private static int compare(java.util.Date a, java.util.Date b) {
        if (a == null || b == null) {
            return a == b ? 0 : 2;
        }
        return Integer.signum(day(a).compareTo(day(b)));
    }

    private static LocalDate day(java.util.Date d) {
        return d instanceof Date ? ((Date) d).toLocalDate() : new Date(d.getTime()).toLocalDate();
    }

    private static BigDecimal zero(BigDecimal a) {
        return a == null ? BigDecimal.ZERO : a;
    }

    public BigDecimal add(BigDecimal a, BigDecimal b) { return zero(a).add(zero(b)); }
    public BigDecimal minus(BigDecimal a, BigDecimal b) { return zero(a).subtract(zero(b)); }
    public BigDecimal multiply(BigDecimal a, BigDecimal b) { return zero(a).multiply(zero(b)); }

    /** a / b, exact where the quotient ends, else to 16 places; a zero b throws ArithmeticException. */
    public BigDecimal divide(BigDecimal a, BigDecimal b) {
        try {
            return zero(a).divide(zero(b));
        } catch (ArithmeticException nonTerminating) {
            if (zero(b).signum() == 0) {
                throw nonTerminating;
            }
            return zero(a).divide(b, DIVIDE_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    /** The remainder of a / b, with the sign of a. */
    public BigDecimal mod(BigDecimal a, BigDecimal b) { return zero(a).remainder(zero(b)); }

    public BigDecimal min(BigDecimal a, BigDecimal b) { return zero(a).min(zero(b)); }

    /**
     * Rounds to the scale: mode "U" away from zero, "D" toward zero, anything else half up; places
     * past ROUND_GUARD_SCALE count as a quotient's remainder and are rounded off first.
     */
    public BigDecimal roundDecimal(BigDecimal value, String mode, int scale) {
        RoundingMode rounding = "U".equalsIgnoreCase(mode) ? RoundingMode.UP
                : "D".equalsIgnoreCase(mode) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        BigDecimal guarded = zero(value).setScale(Math.max(scale, ROUND_GUARD_SCALE), RoundingMode.HALF_UP);
        return guarded.setScale(scale, rounding);
    }

    /** The number in the text (blanks and grouping commas ignored); null for a null or blank text. */
    public BigDecimal toBigDecimal(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(text.trim().replace(",", ""));
    }

    /** The text of the value with the given number of decimals, rounded half up, without grouping. */
    public static String numberFormat(BigDecimal value, int decimals) {
        return zero(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /** The value formatted by a decimal pattern such as "###,###,##0.00", rounded half up. */
    public static String numberFormat(BigDecimal value, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(zero(value));
    }

    public Date makeDate(int year, int month, int day) {
        return Date.valueOf(LocalDate.of(year, month, day));
    }

    /** The date moved by the number of calendar days. */
    public Date plusDate(java.util.Date date, int days) {
        return date == null ? null : Date.valueOf(day(date).plusDays(days));
    }

    public Date add(java.util.Date date, int days) { return plusDate(date, days); }

    public Date minus(java.util.Date date, int days) { return plusDate(date, -days); }

    /** The calendar days from b to a. */
    public int minus(java.util.Date a, java.util.Date b) {
        return (int) ChronoUnit.DAYS.between(day(b), day(a));
    }

    public Date getFirstDateOfMonth(java.util.Date date) {
        return date == null ? null : Date.valueOf(day(date).withDayOfMonth(1));
    }

    /** The last day of the month; a java.sql.Date that already is one is handed back itself. */
    public Date getLastDateOfMonth(java.util.Date date) {
        if (date == null) {
            return null;
        }
        LocalDate last = day(date).withDayOfMonth(day(date).lengthOfMonth());
        return date instanceof Date && day(date).equals(last) ? (Date) date : Date.valueOf(last);
    }

    public Timestamp getCurrentTimestamp() { return new Timestamp(System.currentTimeMillis()); }

    public Time getCurrentTime() { return Time.valueOf(java.time.LocalTime.now()); }

    public Date getCurrentDate() { return Date.valueOf(LocalDate.now()); }

    /** The date of a text yyyyMMdd or yyyy-MM-dd; null for a null or blank text. */
    public Date getSQLDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        return t.length() == 8 ? strToDate(t, "yyyyMMdd") : Date.valueOf(t);
    }

    public Timestamp getTimestamp(java.util.Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /**
     * The date of the text read by the pattern ("yyyymmdd" reads mm as the month). A pattern of
     * letters alone reads the digits of the text, so a date written as yyyy-mm-dd (a date's
     * String.valueOf) reads by "yyyyMMdd" too.
     */
    public static Date strToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (pattern.chars().allMatch(Character::isLetter)) {
            text = text.replaceAll("\\D", "");
        }
        return new Date(parse(text.trim(), datePattern(pattern)).getTime());
    }

    /** The time of the text read by the pattern ("hhmmss" reads hh as the hour of the day). */
    public Time strToTime(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return new Time(parse(text.trim(), pattern.replace('h', 'H')).getTime());
    }

    /** The date written by the pattern ("dd/mm/yyyy" writes mm as the month). */
    public String dateToStr(java.util.Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(datePattern(pattern)).format(date);
    }

    public static Date utilDateToSQLDate(java.util.Date date) {
        if (date == null || date instanceof Date) {
            return (Date) date;
        }
        return new Date(date.getTime());
    }

    /** A reference for the user's run: branch, user and the current time to the millisecond. */
    public static String genReferID(GlobalBean global) {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date());
        return (global == null ? "" : java.util.Objects.toString(global.getFsBranch(), "")
                + java.util.Objects.toString(global.getFsUser(), "")) + time;
    }

    /** Years, days and months of a date pattern: y, d and M whatever their case. */
    private static String datePattern(String pattern) {
        if (pattern.indexOf('h') >= 0 || pattern.indexOf('H') >= 0) {
            return pattern;
        }
        return pattern.replace('Y', 'y').replace('D', 'd').replace('m', 'M');
    }

    private static java.util.Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("'" + text + "' does not match " + pattern, ex);
        }
    }
}
