package net.fennora.sytaren.speech.presenter;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Wake words as the settings keep them: one string, words separated by commas.
 */
public class MVWWordUtils {
    private static final String[] DEFAULT_WORDS = {"你好小亿", "小亿你好"};
    /**
     * A run of ASCII or full-width commas and semicolons, or whitespace, counts as one break:
     * "a，b;; c" gives a, b, c.
     */
    private static final String SEPARATOR = "[,，;；\\s]+";

    /**
     * The words of the given keyword strings, in order and without repeats; the default wake words
     * when none is set.
     */
    public static List<String> getMvwWords(String... keywords) {
        // Keeps the first place of each word across all the keyword strings, so repeats drop out
        // without reordering.
        Set<String> words = new LinkedHashSet<>();
        if (keywords != null) {
            for (String keyword : keywords) {
                if (!TextUtils.isEmpty(keyword)) {
                    for (String word : keyword.split(SEPARATOR)) {
                        // A keyword that starts with a separator splits into a leading empty
                        // string first.
                        if (!word.isEmpty()) {
                            words.add(word);
                        }
                    }
                }
            }
        }
        if (words.isEmpty()) {
            for (String word : DEFAULT_WORDS) {
                words.add(word);
            }
        }
        return new ArrayList<>(words);
    }

    /**
     * The wake words a nickname gives, the nickname first, then the same words written with the
     * other characters of its sound that the settings know (none are known here).
     */
    public static String[] buildWVMNames(Context context, String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            return new String[0];
        }
        // Surrounding whitespace is trimmed. Null or empty gives no words.
        return new String[]{nickname.trim()};
    }

    /**
     * The words as shown in settings: "、" between them.
     */
    public static String getMVWShowName(Context context, String keywords) {
        return TextUtils.join("、", getMvwWords(keywords));
    }
}
