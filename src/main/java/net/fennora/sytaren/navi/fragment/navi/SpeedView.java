/*
 * Shows a speed badge during navigation, together with an interval-camera box that holds the
 * average speed and the remaining distance. Speed, satellite count and camera speed limit are kept
 * in fields so that each update method can redraw from the latest values. The speed text depends
 * on speed and satellite count, and the badge colours depend on speed and the camera limit.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.model.AMapNaviCameraInfo;

import java.text.DecimalFormat;

import net.fennora.sytaren.navi.R;

/**
 * 导航过程中的车速
 */
public class SpeedView extends RelativeLayout {

    /**
     * Formats kilometre values to one decimal for the interval's remaining distance.
     */
    private DecimalFormat format = new DecimalFormat("0.0");

    private View speedBackground;
    private View intervalSpeedParent;
    private TextView intervalSpeedText;
    private TextView cameraRemainDistanceText;
    private RelativeLayout speedParent;
    private TextView speedText;
    private TextView speedUnitText;

    /**
     * Zero until the first updateSatellites() call, so the speed reads "--" until a count of at
     * least 4 arrives.
     */
    private int satelliteCount;
    private int speed;
    /**
     * The highest limit among the current cameras. A value of 0 means no limit and turns off the
     * over-speed colours.
     */
    private int cameraSpeedLimit;

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_speed, this);
        speedBackground = findViewById(R.id.rl_speed_bg);
        intervalSpeedParent = findViewById(R.id.ll_interval_speed_parent);
        intervalSpeedText = findViewById(R.id.tv_interval_speed);
        cameraRemainDistanceText = findViewById(R.id.tv_camera_remain_distance);
        speedParent = findViewById(R.id.rl_speed_parent);
        speedText = findViewById(R.id.tv_speed);
        speedUnitText = findViewById(R.id.tv_speed_unit);
    }

    public void updateSatellites(int count) {
        this.satelliteCount = count;
        refreshSpeedText();
        refreshSpeedColor();
    }

    public void updateSpeed(float speedFloat) {
        // The cast truncates toward zero, so 59.9 is shown as 59.
        this.speed = (int) speedFloat;
        refreshSpeedText();
        refreshSpeedColor();
    }

    /**
     * Resets the limit on each call and keeps the largest camera speed, so a null or empty array
     * clears any earlier limit. For example, cameras at 60 and 80 give 80, and a speed of 85 then
     * switches the badge to the high style.
     */
    public void updateSpeedCamera(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
        this.cameraSpeedLimit = 0;
        if (aMapNaviCameraInfos != null && aMapNaviCameraInfos.length > 0) {
            for (AMapNaviCameraInfo cameraInfo : aMapNaviCameraInfos) {
                this.cameraSpeedLimit = Math.max(cameraSpeedLimit, cameraInfo.getCameraSpeed());
            }
        }
        refreshSpeedColor();
    }

    /**
     * The limit comes from the interval camera and falls back to the current camera when that
     * reports 0. A negative average speed is clamped to 0.
     */
    public void updateIntervalCameraInfo(AMapNaviCameraInfo currentCamera, AMapNaviCameraInfo intervalCameraInfo,
                                         int emulatorNaviSpeed) {
        int cameraSpeed = intervalCameraInfo == null ? 0 : intervalCameraInfo.getCameraSpeed();
        if (cameraSpeed == 0) {
            cameraSpeed = currentCamera == null ? 0 : currentCamera.getCameraSpeed();
        }

        int speed = intervalCameraInfo == null ? 0 : intervalCameraInfo.getAverageSpeed();
        if (speed < 0) {
            speed = 0;
        }
        float intervalRemainDistance = intervalCameraInfo == null ? 0 : intervalCameraInfo.getIntervalRemainDistance();

        // Mode 2 shows the box with the average speed and the remaining distance in km, so 2300
        // shows as 2.3. It uses the high background when the average exceeds a positive limit, for
        // example a limit of 100 and an average of 110. Mode 3 hides the box, and any other value
        // leaves it as it is.
        switch (emulatorNaviSpeed) {
            case 2:
                speedBackground.setVisibility(VISIBLE);
                intervalSpeedText.setText(String.format("%s", speed));
                cameraRemainDistanceText.setText(format.format(intervalRemainDistance / 1000));

                if (0 < cameraSpeed && cameraSpeed < speed) {
                    speedBackground.setBackgroundResource(R.drawable.driver_navigation_interval_camera_bg_high);
                } else {
                    speedBackground.setBackgroundResource(R.drawable.driver_navigation_interval_camera_bg_normal);
                }
                break;
            case 3:
                speedBackground.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * With fewer than 4 satellites the speed is treated as unreliable and shown as "--".
     */
    private void refreshSpeedText() {
        if (satelliteCount >= 4) {
            speedText.setText(String.valueOf(speed));
        } else {
            speedText.setText("--");
        }
    }

    /**
     * Over-speed needs a positive limit and a strictly greater speed, so a speed equal to the
     * limit keeps the normal style.
     */
    private void refreshSpeedColor() {
        if (cameraSpeedLimit > 0 && speed > cameraSpeedLimit) {
            speedParent.setBackgroundResource(R.drawable.driver_navigation_speed_bg_high);
            speedText.setTextColor(getResources().getColor(R.color.driver_navigation_speed_color_high));
            speedUnitText.setTextColor(getResources().getColor(R.color.driver_navigation_speed_color_high));
        } else {
            speedParent.setBackgroundResource(R.drawable.driver_navigation_speed_bg_normal);
            speedText.setTextColor(getResources().getColor(R.color.driver_navigation_speed_color_normal));
            speedUnitText.setTextColor(getResources().getColor(R.color.driver_navigation_speed_color_normal));
        }
    }

}
