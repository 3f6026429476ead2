/*
 * Shows text cut short at its tail, then an ellipsis string, then a fixed trailing text, so the
 * trailing text is kept. setText stores the full text and buffer type and hands the base class a
 * shortened copy; until the view has a width, that copy is just the full text. A global layout
 * listener added in init fires once after the first layout and repeats the shortening with the
 * measured width. The ellipsis, the trailing text and an optional space come from XML attributes,
 * and init fills defaults after they are read.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

import net.fennora.sytaren.common.R;

/**
 * 使用中间省略号的TextView
 */
public class MiddleEllipsizeTextView extends AppCompatTextView {

    /**
     * 省略号
     */
    private String ellipsisHint;

    /**
     * 末尾文字
     */
    private String endText;

    /**
     * 原始文本
     */
    private CharSequence originalText;

    /**
     * Field initializers run after the base constructor, so this is NORMAL once construction ends,
     * even if a base-class setText call stored another type.
     */
    private BufferType bufferType = BufferType.NORMAL;

    private Layout layout;

    private int availableWidth = 0;

    /**
     * 是否带空格
     */
    private boolean showBlank = false;

    /**
     * 重写setText,拦截系统的setText，并用自定义的省略号来显示内容
     *
     * @param text   原始文本
     * @param type   BufferType
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // The full text is kept so each later shortening starts from it, not from an already
        // shortened copy.
        originalText = text;
        bufferType = type;
        super.setText(getEllipsizedText(), type);
    }

    public MiddleEllipsizeTextView(Context context) {
        super(context);
        init();
    }

    public MiddleEllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init();
    }

    public MiddleEllipsizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init();
    }

    private CharSequence getEllipsizedText() {
        if (TextUtils.isEmpty(originalText)) {
            return originalText;
        }

        layout = getLayout();
        if (layout != null) {
            availableWidth = layout.getWidth();
        }

        // There is nothing to measure against with no layout width and a zero view width.
        if (availableWidth <= 0 && getWidth() == 0) {
            // 尚未得到宽度时直接显示原始文本
            return originalText;
        } else {
            // 按照包含省略号的文本宽度截取原始文本，省略号放在原始文本与末尾文字之间
            String end = originalText.toString();
            if (showBlank) {
                end = originalText + " ";
            }
            availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            TextPaint paint = getPaint();
            float hintWidth = paint.measureText(ellipsisHint);
            String text = end;
            int length = end.length();
            int start = 0, end1 = 0;
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Rounded by adding 0.5 and truncating; only a total strictly below the available
            // width is shown whole, without the ellipsis.
            int endWidth = (int) (paint.measureText(end + endText) + 0.5);
            if (endWidth < availableWidth) {//判断文字是否超长
                ssb.append(end);
                ssb.append(endText);
                return ssb;
            }
            // end1 is a negative count of characters dropped from the tail, and start stays 0, so
            // the kept part is a prefix. Example: 12 characters of 10 px each, a 15 px ellipsis,
            // empty trailing text and 100 px available give 135, 125, 115 and 105, and then 95
            // fits at 8 characters.
            double measureText1 = paint.measureText(text.subSequence(0, length + end1) + endText) + 0.5 + hintWidth;
            int measureText = (int) (measureText1);
            while (measureText > availableWidth) {
                end1--;
                // Stops once the kept prefix would be empty, leaving just the ellipsis and
                // trailing text, even if those still overflow.
                if (end.length() + end1 + start <= 0) {//这行表示最最多只能缩短到省略号的大小
                    break;
                }
                measureText = (int) ((paint.measureText(text.subSequence(0, length + end1) + endText) + 0.5) + hintWidth);
            }

            // Built from a String, so spans in the original text are not carried over.
            ssb.append(text.subSequence(0, length + end1));
            ssb.append(ellipsisHint);
            ssb.append(endText);
            return ssb;
        }
    }

    /**
     * 读取布局中属性
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes absent from the XML leave fields null or false; init runs afterwards and
        // fills defaults for the ellipsis and trailing text.
        if (attrs == null) return;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MiddleEllipsizeTextView);
        if (typedArray == null) {
            return;
        }

        for (int i = 0, n = typedArray.getIndexCount(); i < n; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.MiddleEllipsizeTextView_arr_EllipsisHint) {
                ellipsisHint = typedArray.getString(attr);
            } else if (attr == R.styleable.MiddleEllipsizeTextView_arr_endText) {
                endText = typedArray.getString(attr);
            } else if (attr == R.styleable.MiddleEllipsizeTextView_arr_show_blank) {
                showBlank = typedArray.getBoolean(attr, false);
            }
        }

        typedArray.recycle();
    }

    private void init() {
        if (TextUtils.isEmpty(ellipsisHint)) {
            ellipsisHint = "...";
        }
        if (endText == null) {
            endText = "";
        }

        ViewTreeObserver observer = getViewTreeObserver();
        // The listener removes itself on its first call, so later size changes are picked up only
        // through another setText call.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Calls the base setText directly, because this class's setText would store the
                // shortened copy as the full text.
                MiddleEllipsizeTextView.super.setText(getEllipsizedText(), bufferType);
            }
        });
    }
}
