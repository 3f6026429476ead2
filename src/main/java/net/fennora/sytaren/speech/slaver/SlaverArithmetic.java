/*
 * Answers a spoken sum of two numbers with a spoken result. process matches the whole recognised
 * text against one pattern, turns both operands into BigDecimal through toNumber, applies the
 * operator and builds the reply. It returns a TTS result when the text is a sum and None
 * otherwise. An operand is either digits with an optional decimal part or a run of Chinese
 * numerals, which SpeechUtils.getIndexFromString converts.
 */
package net.fennora.sytaren.speech.slaver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.utils.SpeechUtils;

/**
 * Sums: "三加五等于几", "12乘以3是多少". None for anything else.
 */
public class SlaverArithmetic extends VoiceSlaver {
    /**
     * Either digits with at most one decimal part, or any run of the listed Chinese numeral
     * characters; whether such a run is a readable number is left to toNumber.
     */
    private static final String NUM = "([0-9]+(?:\\.[0-9]+)?|[零一二两三四五六七八九十]+)";
    /**
     * Anchored at both ends, so any word before the first number or after the optional question
     * tail makes the text not match. Groups 1 and 3 are the operands and group 2 the operator; for
     * example '12乘以3是多少' gives '12', '乘以' and '3'.
     */
    private static final Pattern PATTERN = Pattern.compile("^" + NUM + "(加上?|减去?|乘以?|除以|[+\\-*×/÷])" + NUM + "(?:等于几|等于多少|是多少|得几|等于)?[?？]?$");

    @Override
    public ProcessResult process(SRData srData, boolean keepAlive) {
        String tts = null;
        String text = srData == null ? null : srData.getRawText();
        Matcher matcher = text == null ? null : PATTERN.matcher(text);
        if (matcher != null && matcher.matches()) {
            BigDecimal a = toNumber(matcher.group(1));
            BigDecimal b = toNumber(matcher.group(3));
            BigDecimal value = null;
            String op = matcher.group(2);
            if (a != null && b != null) {
                // The operator is picked by its first character or symbol; whatever is left (除以, /
                // or ÷) falls to the last branch, which divides.
                if (op.startsWith("加") || op.equals("+")) {
                    value = a.add(b);
                } else if (op.startsWith("减") || op.equals("-")) {
                    value = a.subtract(b);
                } else if (op.startsWith("乘") || op.equals("*") || op.equals("×")) {
                    value = a.multiply(b);
                } else if (b.signum() != 0) {
                    // Four decimal places, rounded half up: 10÷3 gives 3.3333, and 6÷3 gives
                    // 2.0000, which stripTrailingZeros later turns into 2.
                    value = a.divide(b, 4, RoundingMode.HALF_UP);
                }
            }
            // The reply repeats the question with its question tail cut off, then appends 等于 and
            // the value in plain notation: '12乘以3是多少' becomes '12乘以3等于36'.
            tts = value == null ? "除数不能为零" : text.replaceAll("(?:等于几|等于多少|是多少|得几|等于)?[?？]?$", "") + "等于" + value.stripTrailingZeros().toPlainString();
        }
        final String answer = tts;
        return new ProcessResult() {
            @Override
            public ProcessResultCode getResult() {
                return answer != null ? ProcessResultCode.TTS : ProcessResultCode.None;
            }

            @Override
            public String getTTS() {
                return answer;
            }

            @Override
            public Object getObject() {
                return null;
            }
        };
    }

    private static BigDecimal toNumber(String text) {
        // Digit strings go straight to BigDecimal. Anything else is Chinese numerals, and a
        // negative index from getIndexFromString means the run could not be read, which gives
        // null.
        if (text.matches("[0-9.]+")) {
            return new BigDecimal(text);
        }
        int value = SpeechUtils.getIndexFromString(text);
        return value < 0 ? null : BigDecimal.valueOf(value);
    }

    @Override
    public String getStatFriendlyName() {
        return "计算";
    }
}
