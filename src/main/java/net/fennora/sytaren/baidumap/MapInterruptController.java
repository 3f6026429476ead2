/*
 * Shows the confirmation dialogs for leaving and resuming map navigation, linked by one boolean in
 * shared preferences. isInterruptBaiduMap sets that flag when the user confirms leaving during
 * active navigation. isContinueBaiduMap later consumes the flag to offer resuming. Each method
 * returns true only when it has shown a dialog, so callers can skip their own handling.
 */
package net.fennora.sytaren.baidumap;

import android.app.Activity;
import android.content.Context;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.utils.SpUtil;

public class MapInterruptController {

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, giving
     * one lazily created instance without explicit locking.
     */
    private static class MapInterruptControllerHolder {
        private static final MapInterruptController INSTANCE = new MapInterruptController();
    }

    public static MapInterruptController getInstance() {
        return MapInterruptControllerHolder.INSTANCE;
    }

    /**
     * The flag is cleared before show(), so the resume prompt appears at most once per
     * interruption. If no dialog can be created, the flag stays set and false is returned, so a
     * later call tries again. The yes and no choices go to the caller's listener.
     */
    public boolean isContinueBaiduMap(MirrorStandardDialog.OnActionListener confirmListener) {
        boolean isInterruptBaiduMap = SpUtil.getBoolean(MainApplication.getInstance(), "IS_INTERRUPT_BAIDU_MAP", false);
        if (isInterruptBaiduMap) {
            MirrorStandardDialog centerDialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
            if (centerDialog == null) {
                return false;
            }
            SpUtil.put(MainApplication.getInstance(), "IS_INTERRUPT_BAIDU_MAP", Boolean.FALSE);
            centerDialog.setContent("是否继续之前导航？");
            centerDialog.setCancelText("否");
            centerDialog.setEnterText("是");
            centerDialog.setActionListener(confirmListener);
            centerDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Acts only while the map is enabled and navigating. The flag is set and the Activity finished
     * only when the user confirms and the context is an Activity; cancelling leaves the flag
     * unset.
     */
    public boolean isInterruptBaiduMap(final Context context) {
        if (NaviBridge.getImpl().enableBaidu() && SytarenBaiduMapSdk.isNavigation) {
            final MirrorStandardDialog centerDialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
            if (centerDialog != null) {
                centerDialog.setContent("返回首页会结束导航，请问是否结束？");
                centerDialog.setCancelText("否");
                centerDialog.setEnterText("是");
                centerDialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        if (context instanceof Activity) {
                            SpUtil.put(MainApplication.getInstance(), "IS_INTERRUPT_BAIDU_MAP", Boolean.TRUE);
                            ((Activity) context).finish();
                        }
                    }
                });
                centerDialog.show();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
