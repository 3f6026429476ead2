/*
 * Keeps the radius in a field and passes it to OutlineProvider.clipRoundRect. All constructors
 * funnel into the three-argument one, so a radius set in XML is applied at inflation.
 */
package net.fennora.custom.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import net.fennora.custom.home.utils.OutlineProvider;

/**
 * Image view clipped to rounded corners; the radius comes from the "radius" attribute or
 * setCornerRadius, in pixels.
 */
public class CornerRadiusImageView extends AppCompatImageView {

    private int cornerRadius;

    public CornerRadiusImageView(Context context) {
        this(context, null);
    }

    public CornerRadiusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerRadiusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CornerRadiusImageView);
        // A missing attribute gives 0. The dimension is converted to whole pixels, for example 8dp
        // at density 2 gives 16.
        int radius = a.getDimensionPixelSize(R.styleable.CornerRadiusImageView_radius, 0);
        a.recycle();
        setCornerRadius(radius);
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        OutlineProvider.clipRoundRect(this, radius);
        // Makes the view rebuild its outline, so a new radius shows without waiting for a resize.
        invalidateOutline();
    }

    public int getCornerRadius() {
        return cornerRadius;
    }
}
