/*
 * Holds precompiled patterns that voice handlers match whole utterances against, plus helpers that
 * turn matched number words into integers. getMulSelIndexFromText tries the three numbered-choice
 * patterns in turn and passes the captured number to getIndexFromString. Other helpers build wake
 * word lists from MVWPresenter's global words, take the place out of a navigation phrase, pick a
 * random confirmation reply, and decide whether a tip must be shown instead of starting voice.
 */
package net.fennora.sytaren.speech.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.speech.mvw.MvwThresholdWord;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.utils.L;

/**
 * Sentence patterns shared by the voice command handlers, and number words.
 */
public class SpeechUtils {
    /**
     * An optional pronoun, then optional 想 and 要, so this part also matches nothing at the start.
     */
    private static final String SUBJECT = "(?:我|朕|你|寡人|俺)?想?要?";
    /**
     * Group 1 in every pattern that uses it: either Arabic digits or a run of Chinese numerals,
     * parsed later by getIndexFromString.
     */
    private static final String NUM = "([0-9]+|[零一二两三四五六七八九十]+)";

    /**
     * Each pattern is anchored with ^ and $, so the whole utterance must fit. Trailing particles
     * are optional.
     */
    public static final Pattern select_first_pattern = Pattern.compile("^" + SUBJECT + "(?:选择?|就)?(?:第一个|第一项|第一条|最前面的?那?个?)(?:吧|了|吗)?$");
    public static final Pattern select_last_pattern = Pattern.compile("^" + SUBJECT + "(?:选择?|就)?(?:最后一个|最后一项|最后一条|最后面的?那?个?)(?:吧|了|吗)?$");
    public static final Pattern next_page_pattern = Pattern.compile("^" + SUBJECT + "(?:下一页|下页|往后翻|翻页|后一页)(?:吧|了)?$");
    public static final Pattern prev_page_pattern = Pattern.compile("^" + SUBJECT + "(?:上一页|上页|往前翻|前一页)(?:吧|了)?$");
    /** "第三个", "选第2条", "3号" */
    public static final Pattern multi_select_pattern2 = Pattern.compile("^" + SUBJECT + "(?:选择?|就)?第" + NUM + "(?:个|项|条|页)?(?:吧|了)?$");
    /**
     * Unlike pattern2, 第 is optional here but a measure word is required, so 3号 and 选二条 both
     * match.
     */
    public static final Pattern multi_select_pattern3 = Pattern.compile("^" + SUBJECT + "(?:选择?|就)?第?" + NUM + "(?:个|项|条|号)(?:吧|了)?$");
    /**
     * Needs 选 or 选择 followed directly by the number, with nothing after it, as in 选2.
     */
    public static final Pattern multi_select_pattern4 = Pattern.compile("^" + SUBJECT + "(?:选择?)" + NUM + "$");
    public static final Pattern immediate_action_pattern = Pattern.compile("^(?:立即|马上|直接|现在)(?:出发|开始|导航|执行|打开)?(?:吧)?$");
    public static final Pattern immediate_navi_action_pattern = Pattern.compile("^(?:立即|马上|直接|现在)?(?:开始)?导航(?:吧)?$");
    /** Refuses every choice offered. */
    public static final Pattern DENY_ALL = Pattern.compile("^(?:都不是|都不对|一个都不是|都不要|全都不是|没有我要的)(?:吧|了|啊)?$");
    /**
     * Group 1 is the text left after the first listed prefix that matches. For example, 导航到公司
     * gives 公司.
     */
    private static final Pattern NAVI_ADDRESS = Pattern.compile("^(?:我要去|我想去|带我去|导航去|导航到|去|到)(.+)$");

    private static final String[] OK_ANSWERS = {"好的", "好的，已为您执行", "没问题"};
    /**
     * A single Random shared by every call.
     */
    private static final Random random = new Random();

    /**
     * Words with the default threshold of 0.
     */
    public static List<MvwThresholdWord> getThresholdWord(List<String> words) {
        List<MvwThresholdWord> result = new ArrayList<>();
        // A null list gives an empty list, and null or empty words are dropped.
        if (words != null) {
            for (String word : words) {
                if (!TextUtils.isEmpty(word)) {
                    result.add(new MvwThresholdWord(word));
                }
            }
        }
        return result;
    }

    /**
     * The global wake words, for the car's wake-up.
     */
    public static List<MvwThresholdWord> getGlobalWordForCar() {
        return getThresholdWord(MVWPresenter.getGlobalMvwWords());
    }

    /**
     * The wake words to show the user as tips.
     */
    public static List<String> getMvmTipsList() {
        return new ArrayList<>(MVWPresenter.getGlobalMvwWords());
    }

    /**
     * "3", "三", "十二", "两" -> the number; -1 when it is none.
     */
    public static int getIndexFromString(String text) {
        if (TextUtils.isEmpty(text)) {
            return -1;
        }
        text = text.trim();
        // All-digit text is parsed directly. A value too large for an int throws and becomes -1.
        if (text.matches("[0-9]+")) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        // Reads Chinese numerals up to 99. 十 multiplies the pending digit by ten, and counts as
        // one ten when it stands alone. For 二十三: 二 sets 2, 十 adds 20, 三 sets 3, and the end adds
        // 3, giving 23. 十二 gives 10 + 2, and 两 gives 2.
        String digits = "零一二三四五六七八九";
        int result = 0;
        int current = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int d = c == '两' ? 2 : digits.indexOf(c);
            if (d >= 0) {
                current = d;
            } else if (c == '十') {
                result += (current < 0 ? 1 : current) * 10;
                current = -1;
            } else {
                // Any other character, such as 百, means the text is no number.
                return -1;
            }
        }
        // A trailing zero adds nothing, so 零 gives 0.
        if (current > 0) {
            result += current;
        }
        return result;
    }

    /**
     * The 1-based choice spoken ("第三个", "选2"); 0 when it names none, -1 when the text is no
     * choice at all.
     */
    public static int getMulSelIndexFromText(String text) {
        if (TextUtils.isEmpty(text)) {
            return -1;
        }
        // The first pattern that matches wins. max turns an unparsable number into 0, so 第三个 gives
        // 3 while an overflowing digit run gives 0.
        for (Pattern pattern : new Pattern[]{multi_select_pattern2, multi_select_pattern3, multi_select_pattern4}) {
            Matcher matcher = pattern.matcher(text);
            if (matcher.matches()) {
                return Math.max(0, getIndexFromString(matcher.group(1)));
            }
        }
        return -1;
    }

    /**
     * The place in "我要去X" / "导航到X", or the text itself.
     */
    public static String getNaviAddressKey(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = NAVI_ADDRESS.matcher(text);
        return matcher.matches() ? matcher.group(1) : text;
    }

    public static String getTxzOkRandomAnswer() {
        return OK_ANSWERS[random.nextInt(OK_ANSWERS.length)];
    }

    /**
     * True when a spoken hint must be shown first on this screen, so voice does not start: the
     * activity is not shown.
     */
    public static boolean shouldShowTTSTips(BaseActivity activity, String scenario) {
        // True only when there is no activity or it is finishing. The scenario is used only for
        // the log.
        boolean show = activity == null || activity.isFinishing();
        if (show) {
            L.d("SpeechUtils", "shouldShowTTSTips " + scenario);
        }
        return show;
    }
}
