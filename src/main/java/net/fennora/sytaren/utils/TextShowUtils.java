/*
 * Concatenates text pieces into one spannable string, coloring chosen pieces and optionally making
 * them clickable.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

/**
 * 拼接文字片段，并把指定片段着色、设为可点击
 */
public class TextShowUtils {

    /**
     * @param contents    文字片段
     * @param colorIndexs 要着色的片段下标，依次对应 clickSpans
     * @param colorRes    着色颜色
     */
    public static CharSequence spanTextColorClick(Context context, String[] contents, int[] colorIndexs, int colorRes,
                                                  ClickableSpan[] clickSpans) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int color = context.getColor(colorRes);
        // Each span runs from the builder length before a piece is appended to the length after
        // it. Pieces {"Agree to ", "Terms"} with colorIndexs {1} color characters 9 to 14.
        for (int i = 0; i < contents.length; i++) {
            int start = builder.length();
            builder.append(contents[i]);
            for (int k = 0; k < colorIndexs.length; k++) {
                // Position k pairs colorIndexs[k] with clickSpans[k]. A missing or null click span
                // still colors the piece, and a repeated index adds the spans again.
                if (colorIndexs[k] == i) {
                    builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (clickSpans != null && k < clickSpans.length && clickSpans[k] != null) {
                        builder.setSpan(clickSpans[k], start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return builder;
    }
}
