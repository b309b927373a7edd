/*
 * Formats and parses dates with a new SimpleDateFormat per call, and does period arithmetic on a
 * Calendar in the default time zone and locale. The period getters all reduce to firstDateOfPeriod
 * and lastDateOfPeriod with a length of 1, 3, 6 or 12 months. The last day is found by stepping
 * one period ahead and then one day back.
 */
package kd.taxc.tctrc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Date helpers. Dates are texts of the form "yyyy-MM-dd" unless a pattern is given. The first and
 * last dates of a month, quarter, half year or year are at midnight of that day.
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * "yyyy-MM-dd"; null gives null.
     */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        // A new formatter on every call, since SimpleDateFormat instances are not synchronized and
        // must not be shared between threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Reads "yyyy-MM-dd"; text after the date, such as a time, is ignored. Blank or unreadable text
     * gives null.
     */
    public static Date stringToDate(String text) {
        return stringToDate(text, DEFAULT_PATTERN);
    }

    public static Date stringToDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // The parser is lenient, so an out-of-range date rolls over: "2024-13-01" reads as
            // 2025-01-01.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstDateOfPeriod(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastDateOfPeriod(date, 1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstDateOfPeriod(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastDateOfPeriod(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return firstDateOfPeriod(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastDateOfPeriod(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstDateOfPeriod(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return lastDateOfPeriod(date, 12);
    }

    /**
     * A month-end date stays in its target month: 2024-01-31 plus one month gives 2024-02-29.
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        // A February 29 lands on February 28 in a year without one: 2024-02-29 plus one year gives
        // 2025-02-28.
        return add(date, Calendar.YEAR, years);
    }

    /**
     * Months from start's month to end's month, days ignored: 2024-01-31 to 2024-03-01 gives 2.
     */
    public static int getMonthDiff(Date end, Date start) {
        Calendar e = calendar(end);
        Calendar s = calendar(start);
        // Calendar months run from 0 to 11, but only their difference is used, so the offset
        // cancels out: 2025-02 back to 2024-11 gives 1*12 + 1 - 10 = 3.
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH);
    }

    /**
     * 1 for January to 12 for December.
     */
    public static int getMonthOfDate(Date date) {
        // Calendar months run from 0, hence the +1.
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * True when from <= date <= to.
     */
    public static boolean isEffectiveDate(Date date, Date from, Date to) {
        // Both bounds are included; a null date or bound throws NullPointerException.
        return !date.before(from) && !date.after(to);
    }

    /**
     * True when start..end lies within from..to, both ends included.
     */
    public static boolean isEffectiveDate(Date start, Date end, Date from, Date to) {
        // Only start is checked against from and only end against to; start and end are not
        // compared with each other.
        return !start.before(from) && !end.after(to);
    }

    /**
     * First day of the period of the given length in months (1, 3, 6 or 12) that holds the date;
     * periods start in January. Null gives null.
     */
    static Date firstDateOfPeriod(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        // clear resets every field, including the time, so the result is midnight on the first
        // day.
        c.clear();
        // Rounds the 0-based month down to a multiple of the length. May (4) with 3 months gives 4
        // - 1 = 3, which is April 1; with 6 months it gives 4 - 4 = 0, which is January 1.
        c.set(year, month - month % months, 1);
        return c.getTime();
    }

    static Date lastDateOfPeriod(Date date, int months) {
        Date first = firstDateOfPeriod(date, months);
        // One period ahead, then back one day: April 1 plus 3 months is July 1, and one day less
        // is June 30.
        return first == null ? null : add(addMonth(first, months), Calendar.DAY_OF_MONTH, -1);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = calendar(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        // setTime with a null date throws NullPointerException, so every caller except the
        // null-checking period methods needs a date.
        c.setTime(date);
        return c;
    }
}
