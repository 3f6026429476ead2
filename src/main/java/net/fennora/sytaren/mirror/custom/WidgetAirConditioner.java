/*
 * Air-conditioner home widget in the S3_1 size. It inflates its layout, clips itself to rounded
 * corners and hands three switch views to an AirConditionerViewHelper that drives them. The
 * helper's listener is registered whenever the widget is displayed or resumed, and unregistered
 * when it is hidden or paused, so updates reach the views only while the widget is on screen.
 */
package net.fennora.sytaren.mirror.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.view.AirConditionerViewHelper;
import net.fennora.custom.home.annotation.WidgetView;
import net.fennora.custom.home.base.BaseWidgetView;
import net.fennora.custom.home.enums.WidgetSizeType;

@WidgetView(
        key = "air_conditioner",
        sizeTypes = WidgetSizeType.S3_1,
        title = "空调"
)
public class WidgetAirConditioner extends BaseWidgetView {

    /**
     * Created in initView and shared with subclasses, which attach further views to it; it stays
     * null until initView has run.
     */
    protected AirConditionerViewHelper airConditionerHelper;

    public WidgetAirConditioner(Context context) {
        super(context);
    }

    public WidgetAirConditioner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetAirConditioner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.widget_air_conditioner;
    }

    @Override
    public void initView() {
        super.initView();

        // Rounds the widget outline using the r_2 dimension as radius, so content is clipped at
        // the corners.
        OutlineProvider.clipRoundRect(this, getResources().getDimension(R.dimen.r_2));
        this.airConditionerHelper = new AirConditionerViewHelper();
        // The three views are looked up by id in the inflated layout; if the layout lacks one of
        // these ids, findViewById hands null to the helper.
        this.airConditionerHelper.setSwitchButton(findViewById(R.id.widget_a_c), findViewById(R.id.widget_air_in_loop), findViewById(R.id.widget_air_power));
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        registerListener();
    }

    @Override
    public void onHidden() {
        super.onHidden();
        unRegisterListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerListener();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    protected void registerListener() {
        // Guards against lifecycle calls that arrive before initView has created the helper.
        if (airConditionerHelper != null) {
            this.airConditionerHelper.registerListener();
        }
    }

    protected void unRegisterListener() {
        if (airConditionerHelper != null) {
            this.airConditionerHelper.unRegisterListener();
        }
    }
}
