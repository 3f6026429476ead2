/*
 * A horizontal LinearLayout that, on each measure pass, forces equal weights on its children so
 * that they share the row width evenly.
 */
package net.fennora.sytaren.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal row that gives each visible child the same width.
 */
public class AverageLayout extends LinearLayout {

    public AverageLayout(Context context) {
        this(context, null);
    }

    public AverageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AverageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is reset to width 0 and weight 1 before super.onMeasure, overriding any
        // width set in XML. GONE children take no share, so three visible children in 900px get
        // 300px each.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.width = 0;
            lp.weight = 1;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
