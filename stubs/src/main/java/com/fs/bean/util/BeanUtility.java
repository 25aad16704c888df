/*
 * Stand-in for the maker's framework class com.fs.bean.util.BeanUtility, which no registry
 * serves: date, list and number helpers that the programs call (through butil or statically).
 * The bank calendar (weekends and the holidays of table tholiday) is handed in by
 * PostSystemValue.load at the start of each run, through setHolidays.
 */
package com.fs.bean.util;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BeanUtility {
    private static volatile Set<LocalDate> holidays = Set.of();

    public static Timestamp getCurrentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Date getCurrentDate() {
        return Date.valueOf(java.time.LocalDate.now());
    }

    public static Time getCurrentTime() {
        return Time.valueOf(java.time.LocalTime.now());
    }

    /** The day of the month of a text yyyyMMdd. */
    public static int getDateFromYMD(String ymd) {
        return Integer.parseInt(ymd.trim().substring(6, 8));
    }

    public static int getMonthFromYMD(String ymd) {
        return Integer.parseInt(ymd.trim().substring(4, 6));
    }

    public static int getYearFromYMD(String ymd) {
        return Integer.parseInt(ymd.trim().substring(0, 4));
    }

    /** The comma list as an SQL list of quoted texts: "A,B" gives "'A','B'". */
    public static String getFilterQoute(String list) {
        StringBuilder out = new StringBuilder();
        for (String item : (list == null ? "" : list).split(",", -1)) {
            out.append(out.length() == 0 ? "" : ",").append('\'').append(item.trim().replace("'", "''")).append('\'');
        }
        return out.toString();
    }

    /** The date that stands for "no end". */
    public static Date getHighDate() {
        return Date.valueOf("9999-12-31");
    }

    /** The holidays (besides Saturdays and Sundays) on which no bank works. */
    public static void setHolidays(Collection<? extends java.util.Date> days) {
        Set<LocalDate> set = new HashSet<>();
        for (java.util.Date d : days) {
            set.add(day(d));
        }
        holidays = set;
    }

    private static LocalDate day(java.util.Date d) {
        return d instanceof Date ? ((Date) d).toLocalDate() : new Date(d.getTime()).toLocalDate();
    }

    private static boolean isBankDay(LocalDate d) {
        return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY && !holidays.contains(d);
    }

    /**
     * True when the value is one of the items of the comma list; the list may come first too
     * (SBRP410S1 passes it so), then the second text is looked up among the items of the first.
     */
    public boolean isInset(String value, String list) {
        return isInset(value, list, ",");
    }

    public boolean isInset(String value, String list, String delimiter) {
        if (value == null || list == null) {
            return false;
        }
        for (String item : list.split(java.util.regex.Pattern.quote(delimiter), -1)) {
            if (item.trim().equals(value.trim())) {
                return true;
            }
        }
        for (String item : value.split(java.util.regex.Pattern.quote(delimiter), -1)) {
            if (item.trim().equals(list.trim())) {
                return true;
            }
        }
        return false;
    }

    /** True on a day no bank works: a Saturday, a Sunday or a holiday. */
    public boolean isHoliday(java.util.Date date) {
        return !isBankDay(day(date));
    }

    /**
     * The bank day the number of bank days after (or, when negative, before) the date. With 0 it
     * is the date itself when that is a bank day (the same object for a java.sql.Date), else the
     * bank day before it.
     */
    public Date getBankDate(java.util.Date date, int days) {
        if (date == null) {
            return null;
        }
        LocalDate d = day(date);
        if (days == 0) {
            while (!isBankDay(d)) {
                d = d.minusDays(1);
            }
        }
        for (int left = Math.abs(days); left > 0; ) {
            d = d.plusDays(days > 0 ? 1 : -1);
            if (isBankDay(d)) {
                left--;
            }
        }
        return date instanceof Date && d.equals(day(date)) ? (Date) date : Date.valueOf(d);
    }

    /** The calendar days from "from" to "to" (negative when "to" is earlier). */
    public int getBankDay(java.util.Date to, java.util.Date from) {
        return getBankDay(to, from, false);
    }

    /**
     * The days from "from" to "to", negative when "to" is earlier: calendar days, or with
     * bankDaysOnly the bank days after the earlier date up to and including the later one.
     */
    public int getBankDay(java.util.Date to, java.util.Date from, boolean bankDaysOnly) {
        LocalDate a = day(from);
        LocalDate b = day(to);
        if (!bankDaysOnly) {
            return (int) ChronoUnit.DAYS.between(a, b);
        }
        int sign = b.isBefore(a) ? -1 : 1;
        LocalDate lo = sign > 0 ? a : b;
        LocalDate hi = sign > 0 ? b : a;
        int count = 0;
        for (LocalDate d = lo.plusDays(1); !d.isAfter(hi); d = d.plusDays(1)) {
            if (isBankDay(d)) {
                count++;
            }
        }
        return sign * count;
    }

    /** The date of a text yyyyMMdd, yyyy-MM-dd or dd/MM/yyyy; null for a null or blank text. */
    public Date parseSQLDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        String pattern = t.length() == 8 ? "yyyyMMdd" : t.indexOf('/') == 2 ? "dd/MM/yyyy" : t.indexOf('/') == 4 ? "yyyy/MM/dd" : "yyyy-MM-dd";
        return Date.valueOf(LocalDate.parse(t, DateTimeFormatter.ofPattern(pattern)));
    }

    /** The date of a text in the pattern (such as yyyyMMdd); null for a null or blank text. */
    public Date parseSQLDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return Date.valueOf(LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern(pattern)));
    }

    /** The number in the text; null for a null or blank text. */
    public BigDecimal parseBigDecimal(String text) {
        return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim().replace(",", ""));
    }

    public Date getLastDateOfMonth(java.util.Date date) {
        if (date == null) {
            return null;
        }
        LocalDate d = day(date);
        return Date.valueOf(d.withDayOfMonth(d.lengthOfMonth()));
    }

    /** -1, 0 or 1 as the first date's day is before, on or after the second's; null comes first. */
    public int compareDate(java.util.Date a, java.util.Date b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return Integer.signum(day(a).compareTo(day(b)));
    }
}
