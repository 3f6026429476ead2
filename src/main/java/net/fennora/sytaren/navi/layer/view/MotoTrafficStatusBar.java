/*
 * Wraps the map SDK's TrafficProgressBar, inflated from the layout, and forwards the route's total
 * time, total distance and traffic status segments to it. Any Throwable from the bar's update is
 * caught and printed, so a failed update leaves the bar as it was and does not reach the caller.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.view.TrafficProgressBar;

import java.util.List;

import net.fennora.sytaren.navi.R;

/**
 * 交通view
 */
public class MotoTrafficStatusBar extends FrameLayout {
    private TrafficProgressBar trafficBar;

    public MotoTrafficStatusBar(Context context) {
        this(context, null);
    }

    public MotoTrafficStatusBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MotoTrafficStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_mirror_trafficbar, this);
        trafficBar = findViewById(R.id.navi_sdk_apiTmcBarView);
        ImageView caricon = findViewById(R.id.navi_sdk_apiTmcBarCar);
    }

    public void update(int totalTime, int totalDistance, List<AMapTrafficStatus> trafficStatus) {
        try {
            trafficBar.update(totalTime, totalDistance, trafficStatus);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
