/*
 * Abstract ConstraintLayout that adds no behaviour. Its three constructors chain down to the
 * three-argument one, so subclasses can be built from code or inflated from layouts.
 */
package net.fennora.sytaren.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Base of the title bars of the phone layers.
 */
public abstract class PhoneLayerTitleView extends ConstraintLayout {

    public PhoneLayerTitleView(Context context) {
        this(context, null);
    }

    public PhoneLayerTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneLayerTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
