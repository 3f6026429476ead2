/*
 * Shows the first entry of the service-area array it is given: a background and icon chosen by
 * type, a label, the name, and the remaining distance split into number and unit by
 * ServerAreaView.getFormatDistance. Only index 0 is used. A null or empty array, or a null first
 * entry, hides the container instead.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.model.AMapServiceAreaInfo;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.fragment.navi.ServerAreaView;

/**
 * Shows the nearest service area or toll station ahead.
 */
public class MirrorServerView extends RelativeLayout {
    /**
     * Parent of every displayed child; hiding or showing it, not this view, hides or shows the
     * whole card.
     */
    private View containerView;
    private ImageView typeIcon;
    private TextView typeText;
    private TextView nameText;
    private TextView distanceText;
    private TextView distanceUnitText;

    public MirrorServerView(Context context) {
        this(context, null);
    }

    public MirrorServerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorServerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_mirrir_server_area, this);
        containerView = findViewById(R.id.rl_first_container);
        typeIcon = containerView.findViewById(R.id.iv_first_type);
        typeText = containerView.findViewById(R.id.tv_first_type);
        nameText = containerView.findViewById(R.id.tv_first_name);
        distanceText = containerView.findViewById(R.id.tv_first_distance);
        distanceUnitText = containerView.findViewById(R.id.tv_first_distance_unit);
    }

    public void onServiceAreaUpdate(AMapServiceAreaInfo[] areas) {
        if (areas == null || areas.length <= 0) {
            containerView.setVisibility(GONE);
            return;
        }

        AMapServiceAreaInfo areaInfo = areas[0];
        if (areaInfo == null) {
            containerView.setVisibility(GONE);
            return;
        }

        // Type 0 uses the service-area drawables, and type 1 the toll-station drawables.
        int bg;
        int resId;
        String type;
        if (areaInfo.getType() == 0) {
            // 服务区
            bg = R.drawable.navi_bg_server_area;
            resId = R.drawable.navi_icon_server_area;
            type = "服务区";
        } else if (areaInfo.getType() == 1) {
            // 收费站
            bg = R.drawable.navi_bg_toll_station;
            resId = R.drawable.navi_icon_toll_station;
            type = "收费站";
        } else {
            // Other types pass 0 as the resource, so the container gets no background, the icon
            // gets no image and the label is blank, while name and distance are still shown.
            bg = 0;
            resId = 0;
            type = "";
        }
        containerView.setBackgroundResource(bg);
        typeIcon.setImageResource(resId);
        typeText.setText(type);
        nameText.setText(areaInfo.getName());
        // Element 0 holds the number and element 1 the unit.
        String[] formatDistance = ServerAreaView.getFormatDistance(areaInfo.getRemainDist());
        distanceText.setText(formatDistance[0]);
        distanceUnitText.setText(formatDistance[1]);
        // Shown only after all fields are filled.
        containerView.setVisibility(VISIBLE);
    }

    public void onRemove() {

    }
}
