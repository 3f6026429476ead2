/*
 * Builds a title bar from three text views layered in a FrameLayout: a back arrow at the start,
 * the centred title and a help mark at the end. Both buttons forward taps, throttled by
 * OnSingleClickListener, to the TitleActionListener given to initArguments. Taps made before that
 * call are ignored.
 */
package net.fennora.sytaren.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Title bar set up from TitleArguments (title, help button) with a TitleActionListener.
 */
public class TitleView extends FrameLayout {
    private final TextView backView;
    private final TextView titleView;
    private final TextView helpView;
    private TitleActionListener actionListener;

    public static class TitleArguments {
        private int titleTextRes;
        private String titleText;
        /**
         * Help defaults to shown. The title fields default to 0 and null, which leave the title
         * text unchanged.
         */
        private boolean helpShow = true;

        public void setTitleTextRes(int titleTextRes) {
            this.titleTextRes = titleTextRes;
        }

        public void setTitleText(String titleText) {
            this.titleText = titleText;
        }

        public void setHelpShow(boolean helpShow) {
            this.helpShow = helpShow;
        }
    }

    /**
     * Title actions; override the ones used.
     */
    public static class TitleActionListener {
        public void onClickBack() {
        }

        public void onClickHelp() {
        }
    }

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 12dp of padding on every side, converted to pixels for the display density, which
        // enlarges each tap area.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        backView = add(context, "<", Gravity.START | Gravity.CENTER_VERTICAL, pad);
        titleView = add(context, "", Gravity.CENTER, pad);
        helpView = add(context, "?", Gravity.END | Gravity.CENTER_VERTICAL, pad);
        backView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onClickBack();
                }
            }
        });
        helpView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onClickHelp();
                }
            }
        });
    }

    /**
     * Each view wraps its content and is placed by gravity alone, so a long title can overlap the
     * back or help marks.
     */
    private TextView add(Context context, String text, int gravity, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setPadding(pad, pad, pad, pad);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    public void initArguments(TitleArguments arguments, TitleActionListener listener) {
        this.actionListener = listener;
        // A resource id takes priority over a string. With neither set, the title keeps the text
        // it already had.
        if (arguments.titleTextRes != 0) {
            titleView.setText(arguments.titleTextRes);
        } else if (arguments.titleText != null) {
            titleView.setText(arguments.titleText);
        }
        // A null arguments object throws, since its fields are read directly.
        helpView.setVisibility(arguments.helpShow ? VISIBLE : GONE);
    }
}
