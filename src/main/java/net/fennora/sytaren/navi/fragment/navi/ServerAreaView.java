/*
 * Shows a two-slot strip with the next service areas or toll stations ahead on the route.
 * onServiceAreaUpdate() takes the first two entries of the given array and fills one slot for each
 * with a type icon, background, label and remaining distance; only the first slot also shows a
 * name. A slot whose entry is missing is hidden. getFormatDistance() turns a distance into the
 * value and unit pair that both slots display.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.model.AMapServiceAreaInfo;

import java.text.DecimalFormat;

import net.fennora.sytaren.navi.R;

/**
 * 导航过程中的服务区
 */
public class ServerAreaView extends RelativeLayout {

    private View firstContainer;
    private ImageView firstTypeIcon;
    private TextView firstType;
    private TextView firstName;
    private TextView firstDistance;
    private TextView firstDistanceUnit;
    private View secondContainer;
    private ImageView secondTypeIcon;
    private TextView secondType;
    private TextView secondDistance;
    private TextView secondDistanceUnit;

    public ServerAreaView(Context context) {
        this(context, null);
    }

    public ServerAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServerAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews();
    }

    /**
     * Clears any existing children before inflating, so a second call does not stack another copy
     * of the layout. The child views are then looked up inside their own containers.
     */
    private void inflateViews() {
        if (getChildCount() > 0) {
            removeAllViews();
        }
        inflate(getContext(), R.layout.view_server_area_port, this);
        firstContainer = findViewById(R.id.rl_first_container);
        firstTypeIcon = firstContainer.findViewById(R.id.iv_first_type);
        firstType = firstContainer.findViewById(R.id.tv_first_type);
        firstName = firstContainer.findViewById(R.id.tv_first_name);
        firstDistance = firstContainer.findViewById(R.id.tv_first_distance);
        firstDistanceUnit = firstContainer.findViewById(R.id.tv_first_distance_unit);
        secondContainer = findViewById(R.id.rl_second_container);
        secondTypeIcon = secondContainer.findViewById(R.id.iv_second_type);
        secondType = secondContainer.findViewById(R.id.tv_second_type);
        secondDistance = secondContainer.findViewById(R.id.tv_second_distance);
        secondDistanceUnit = secondContainer.findViewById(R.id.tv_second_distance_unit);
    }

    /**
     * A null or empty array hides both slots, and entries after the second are ignored.
     */
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] serviceAreaInfoArray) {
        if (serviceAreaInfoArray != null && serviceAreaInfoArray.length > 0) {
            AMapServiceAreaInfo firstServiceAreaInfo = serviceAreaInfoArray[0];
            AMapServiceAreaInfo secondServiceAreaInfo = null;
            if (serviceAreaInfoArray.length > 1) {
                secondServiceAreaInfo = serviceAreaInfoArray[1];
            }
            // A null first entry hides only the first slot; the second slot is still handled on
            // its own.
            if (firstServiceAreaInfo == null) {
                firstContainer.setVisibility(GONE);
            } else {
                // Type 0 selects the service area drawables and label, and type 1 selects the toll
                // station ones. Any other type keeps resource ids of 0 and an empty label.
                int backgroundId = 0;
                int typeId = 0;
                String type = "";
                if (firstServiceAreaInfo.getType() == 0) {
                    backgroundId = R.drawable.navi_bg_server_area;
                    typeId = R.drawable.navi_icon_server_area;
                    type = "服务区";
                } else if (firstServiceAreaInfo.getType() == 1) {
                    backgroundId = R.drawable.navi_bg_toll_station;
                    typeId = R.drawable.navi_icon_toll_station;
                    type = "收费站";
                }
                firstContainer.setBackgroundResource(backgroundId);
                firstTypeIcon.setImageResource(typeId);
                firstType.setText(type);
                firstName.setText(firstServiceAreaInfo.getName());
                String[] formatDistanceArray = getFormatDistance(firstServiceAreaInfo.getRemainDist());
                firstDistance.setText(formatDistanceArray[0]);
                firstDistanceUnit.setText(formatDistanceArray[1]);
                firstContainer.setVisibility(VISIBLE);
            }
            // This is null both when the array has a single entry and when its second element is
            // null.
            if (secondServiceAreaInfo == null) {
                secondContainer.setVisibility(GONE);
            } else {
                // Uses the same type mapping as the first slot, but this slot shows no name.
                int backgroundId = 0;
                int typeId = 0;
                String type = "";
                if (secondServiceAreaInfo.getType() == 0) {
                    backgroundId = R.drawable.navi_bg_server_area;
                    typeId = R.drawable.navi_icon_server_area;
                    type = "服务区";
                } else if (secondServiceAreaInfo.getType() == 1) {
                    backgroundId = R.drawable.navi_bg_toll_station;
                    typeId = R.drawable.navi_icon_toll_station;
                    type = "收费站";
                }
                secondContainer.setBackgroundResource(backgroundId);
                secondTypeIcon.setImageResource(typeId);
                secondType.setText(type);
                String[] formatDistanceArray = getFormatDistance(secondServiceAreaInfo.getRemainDist());
                secondDistance.setText(formatDistanceArray[0]);
                secondDistanceUnit.setText(formatDistanceArray[1]);
                secondContainer.setVisibility(VISIBLE);
            }
        } else {
            firstContainer.setVisibility(GONE);
            secondContainer.setVisibility(GONE);
        }
    }

    /**
     * Returns {value, unit}. Below 1000 the integer is shown in metres, below 100000 it is shown
     * in kilometres with one decimal, and beyond that in whole kilometres. For example, 850 gives
     * 850 m, 12340 gives 12.3 km and 123456 gives 123 km. Negative input falls into the metre
     * branch.
     */
    public static String[] getFormatDistance(int distance) {
        String result;
        String unit = "km";
        if (distance < 1000) {
            result = Integer.toString(distance);
            unit = "m";
        } else if (distance < 100000) {
            result = new DecimalFormat("0.0").format(distance / 1000.0);
        } else {
            result = new DecimalFormat("0").format(distance / 1000.0);
        }
        return new String[]{result, unit};
    }
}
