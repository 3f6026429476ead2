/*
 * Converts a Gregorian date to its Chinese lunar month and day name. It counts whole days from the
 * table's base date, then walks the packed LUNAR_INFO table: first whole lunar years are removed
 * through yearDays, then months through monthDays, and the leap month is checked right after the
 * month that leapMonth names. Last, dayName formats the day. All the helpers index LUNAR_INFO by
 * year minus 1900, so they only hold for years inside the table.
 */
package net.fennora.sytaren.speech.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Gregorian date -> Chinese lunar month and day ("正月初一", "闰四月十五"), for 1900 to 2049.
 * Each year's entry: bits 15..4 say which of months 1..12 have 30 days, bits 3..0 the leap month
 * (0 none), bit 16 whether the leap month has 30 days.
 */
public class LunarUtils {
    /**
     * Indexed by year minus 1900. Its length sets the range: 1900 plus the length is the first
     * year that is rejected.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
    };
    /**
     * Month names, indexed by lunar month minus one.
     */
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    /**
     * Tens prefix, indexed by day / 10: 0 for days 1 to 9, 1 for 11 to 19 and 2 for 21 to 29.
     */
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    /**
     * The low four bits hold the leap month number, 0 when the year has none.
     */
    private static int leapMonth(int year) {
        return LUNAR_INFO[year - 1900] & 0xf;
    }

    private static int leapDays(int year) {
        if (leapMonth(year) == 0) {
            return 0;
        }
        return (LUNAR_INFO[year - 1900] & 0x10000) != 0 ? 30 : 29;
    }

    /**
     * Month 1 tests bit 15 (0x8000) and month 12 tests bit 4 (0x10), so month must be in 1..12.
     */
    private static int monthDays(int year, int month) {
        return (LUNAR_INFO[year - 1900] & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    private static int yearDays(int year) {
        // 348 is twelve 29-day months. The loop visits bits 0x8000 down to 0x10, the twelve month
        // bits, and adds a day for each 30-day month. The leap month's days are added last.
        int sum = 348;
        for (int i = 0x8000; i > 0x8; i >>= 1) {
            if ((LUNAR_INFO[year - 1900] & i) != 0) {
                sum++;
            }
        }
        return sum + leapDays(year);
    }

    /**
     * Null outside 1900-01-31 .. 2049.
     */
    public String getTranslateLunarString(int year, int month, int day) {
        // Both calendars are set to UTC and cleared, so neither carries a time of day or a
        // daylight-saving shift. This makes the millisecond difference an exact multiple of a day.
        Calendar base = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        base.clear();
        base.set(1900, Calendar.JANUARY, 31);
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.clear();
        // The input month is 1-based, while Calendar months are 0-based.
        date.set(year, month - 1, day);
        // Whole days since the base. Offset 0 removes no year, breaks at month 1 and gives day 1,
        // so it yields 正月初一.
        long offset = (date.getTimeInMillis() - base.getTimeInMillis()) / 86400000L;
        // Dates before the base give null.
        if (offset < 0) {
            return null;
        }
        int lunarYear = 1900;
        // Removes whole lunar years while the remaining days cover one. The table length bounds
        // the loop, so a date past the last year falls through to null.
        while (lunarYear < 1900 + LUNAR_INFO.length && offset >= yearDays(lunarYear)) {
            offset -= yearDays(lunarYear);
            lunarYear++;
        }
        if (lunarYear >= 1900 + LUNAR_INFO.length) {
            return null;
        }
        int leap = leapMonth(lunarYear);
        boolean isLeap = false;
        int lunarMonth = 1;
        // Removes each ordinary month in turn. After the month that matches leap, the leap month
        // itself is tested before moving on, and that is the only place isLeap is set.
        while (lunarMonth <= 12) {
            int days = monthDays(lunarYear, lunarMonth);
            if (offset < days) {
                break;
            }
            offset -= days;
            // leap is 0 in a year without a leap month, and lunarMonth starts at 1, so in that
            // case this branch never runs.
            if (lunarMonth == leap) {
                if (offset < leapDays(lunarYear)) {
                    isLeap = true;
                    break;
                }
                offset -= leapDays(lunarYear);
            }
            lunarMonth++;
        }
        // offset is now the 0-based day within the month, so adding 1 gives a day from 1 to 30.
        int lunarDay = (int) offset + 1;
        return (isLeap ? "闰" : "") + MONTHS[lunarMonth - 1] + "月" + dayName(lunarDay);
    }

    private static String dayName(int day) {
        // Whole tens need their own names, because day % 10 - 1 would be -1 for them. Examples: 23
        // gives 廿 + 三 = 廿三, 15 gives 十五, and 3 gives 初三.
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        return DAY_TENS[day / 10] + DIGITS[day % 10 - 1];
    }
}
