/*
 * Shows the current speed in a badge and, during an interval (average-speed) camera section, a
 * panel with the average speed and remaining distance. The speed text is the integer speed when at
 * least 4 satellites are reported, otherwise "--". The badge switches to the over-speed background
 * and text color when the speed is above the highest point-camera limit or the interval limit,
 * where 0 means no limit. Each update method stores its value and then recomputes the color, so
 * the badge always reflects the latest of speed, cameraSpeed and intervalCameraSpeed.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.model.AMapNaviCameraInfo;

import java.text.DecimalFormat;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.utils.L;

/**
 * 速度view
 */
public class MirrorSpeedView extends RelativeLayout {
    private static final String TAG = "MirrorSpeedView";
    private View speedBackground;
    private View intervalSpeedParent;
    private TextView intervalSpeedText;
    private TextView cameraDistanceText;
    /**
     * One decimal place for the kilometres left, for example 12340 m gives "12.3".
     */
    private DecimalFormat speedFormat = new DecimalFormat("0.0");
    private RelativeLayout speedParent;
    private TextView speedText;
    private TextView speedUnitText;
    /**
     * Highest limit among the current point cameras; 0 when there are none.
     */
    private int cameraSpeed;
    /**
     * Limit used for the interval section; 0 when unknown.
     */
    private int intervalCameraSpeed;
    /**
     * Speed truncated to an int by updateSpeed; stays 0 until the first call.
     */
    private int speed;
    /**
     * Latest satellite count; below 4 the speed text shows "--".
     */
    private int satellites;

    public MirrorSpeedView(Context context) {
        this(context, null);
    }

    public MirrorSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_mirror_speed, this);
        // Starts from the provider's cached count, and later changes arrive through
        // updateSatellites.
        satellites = LocationProviderProxy.get().getmCacheSatellites();
        L.d(TAG, "satellites：" + satellites);
        speedBackground = findViewById(R.id.rl_speed_bg);
        intervalSpeedParent = findViewById(R.id.ll_interval_speed_parent);
        intervalSpeedText = findViewById(R.id.tv_interval_speed);
        cameraDistanceText = findViewById(R.id.tv_camera_remain_distance);
        speedParent = findViewById(R.id.rl_speed_parent);
        speedText = findViewById(R.id.tv_speed);
        // The first text is the provider's speed divided by 3.6 and truncated, so 36 shows "10".
        // The satellite check only applies from the first updateSpeed or updateSatellites call.
        speedText.setText((int) (LocationProviderProxy.get().getSpeed() / 3.6f) + "");
        speedUnitText = findViewById(R.id.tv_speed_unit);
        // speed is still 0 here, so the badge starts in the normal style.
        updateSpeedColor();
    }

    /**
     * The interval camera's limit is used first, and when it is 0 or the camera is null, the
     * current camera's limit is used. A negative average is clamped to 0. Status 2 shows and fills
     * the panel, status 3 hides it, and other values leave it as it is. With a limit of 80, an
     * average of 85 picks the high background and 80 picks the normal one. intervalCameraSpeed is
     * updated for every status, but the badge color is only recomputed on the next speed,
     * satellite or camera update.
     */
    public void updateIntervalCameraInfo(AMapNaviCameraInfo curCameraInfo, AMapNaviCameraInfo intervalCameraInfo, int intervalCameraStatus) {
        intervalCameraSpeed = intervalCameraInfo == null ? 0 : intervalCameraInfo.getCameraSpeed();
        if (intervalCameraSpeed == 0) {
            intervalCameraSpeed = curCameraInfo == null ? 0 : curCameraInfo.getCameraSpeed();
        }
        int averageSpeed = intervalCameraInfo != null ? intervalCameraInfo.getAverageSpeed() : 0;
        if (averageSpeed < 0) {
            averageSpeed = 0;
        }
        float remainDistance = intervalCameraInfo != null ? intervalCameraInfo.getIntervalRemainDistance() : 0;
        switch (intervalCameraStatus) {
            case 2:
                speedBackground.setVisibility(VISIBLE);
                intervalSpeedText.setText(String.format("%s", averageSpeed));
                // The remaining distance is in metres and shown in kilometres.
                cameraDistanceText.setText(speedFormat.format(remainDistance / 1000));
                if (intervalCameraSpeed > 0 && averageSpeed > intervalCameraSpeed) {
                    speedBackground.setBackgroundResource(R.drawable.theme_bg_navi_interval_speed_high);
                } else {
                    speedBackground.setBackgroundResource(R.drawable.theme_bg_navi_interval_speed_normal);
                }

                break;
            case 3:
                speedBackground.setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    public void updateSatellites(int satellites) {
        this.satellites = satellites;
        updateSpeedText();
        updateSpeedColor();
    }

    public void updateSpeed(float speed) {
        this.speed = (int) speed;
        updateSpeedText();
        updateSpeedColor();
    }

    public void updateSpeedCamera(AMapNaviCameraInfo[] cameraInfos) {
        // Reset first, so a null or empty array clears the limit. With cameras at 60 and 80 the
        // limit becomes 80.
        cameraSpeed = 0;
        if (cameraInfos != null && cameraInfos.length > 0) {
            for (AMapNaviCameraInfo cameraInfo : cameraInfos) {
                cameraSpeed = Math.max(cameraSpeed, cameraInfo.getCameraSpeed());
            }
        }
        L.d(TAG, "cameraSpeed = " + cameraSpeed);
        updateSpeedColor();
    }

    private void updateSpeedText() {
        if (satellites >= 4) {
            speedText.setText(String.valueOf(speed));
        } else {
            speedText.setText("--");
        }
    }

    private void updateSpeedColor() {
        if (speedParent != null) {
            // The comparison is strict: with a limit of 60, speed 60 stays normal and 61 switches
            // to the over-speed style. Either limit alone can trigger it.
            if ((cameraSpeed > 0 && speed > cameraSpeed) || (intervalCameraSpeed > 0 && speed > intervalCameraSpeed)) {
                // 超速了
                speedParent.setBackgroundResource(R.drawable.theme_bg_navi_speed_high);
                speedText.setTextColor(getResources().getColor(R.color.c_navy_w));
                speedUnitText.setTextColor(getResources().getColor(R.color.c_navy_w));
            } else {
                // 没有超速
                speedParent.setBackgroundResource(R.drawable.theme_bg_navi_speed_normal);
                speedText.setTextColor(getResources().getColor(R.color.c_map_navi));
                speedUnitText.setTextColor(getResources().getColor(R.color.c_map_navi));
            }
        }
    }
}
