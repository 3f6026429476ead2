/*
 * Shows a tire pressure value with a tag label, coloured to mark a highlighted reading. The child
 * views come from a layout inflated in onFinishInflate. setTirePressure stores its arguments, so a
 * call made before inflation is applied once the views exist.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.ec.R;

public class TirePressureTextView extends ConstraintLayout {

    private TextView valueText;

    private TextView tagText;

    /**
     * Last requested state, kept so it can be replayed. A null pressure means there is nothing to
     * replay.
     */
    private String pressure = null;

    private Boolean highlighted = null;

    public void setTirePressure(String pressure, boolean highlighted) {
        this.pressure = pressure;
        this.highlighted = highlighted;
        // Before inflation the values are only stored; onFinishInflate applies them later.
        if (valueText == null || tagText == null) return;
        valueText.setText(String.valueOf(pressure));
        // The highlighted state uses one color resource for both value and tag. The normal state
        // uses separate resources for each.
        if (this.highlighted) {
            valueText.setTextColor(getResources().getColor(R.color.color_F97C34));
            tagText.setTextColor(getResources().getColor(R.color.color_F97C34));
        } else {
            valueText.setTextColor(getResources().getColor(R.color.c_t1));
            tagText.setTextColor(getResources().getColor(R.color.c_t2));
        }
    }

    public TirePressureTextView(Context context) {
        super(context);
    }

    public TirePressureTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TirePressureTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public TirePressureTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The bar layout's children are added here, after XML inflation of this view has finished.
        inflate(getContext(), R.layout.view_tire_pressure_bar, this);
        valueText = findViewById(R.id.text);
        tagText = findViewById(R.id.tag_bar);
        if (pressure != null) setTirePressure(pressure, highlighted);
    }
}
