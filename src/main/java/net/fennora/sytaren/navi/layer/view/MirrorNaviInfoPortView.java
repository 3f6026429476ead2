/*
 * Drives the portrait turn card from NavigationInfo updates and from the show and hide calls for
 * the junction enlargement. onShowCross and onHideCross only toggle the turn icon's visibility and
 * record the state in crossShown, which the caller can query. Updates keep replacing the icon
 * bitmap even while the icon is hidden.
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
 * Turn card of the portrait guidance screen: the next manoeuvre's icon, the distance to it and
 * the road after it. While the junction enlargement is shown it folds to one line (the icon is
 * then in the enlargement).
 */
public class MirrorNaviInfoPortView extends LinearLayout {
    private final ImageView turnIcon;
    private final TextView distanceText;
    private final TextView nextRoadText;
    /**
     * False until onShowCross is first called. It is set together with the icon's visibility by
     * onShowCross and onHideCross.
     */
    private boolean crossShown;

    public MirrorNaviInfoPortView(Context context) {
        this(context, null);
    }

    public MirrorNaviInfoPortView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorNaviInfoPortView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.mirror_navi_info_port, this, true);
        turnIcon = findViewById(R.id.iv_turn_icon);
        distanceText = findViewById(R.id.tv_turn_distance);
        nextRoadText = findViewById(R.id.tv_next_road);
    }

    public void onUpdateNaviInfo(NavigationInfo info) {
        if (info == null) return;
        Bitmap icon = info.getRoadCrossIcon(getContext());
        // A null icon keeps the previous bitmap.
        if (icon != null) {
            turnIcon.setImageBitmap(icon);
        }
        // The step distance goes to the formatter unchecked, whatever its sign.
        distanceText.setText(MapUtil.getNaviFormatDistance(getContext(), info.getCurStepRetainDistance()));
        nextRoadText.setText(info.getNextRoadName());
    }

    public void onShowCross() {
        crossShown = true;
        // GONE rather than INVISIBLE, so the row collapses to the text alone.
        turnIcon.setVisibility(GONE);
    }

    public void onHideCross() {
        crossShown = false;
        turnIcon.setVisibility(VISIBLE);
    }

    public boolean isCrossShown() {
        return crossShown;
    }
}
