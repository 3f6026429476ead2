/*
 * Shows the next service area or toll station in the virtual mirror overlay. It inflates one of
 * three layouts: a motorbike layout when the car product reports isNiProduct, a wide landscape
 * layout when the mirror screen type is 1, and a landscape layout otherwise. onServiceAreaUpdate
 * renders only the first array entry into the first container. The second container is only
 * hidden, and only when the array is null or empty.
 */
package net.fennora.sytaren.navi.virtual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.model.AMapServiceAreaInfo;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.fragment.navi.ServerAreaView;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.OrientationManager;

/**
 * 虚拟镜导航中显示服务区、收费站信息的View
 *
 * @see ServerAreaView
 */
public class VirtualServerAreaView extends RelativeLayout {
    private View firstContainer;
    private ImageView firstTypeIcon;
    private TextView firstTypeText;
    private TextView firstNameText;
    private TextView firstDistanceText;
    private TextView firstDistanceUnitText;
    private View secondContainer;
    private ImageView secondTypeIcon;
    private TextView secondTypeText;
    /**
     * True for the motorbike layout. It selects the motorbike backgrounds and hides the type icons
     * and labels.
     */
    private boolean motoStyle = false;

    /**
     * Called on the host's teardown. It has no body, since this view schedules no work.
     */
    public void onRemove() {
    }

    public VirtualServerAreaView(Context context) {
        this(context, null);
    }

    public VirtualServerAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualServerAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        // Clears existing children so that running initViews again does not stack a second
        // inflated layout.
        if (getChildCount() > 0) {
            removeAllViews();
        }
        PXCService pxcService = PXCService.getInstance(getContext());
        if (pxcService.getPXCForCar().isNiProduct()) {
            motoStyle = true;
            RelativeLayout.inflate(getContext(), R.layout.view_virtual_server_area_wide_moto, this);
        } else {
            if (OrientationManager.get().getMirrorScreenType(getContext()) == 1) {
                RelativeLayout.inflate(getContext(), R.layout.view_virtual_server_area_wide_land, this);
            } else {
                RelativeLayout.inflate(getContext(), R.layout.view_virtual_server_area_land, this);
            }
        }
        firstContainer = findViewById(R.id.rl_first_container);
        firstTypeIcon = firstContainer.findViewById(R.id.iv_first_type);
        firstTypeText = firstContainer.findViewById(R.id.tv_first_type);
        firstNameText = firstContainer.findViewById(R.id.tv_first_name);
        firstDistanceText = firstContainer.findViewById(R.id.tv_first_distance);
        firstDistanceUnitText = firstContainer.findViewById(R.id.tv_first_distance_unit);
        secondContainer = findViewById(R.id.rl_second_container);
        secondTypeIcon = secondContainer.findViewById(R.id.iv_second_type);
        secondTypeText = secondContainer.findViewById(R.id.tv_second_type);
        TextView secondNameText = secondContainer.findViewById(R.id.tv_second_name);
        TextView secondDistanceText = secondContainer.findViewById(R.id.tv_second_distance);
        TextView secondDistanceUnitText = secondContainer.findViewById(R.id.tv_second_distance_unit);

        // The motorbike style shows no type icon or label, so the type is conveyed only by the
        // background drawable.
        if (motoStyle) {
            firstTypeIcon.setVisibility(GONE);
            firstTypeText.setVisibility(GONE);
            secondTypeIcon.setVisibility(GONE);
            secondTypeText.setVisibility(GONE);
        }
    }

    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

        if (aMapServiceAreaInfos != null && aMapServiceAreaInfos.length > 0) {
            AMapServiceAreaInfo firstInfo = aMapServiceAreaInfos[0];
            // A null first entry hides only the first container. The second container keeps its
            // current visibility.
            if (firstInfo == null) {
                firstContainer.setVisibility(GONE);
            } else {
                // Types other than 0 (service area) and 1 (toll station) leave resource ID 0 and
                // empty text, which clears the background and icon and blanks the type label.
                int bgResId = 0;
                int typeIconResId = 0;
                String typeString = "";
                if (firstInfo.getType() == 0) {
                    bgResId = motoStyle ? R.drawable.navi_bg_server_area_moto : R.drawable.navi_bg_server_area;
                    typeIconResId = R.drawable.navi_icon_server_area;
                    typeString = "服务区";
                } else if (firstInfo.getType() == 1) {
                    bgResId = motoStyle ? R.drawable.navi_bg_toll_station_moto : R.drawable.navi_bg_toll_station;
                    typeIconResId = R.drawable.navi_icon_toll_station;
                    typeString = "收费站";
                }

                firstContainer.setBackgroundResource(bgResId);
                firstTypeIcon.setImageResource(typeIconResId);
                firstTypeText.setText(typeString);
                firstNameText.setText(firstInfo.getName());
                // The formatter returns a two-element array: the number at index 0 and its unit at
                // index 1, shown in separate text views.
                String[] areaDistanceText = ServerAreaView.getFormatDistance(firstInfo.getRemainDist());
                firstDistanceText.setText(areaDistanceText[0]);
                firstDistanceUnitText.setText(areaDistanceText[1]);
                firstContainer.setVisibility(VISIBLE);
            }
        } else {
            // A null or empty array hides both containers.
            firstContainer.setVisibility(GONE);
            secondContainer.setVisibility(GONE);
        }
    }

}
