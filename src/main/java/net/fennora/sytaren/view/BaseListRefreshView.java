/*
 * Builds a horizontal, centred row in code, without a layout file: a 20dp spinner followed by a
 * text line, with 12dp padding above and below. Subclasses change the starting text through
 * getDefaultText, callers replace it with setText, and onThemeChanged recolours the text.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;

/**
 * Header or footer of a refreshable list: a spinner and a line of text, coloured by the theme.
 */
public class BaseListRefreshView extends LinearLayout {

    protected final ProgressBar progressBar;
    protected final TextView textView;

    public BaseListRefreshView(Context context) {
        this(context, null);
    }

    public BaseListRefreshView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseListRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 12dp converted to pixels for the screen density; half of it is reused as the gap between
        // the spinner and the text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(0, padding, 0, padding);
        progressBar = new ProgressBar(context);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        LayoutParams barParams = new LayoutParams(size, size);
        barParams.rightMargin = padding / 2;
        addView(progressBar, barParams);
        textView = new TextView(context);
        // getDefaultText is called from this constructor, so an override runs before the
        // subclass's own fields are set and must not rely on them.
        textView.setText(getDefaultText());
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    protected int getDefaultText() {
        return R.string.loading;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void onThemeChanged(Theme theme) {
        // Only the text takes the theme colour; the spinner keeps its default look.
        textView.setTextColor(theme.color(R.color.c_t1));
    }
}
