/*
 * Larger S3_2 variant of the air-conditioner widget. It reuses the parent's setup and listener
 * lifecycle, swaps in its own layout, and also wires wind-speed and temperature text views into
 * the shared helper.
 */
package net.fennora.sytaren.mirror.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.view.AirConditionerViewHelper;
import net.fennora.custom.home.annotation.WidgetView;
import net.fennora.custom.home.enums.WidgetSizeType;

@WidgetView(
        key = "air_conditioner_32",
        sizeTypes = WidgetSizeType.S3_2,
        title = "空调32"
)
public class WidgetAirConditioner3_2 extends WidgetAirConditioner {

    public WidgetAirConditioner3_2(Context context) {
        super(context);
    }

    public WidgetAirConditioner3_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetAirConditioner3_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.widget_air_conditioner_3_2;
    }

    @Override
    public void initView() {
        // Must run first, because the parent's initView creates the helper that the two text views
        // are attached to below.
        super.initView();
        AirConditionerViewHelper airConditionerHelper = this.airConditionerHelper;
        // Skips the extra wiring when no helper exists.
        if (airConditionerHelper == null) return;
        airConditionerHelper.wind_speed_text = (TextView) findViewById(R.id.wind_speed_text);
        this.airConditionerHelper.temperature_text = (TextView) findViewById(R.id.temperature_text);
    }
}
