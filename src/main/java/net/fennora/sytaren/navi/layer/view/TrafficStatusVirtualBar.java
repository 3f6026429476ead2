/*
 * Wraps the AMap navigation SDK's TmcBarView traffic bar and its car marker, both inflated from
 * view_mirror_trafficbar_virtual into this frame. Callers push the traffic segments and car
 * position through update, which hands them to the bar and redraws it.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.view.TmcBarView;

import java.util.List;

import net.fennora.sytaren.navi.R;

public class TrafficStatusVirtualBar extends FrameLayout{
    private ImageView carView;
    private TmcBarView tmcBarView;

    public TrafficStatusVirtualBar(Context context) {
        this(context, null);
    }

    /**
     * Any Throwable from the SDK view, including one from a null view when the layout lacks either
     * id, is printed and not rethrown, so callers never see a failure.
     */
    public void update(int expand, int carY, List<AMapTrafficStatus> tmcList){
        TmcBarView tmcView =  tmcBarView;
        ImageView carView =  this.carView;
        try {
            tmcView.setData(tmcList, expand);
            tmcView.setCarView(carView);
            tmcView.setCursorPos(carY);
            tmcView.invalidate();
        }catch (Throwable ignore){
            ignore.printStackTrace();
        }
    }

    public TrafficStatusVirtualBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both lookups must follow inflate, which adds the layout's views under this frame.
     */
    public TrafficStatusVirtualBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_mirror_trafficbar_virtual, this);
        tmcBarView = findViewById(R.id.navi_sdk_apiTmcBarView);
        carView = findViewById(R.id.navi_sdk_apiTmcBarCar);
    }
}
