package net.fennora.sytaren.common.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * How the voice assistant speaks and matches numbers: long numbers (phone numbers, codes) are read
 * digit by digit with 1 as "幺"; recognised Chinese/full-width digits are written as ASCII digits
 * only inside a run of digits.
 */
public class SpeechTextUtilsTest {

    @Test
    public void longNumbersAreSpokenDigitByDigit() {
        assertEquals("拨打幺零零八六", SpeechTextUtils.replaceSpecialNumber("拨打10086"));
        // A two-digit number stays as digits; only longer runs are read one digit at a time.
        assertEquals("剩余12公里", SpeechTextUtils.replaceSpecialNumber("剩余12公里"));
    }

    @Test
    public void recognisedDigitsBecomeAsciiOnlyInDigitRuns() {
        // The full-width zero joins the same run as the Chinese digits before it.
        assertEquals("呼叫13800", SpeechTextUtils.replaceSpecialOtherNumber("呼叫幺三八零０"));
        // "一" outside a run of digits stays a word.
        assertEquals("一起走", SpeechTextUtils.replaceSpecialOtherNumber("一起走"));
    }
}
