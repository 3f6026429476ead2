/*
 * Base for dialog-like child views: it paints a fixed background color, makes the whole view
 * clickable and routes each click on it to the subclass's clickShade.
 */
package net.sytaren.baidumap.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public abstract class BaseDialogView extends BaseFloatChildView {

    private static final String TAG = "BaseDialogView";

    public BaseDialogView(Context context) {
        this(context, null);
    }

    public BaseDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundColor(ContextCompat.getColor(context, R.color.c_s));
        if (!rootView.hasOnClickListeners()) {
            rootView.setOnClickListener(v -> L.d(TAG, "click root!"));
        }

        setClickable(true);
        setOnClickListener(v -> {
            clickShade();
            L.d(TAG, "clickShade!");
        });
    }
    /**
     * Called on every click this view receives; each subclass decides whether such a tap dismisses
     * the dialog.
     */
    public abstract void clickShade();
}
