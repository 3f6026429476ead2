/*
 * Scales the text size after measurement whenever the laid-out text wraps onto more than one line,
 * multiplying the current size by the measured width over the summed width of all lines.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 文字大小自适应
 */
public class AutoSizeTextView extends TextView {

    public AutoSizeTextView(Context context) {
        super(context);
    }

    public AutoSizeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AutoSizeTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a zero measured width there is nothing to fit against, and the ratio would shrink
        // the text to zero.
        if (getMeasuredWidth() == 0){
            return;
        }
        //获取文字行数
        int lineCount = getLayout().getLineCount();
        // 如果行数大于1行，根据控件宽度等比例调整文字的size大小，以符合控件大小
        if (lineCount > 1) {
            float contentWidth = 0;
            int leftPadding = getPaddingLeft();
            int rightPadding = getPaddingRight();
            for (int index = 0; index < lineCount; index++) {
                contentWidth += leftPadding + rightPadding + getLayout().getLineWidth(index);
            }
            // 根据控件宽度与内容宽度比例调整文字size
            float multi =  getMeasuredWidth()/contentWidth;
            // size = size * width比例
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (getTextSize() * multi));
        }
    }
}
