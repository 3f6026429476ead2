package net.fennora.sytaren.system.view.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A one-line button whose text ends in "…" when it does not fit.
 */
public class OmitButton extends AppCompatButton {

    public OmitButton(Context context) {
        this(context, null);
    }

    public OmitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // End ellipsizing needs a single line; with several lines the text would wrap instead.
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
