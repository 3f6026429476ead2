/*
 * A grid tile whose icon tap logs, asks the OpenMirrorAppBridge implementation to open the mirror
 * with pageContext, and records a click event. The tap is always reported as handled, and destroy
 * only delegates to the parent.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.OpenMirrorAppBridge;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.utils.L;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * 宫格主页——分屏镜像
 */
public class PalaceGridItemSplitMirror extends PalaceGridThemeItem {

    public static String KEY_SPLIT_MIRROR = "spiltMirror";

    public PalaceGridItemSplitMirror(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setIconClickListener(() -> {
            L.d("PalaceGridItemSplitMirror", "openMirror");
            OpenMirrorAppBridge.getImpl().openMirror(pageContext);
            MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "镜像");
            return true;
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
