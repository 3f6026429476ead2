package net.fennora.sytaren.navi.fragment.navi;

import com.amap.api.navi.AMapNaviViewListener;

/**
 * AMapNaviViewListener with nothing to do by default, so a guidance screen overrides only the
 * events it uses (map loaded, lock, head-up ...).
 */
public abstract class AMapNaviViewAdapter implements AMapNaviViewListener {

    @Override
    public void onNaviSetting() {
    }

    @Override
    public void onNaviCancel() {
    }

    /**
     * false leaves the back click unhandled here; a screen that handles it itself overrides this
     * and returns true.
     */
    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    @Override
    public void onNaviMapMode(int mode) {
    }

    @Override
    public void onNaviTurnClick() {
    }

    @Override
    public void onNextRoadClick() {
    }

    @Override
    public void onScanViewButtonClick() {
    }

    @Override
    public void onLockMap(boolean isLock) {
    }

    @Override
    public void onNaviViewLoaded() {
    }

    @Override
    public void onMapTypeChanged(int type) {
    }

    @Override
    public void onNaviViewShowMode(int mode) {
    }
}
