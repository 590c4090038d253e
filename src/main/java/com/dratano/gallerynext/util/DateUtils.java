package com.dratano.gallerynext.util;

import android.content.Context;

import java.util.Calendar;

/**
 * Time ranges for the recent moment names, in epoch milliseconds of the local time zone.
 * <p>
 * The ranges never overlap and run back in time: today, yesterday, the rest of the calendar
 * week, then the rest of the calendar month. A range that has nothing left (e.g. "this week"
 * on the first day of the week) has its minimum above its maximum and matches no time.
 * getMinimumThisMonthTime() is the oldest time any relative range covers, so older items get a
 * month name.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** 00:00:00.000 of today. */
    public static long getMinimumTodayTime() {
        return startOfToday().getTimeInMillis();
    }

    /** 23:59:59.999 of today. */
    public static long getMaximumTodayTime() {
        Calendar c = startOfToday();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() - 1;
    }

    /** 00:00:00.000 of yesterday. */
    public static long getMinimumYesterdayTime() {
        return startOfYesterday().getTimeInMillis();
    }

    /** 23:59:59.999 of yesterday. */
    public static long getMaximumYesterdayTime() {
        return getMinimumTodayTime() - 1;
    }

    /** Start of the current calendar week (the locale's first day of the week). */
    public static long getMinimumThisWeekTime() {
        return startOfWeek().getTimeInMillis();
    }

    /** Just before yesterday starts. */
    public static long getMaximumThisWeekTime() {
        return getMinimumYesterdayTime() - 1;
    }

    /**
     * Start of the current calendar month, or the start of the week or of yesterday when that
     * is earlier, so that every relative range lies at or after it.
     */
    public static long getMinimumThisMonthTime() {
        long month = startOfMonth().getTimeInMillis();
        return Math.min(month, Math.min(getMinimumThisWeekTime(), getMinimumYesterdayTime()));
    }

    /** Just before this week (or yesterday, when earlier) starts. */
    public static long getMaximumThisMonthTime() {
        return Math.min(getMinimumThisWeekTime(), getMinimumYesterdayTime()) - 1;
    }

    /**
     * Month label for a moment, e.g. "March 2015", in the current locale. A range spanning
     * several months gives a range label.
     */
    public static String makeMomentNameFromRange(Context context, long start, long end) {
        int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE
                | android.text.format.DateUtils.FORMAT_NO_MONTH_DAY
                | android.text.format.DateUtils.FORMAT_SHOW_YEAR;
        return android.text.format.DateUtils.formatDateRange(context, start, end, flags);
    }

    private static Calendar startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar startOfYesterday() {
        Calendar c = startOfToday();
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c;
    }

    private static Calendar startOfWeek() {
        Calendar c = startOfToday();
        int daysSinceWeekStart = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -daysSinceWeekStart);
        return c;
    }

    private static Calendar startOfMonth() {
        Calendar c = startOfToday();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c;
    }
}
