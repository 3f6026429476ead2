/*
 * Defines the callbacks a mirror guide panel receives from navigation, plus the one call that
 * builds its view. Every update method has an empty default, so an implementation overrides only
 * the updates it shows.
 */
package net.sytaren.baidumap.view.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

import net.sytaren.baidumap.inter.OnGuidePanelUpdateListener;
import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.BNaviGuideInfo;

public interface IGuidePanel {

    default void setOnGuidePanelUpdateListener(OnGuidePanelUpdateListener l) {}

    default void onSignalLevelChanged(boolean signal, boolean isDay) {}

    default void onRoadNameUpdate(String roadName) {}

    default void onRemainInfoUpdate(int distance, int time) {}

    default void onGuideInfoUpdate(BNaviGuideInfo info) {}

    default void onEnlargeMapUpdate(int loadingState, View view, String enlargeMapStr, int distanceStr, String timeStr, Bitmap iconBitmap) {}

    default void onLaneInfoUpdate(int visibility, List<BNavLineInfo> lineInfos) {}

    /**
     * The only abstract method; implementations inflate and return the panel here.
     */
    View createRootView(Context context);
}
