/*
 * Shows the next turn in a horizontal strip. The constructor inflates the layout and caches three
 * children, and onNaviInfoUpdate is the only method that changes them afterwards.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;

/**
 * The guidance strip shown above the split-screen map in portrait, like the car's HUD: the
 * next turn's icon, the distance to it and the road after it.
 */
public class MirrorNaviHudView extends LinearLayout {
    private final ImageView turnIcon;
    private final TextView distanceText;
    private final TextView nextRoadText;

    public MirrorNaviHudView(Context context) {
        this(context, null);
    }

    public MirrorNaviHudView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorNaviHudView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.mirror_navi_hud_view, this, true);
        turnIcon = findViewById(R.id.iv_hud_turn_icon);
        distanceText = findViewById(R.id.tv_hud_distance);
        nextRoadText = findViewById(R.id.tv_hud_next_road);
    }

    public void onNaviInfoUpdate(NavigationInfo info) {
        // Null updates are skipped, so the strip keeps its last values.
        if (info == null) return;
        Bitmap icon = info.getRoadCrossIcon(getContext());
        // Without a new icon the previous bitmap stays instead of the image being cleared.
        if (icon != null) {
            turnIcon.setImageBitmap(icon);
        }
        int distance = info.getCurStepRetainDistance();
        // A negative step distance blanks the text instead of being formatted: -1 shows nothing,
        // while 350 goes through getNaviFormatDistance.
        distanceText.setText(distance < 0 ? "" : MapUtil.getNaviFormatDistance(getContext(), distance));
        nextRoadText.setText(info.getNextRoadName());
    }
}
