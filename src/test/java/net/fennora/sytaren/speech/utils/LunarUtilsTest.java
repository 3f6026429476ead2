/*
 * Checks that a Gregorian date (months counted from 1) becomes the spoken lunar month and day, and
 * that dates outside the table's years give null.
 */
package net.fennora.sytaren.speech.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The lunar date the time handler speaks ("今天农历…"): new years, a leap month, the range ends.
 */
public class LunarUtilsTest {
    private final LunarUtils lunar = new LunarUtils();

    @Test
    public void newYearsAndFestivals() {
        assertEquals("正月初一", lunar.getTranslateLunarString(2024, 2, 10));
        assertEquals("正月初一", lunar.getTranslateLunarString(2000, 2, 5));
        assertEquals("八月十五", lunar.getTranslateLunarString(2024, 9, 17));
        // This is the day before the 2024 new year, the last day of a 30-day twelfth month.
        assertEquals("腊月三十", lunar.getTranslateLunarString(2024, 2, 9));
    }

    @Test
    public void leapMonthIsNamed() {
        // 2023's leap second month begins on 22 March, and the month after it is the third.
        assertEquals("闰二月初一", lunar.getTranslateLunarString(2023, 3, 22));
        assertEquals("三月初一", lunar.getTranslateLunarString(2023, 4, 20));
    }

    @Test
    public void outsideTheTableIsNull() {
        assertNull(lunar.getTranslateLunarString(1900, 1, 1));
        assertNull(lunar.getTranslateLunarString(2050, 6, 1));
    }
}
