/*
 * Mirror navigation view that embeds the Baidu mini-map navigation view next to a guide panel. The
 * constructor picks GuidePanelCircle for circular screens and GuidePanelNavi otherwise, adds the
 * panel's root to the matching container and gives the panel to the presenter. It also takes the
 * mini-map manager from the presenter. createNaviView must then be called to create and attach the
 * map view, and setTargetScreen(float, float) does nothing until that view exists. Lifecycle calls
 * go straight to the presenter.
 */
package net.sytaren.baidumap.view.mirror;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNMiniMapViewManager;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseMapView;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.presenter.SytarenMirrorNaviViewPresenter;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class SytarenMirrorNaviView extends BaseMapView {

    private final static String TAG = "SytarenMirrorNaviView";

    private SytarenMirrorNaviViewPresenter mNaviViewPresenter; //百度地图
    private View vBaiduNaviView; //百度地图返回
    private FrameLayout flGuiContainer;
    private FrameLayout flNaviContainer;
    private IBNMiniMapViewManager mIBNMiniMapViewManager;
    private IGuidePanel iGuidePanel;

    public SytarenMirrorNaviView(@NonNull Context context) {
        super(context);
        L.d(TAG, "init isNavigation=" + SytarenBaiduMapSdk.isNavigation);
        flNaviContainer = findViewById(R.id.fl_navi_container);

        // Each panel type has its own container id in the layout.
        if (EngineBaiduBridge.getImpl().isScreenCircle()) {
            flGuiContainer = findViewById(R.id.fl_guide_container);
            iGuidePanel = new GuidePanelCircle();
        } else {
            flGuiContainer = findViewById(R.id.fl_navi_guide_container);
            iGuidePanel = new GuidePanelNavi();

        }
        flGuiContainer.addView(iGuidePanel.createRootView(context));
        mNaviViewPresenter = new SytarenMirrorNaviViewPresenter(iGuidePanel);
        // This may be null, in which case createNaviView and setTargetScreen(long, long) return at
        // once.
        mIBNMiniMapViewManager = mNaviViewPresenter.getMiniMapViewManager();
    }

    public IGuidePanel getGuidePanel() {
        return iGuidePanel;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_navi_baidu_mirror;
    }

    @Override
    protected void init() {

    }


    /**
     * Last offset sent to the manager; starting at 0, a first request for (0, 0) is skipped.
     */
    private long xOffSet = 0, yOffSet = 0;

    public void createNaviView(Context context) {
        if (null == mIBNMiniMapViewManager) return;
        vBaiduNaviView = mIBNMiniMapViewManager.onCreate(context);
        L.d(TAG, "createNaviView " + vBaiduNaviView);
        mIBNMiniMapViewManager.setNaviMode(1);
        // A created view replaces whatever the container held; if none is returned, navigation is
        // stopped and the bridge is asked to activate the map.
        if (vBaiduNaviView != null) {
            flNaviContainer.removeAllViews();
            flNaviContainer.addView(vBaiduNaviView);
        } else {
            BaiduNaviManagerFactory.getRouteGuideManager().stopNavi();
            EngineBaiduBridge.getImpl().activeBMap(new EngineBaiduBridge.OnActiveBaiduCallBack() {
            });
        }
    }

    public void setTargetScreen(long xOffSet, long yOffSet) {
        if (null == mIBNMiniMapViewManager) return;
        // The SDK is called only when at least one offset differs from the last one sent.
        if (this.xOffSet != xOffSet || this.yOffSet != yOffSet) {
            this.xOffSet = xOffSet;
            this.yOffSet = yOffSet;
            L.d(TAG, "setTargetScreen xOffSet = "+ xOffSet+" ,yOffSet="+yOffSet);
            mIBNMiniMapViewManager.offset(xOffSet, yOffSet);
        }
    }

    /**
     * Turns a target position given as a fraction of the view into a pixel offset from its centre.
     * For example, width 1000 and xRatio 0.3 give 200; height 800 and yRatio 0.5 give 0 plus 50,
     * so 50.
     */
    public void setTargetScreen(float xRatio, float yRatio) {
        if (null == vBaiduNaviView) return;
        // Posting lets the map view be measured first, so getWidth and getHeight are not zero; the
        // long cast drops any fraction.
        vBaiduNaviView.post(()-> {
            long xOffSet = (long) ((0.5f - xRatio)*vBaiduNaviView.getWidth());
            long yOffSet = (long) ((0.5f - yRatio)*vBaiduNaviView.getHeight()) + 50;
            setTargetScreen(xOffSet, yOffSet);
        });
    }



    @Override
    public void onStart() {
        if (mNaviViewPresenter != null) mNaviViewPresenter.onStart();
    }

    @Override
    public void onResume() {
        if (mNaviViewPresenter != null) mNaviViewPresenter.onResume();
    }

    @Override
    public void onPause() {
        if (mNaviViewPresenter != null) mNaviViewPresenter.onPause();
    }

    @Override
    public void onStop() {
        if (mNaviViewPresenter != null) mNaviViewPresenter.onStop();
    }

    @Override
    public void onDestroy() {
        if (mNaviViewPresenter != null) mNaviViewPresenter.onDestroy();
    }


}
