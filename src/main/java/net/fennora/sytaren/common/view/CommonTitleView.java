/*
 * Title bar built in code rather than inflated: five TextViews are added to one FrameLayout and
 * placed only by their layout gravity. Each click is forwarded to the single listener set through
 * setOnTitleClickListener, and clicks made before a listener is set are dropped. The done and
 * close texts start hidden and cancel starts shown; the setters only toggle visibility or text.
 * onThemeChanged recolours the background and every text from the given Theme.
 */
package net.fennora.sytaren.common.view;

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
 * Title bar of the phone pages: back on the left, the title in the middle, and on the right a
 * cancel text, a done text or a close text.
 */
public class CommonTitleView extends FrameLayout {
    private final TextView backView;
    private final TextView titleView;
    private final TextView cancelView;
    private final TextView doneView;
    private final TextView closeView;
    /**
     * May be null; every click handler checks it before calling.
     */
    private OnTitleClickListener listener;

    public interface OnTitleClickListener {
        void onClickTitleBack();

        void onClickTitleCancel();

        /**
         * @param cancel true when the done text currently reads as cancel
         */
        default void onClickTitleDone(boolean cancel) {
        }
    }

    /**
     * Web pages: the close text leaves the page at once.
     */
    public interface OnTiltleClick2Listener extends OnTitleClickListener {
        void onClickClose();
    }

    public CommonTitleView(Context context) {
        this(context, null);
    }

    public CommonTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 12dp in pixels, used as padding on each side of every text; at density 2 this is 24px.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        backView = text(context, "<", Gravity.START | Gravity.CENTER_VERTICAL, pad);
        titleView = text(context, "", Gravity.CENTER, pad);
        cancelView = text(context, context.getString(R.string.easy_conn_dialog_cancel), Gravity.END | Gravity.CENTER_VERTICAL, pad);
        doneView = text(context, context.getString(R.string.dialog_enter), Gravity.END | Gravity.CENTER_VERTICAL, pad);
        // The close text sits at the start like back, so its left margin of three paddings (72px
        // at density 2) moves it to the right of the back arrow.
        closeView = text(context, "×", Gravity.START | Gravity.CENTER_VERTICAL, pad);
        ((LayoutParams) closeView.getLayoutParams()).leftMargin = pad * 3;
        // The done and close texts share the end and start slots with cancel and back, so they
        // stay GONE until a page asks for them.
        doneView.setVisibility(GONE);
        closeView.setVisibility(GONE);
        backView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.onClickTitleBack();
                }
            }
        });
        cancelView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.onClickTitleCancel();
                }
            }
        });
        doneView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    // Always passes false, so the default onClickTitleDone receives no other value
                    // from this view.
                    listener.onClickTitleDone(false);
                }
            }
        });
        closeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The close click does nothing unless the listener also implements
                // OnTiltleClick2Listener.
                if (listener instanceof OnTiltleClick2Listener) {
                    ((OnTiltleClick2Listener) listener).onClickClose();
                }
            }
        });
    }

    /**
     * Creates the text and adds it to this layout as a side effect. The gravity argument places
     * the view inside the frame, while the text itself is always centred.
     */
    private TextView text(Context context, String text, int gravity, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        addView(view, lp);
        return view;
    }

    public void setOnTitleClickListener(OnTitleClickListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    /**
     * The back button's image (a drawable resource) in place of the plain arrow.
     */
    public void setIvBackBackground(int drawableRes) {
        // Clears the arrow text so that only the drawable background is drawn, still sized by the
        // padding.
        backView.setText("");
        backView.setBackgroundResource(drawableRes);
    }

    public void setCancelVisible(boolean visible) {
        cancelView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTvDoneText(int resId) {
        doneView.setText(resId);
    }

    /**
     * Title text, colour and size (resource ids).
     */
    public void setTitleStyle(int textRes, int colorRes, int sizeRes) {
        titleView.setText(textRes);
        // getColor(int, Theme) with a null theme resolves the plain resource colour. This overload
        // needs API 23 or higher.
        titleView.setTextColor(getResources().getColor(colorRes, null));
        // getDimension already returns pixels, so the size is applied in PX units: a 20dp
        // dimension at density 2 becomes 40px, used as is.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizeRes));
    }

    public void setTvDoneVisible() {
        doneView.setVisibility(VISIBLE);
    }

    public void setTvDoneInvisible() {
        doneView.setVisibility(GONE);
    }

    public void showClose(boolean show) {
        closeView.setVisibility(show ? VISIBLE : GONE);
    }

    public void onThemeChanged(Theme theme) {
        // One text colour is used for all five texts, so the cancel, done and close texts cannot
        // be coloured apart through the theme.
        setBackgroundColor(theme.color(R.color.c_bg));
        int textColor = theme.color(R.color.c_t1);
        backView.setTextColor(textColor);
        titleView.setTextColor(textColor);
        cancelView.setTextColor(textColor);
        doneView.setTextColor(textColor);
        closeView.setTextColor(textColor);
    }
}
