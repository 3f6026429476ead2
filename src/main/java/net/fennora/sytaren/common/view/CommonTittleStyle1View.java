/*
 * Minimal title bar built in code. It is a FrameLayout holding a back arrow at the start and a
 * title centred in the bar, both padded by 12dp. A back click calls the hosting Activity's
 * onBackPressed, so what happens next depends on that activity. onThemeChanged sets the background
 * and the text colours from the given Theme.
 */
package net.fennora.sytaren.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.Theme;

/**
 * Simple title bar: back (finishes the page through the activity's back) and the title.
 */
public class CommonTittleStyle1View extends FrameLayout {
    private final TextView backView;
    private final TextView titleView;

    public CommonTittleStyle1View(Context context) {
        this(context, null);
    }

    public CommonTittleStyle1View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTittleStyle1View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 12dp in pixels (24px at density 2), used as padding on all sides of both texts.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        backView = new TextView(context);
        backView.setText("<");
        backView.setPadding(pad, pad, pad, pad);
        // No text size is set on the back arrow, so it uses the TextView default, unlike the 16sp
        // title.
        addView(backView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        backView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Does nothing unless getContext() is the Activity itself. A view inflated with a
                // wrapped context, such as a ContextThemeWrapper, gets no back action.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
    }

    public void setTittleText(String text) {
        titleView.setText(text);
    }

    /**
     * Both texts take the same c_t1 colour, and the background takes c_bg.
     */
    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.c_bg));
        backView.setTextColor(theme.color(R.color.c_t1));
        titleView.setTextColor(theme.color(R.color.c_t1));
    }
}
