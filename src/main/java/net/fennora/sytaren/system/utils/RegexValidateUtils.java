/*
 * Validates a contact text as a phone number, an e-mail address or a QQ number. Null gives false,
 * and each pattern must match the whole text.
 */
package net.fennora.sytaren.system.utils;

import java.util.regex.Pattern;

/**
 * Checks of the contact given with a feedback.
 */
public class RegexValidateUtils {
    /**
     * Eleven digits, starting with 1 and then 3 to 9: 13912345678 matches but 12912345678 does
     * not.
     */
    private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Five to eleven digits with no leading zero.
     */
    private static final Pattern QQ = Pattern.compile("^[1-9]\\d{4,10}$");

    public static boolean checkCellphone(String text) {
        return text != null && CELLPHONE.matcher(text).matches();
    }

    public static boolean checkEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean checkQQ(String text) {
        return text != null && QQ.matcher(text).matches();
    }
}
