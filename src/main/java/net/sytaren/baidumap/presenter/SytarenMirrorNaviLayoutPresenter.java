/*
 * Places a mirror navigation view into a parent layout, keeps its map target offset in step with
 * the guide panel's size, and passes lifecycle calls through to it. The other calls have no effect
 * until showNaviView has created the view.
 */
package net.sytaren.baidumap.presenter;

import android.view.ViewGroup;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.inter.OnGuidePanelUpdateListener;
import net.sytaren.baidumap.view.mirror.SytarenMirrorNaviView;
import net.fennora.sytaren.utils.L;

public class SytarenMirrorNaviLayoutPresenter {

    private static final String TAG = "SytarenMirrorNaviLayoutPresenter";

    private SytarenMirrorNaviView mNaviView;

    public SytarenMirrorNaviLayoutPresenter() {
    }

    /**
     * Runs only once per presenter, because a second call throws. If the mini-map authorization
     * check fails, navigation is stopped and null is returned before the view is added to the
     * parent.
     */
    public SytarenMirrorNaviView showNaviView(ViewGroup parent) {
        if (mNaviView != null) {
            throw new RuntimeException("showNaviView().mNaviView != null");
        }
        mNaviView = new SytarenMirrorNaviView(parent.getContext());
        if (!SytarenBaiduMapSdk.get().isAuthMiniBMap()) {
            L.e(TAG, "showNaviView isAuthMiniBMap is false");
            BaiduNaviManagerFactory.getRouteGuideManager().stopNavi();//停止导航
            return null;
        }

        mNaviView.getGuidePanel().setOnGuidePanelUpdateListener(new OnGuidePanelUpdateListener() {
            @Override
            public void onSetMapBounds(int leftPadding, int topPadding, int rightPadding, int bottomPadding,
                                       int guideWidth, int guideHeight) {
                L.d(TAG, "showNaviView setOnGuidePanelUpdateListener: left=" + leftPadding +
                        " ,top=" + topPadding + " ,right=" + rightPadding + " ,bottom=" + bottomPadding +
                        " ,guideWidth=" + guideWidth + " ,guideHeight=" + guideHeight);
                // The x offset centres the target between the paddings and shifts it left by half
                // the guide width: left 100, right 900 and guideWidth 400 give 800/2 + 100 - 200 =
                // 300. The y offset is 15% of guideHeight upward, cast toward zero, so 600 gives
                // -90.
                long xOffSet = (rightPadding - leftPadding) / 2 + leftPadding - guideWidth / 2;
                long yOffSet = (long) (guideHeight * -0.15000000000000002);
                mNaviView.setTargetScreen(xOffSet, yOffSet);
                L.d(TAG, "xOffSet=" + xOffSet + " ,yOffSet=" + yOffSet);
            }

            @Override
            public void setTargetScreen(long xOffSet, long yOffSet) {
                L.e(TAG, "setTargetScreen xOffSet =" + xOffSet + " ,yOffSet=" + yOffSet);
                mNaviView.setTargetScreen(xOffSet, yOffSet);
            }
        });
        // The view is attached to the parent before createNaviView; onStart and onResume follow in
        // that order.
        parent.addView(mNaviView);
        mNaviView.createNaviView(parent.getContext());
        mNaviView.onStart();
        mNaviView.onResume();
        return mNaviView;
    }

    /**
     * A value of -1 on either axis skips the call, as does any call before showNaviView.
     */
    public void setTargetScreen(float xOffset, float yOffset) {
        if (xOffset != -1 && yOffset != -1 && mNaviView != null) {
            mNaviView.setTargetScreen(xOffset, yOffset);
        }
    }

    public void onStart() {
        L.d(TAG, "onStart");
        if (mNaviView != null) {
            mNaviView.onStart();
        }
    }

    public void onResume() {
        L.d(TAG, "onResume");
        if (mNaviView != null) {
            mNaviView.onResume();
        }
    }

    public void onPause() {
        L.d(TAG, "onPause");
        if (mNaviView != null) {
            mNaviView.onPause();
        }
    }

    public void onStop() {
        L.d(TAG, "onStop");
        if (mNaviView != null) {
            mNaviView.onStop();
        }
    }

    public void onDestroy() {
        L.d(TAG, "onDestroy");
        if (mNaviView != null) {
            mNaviView.onDestroy();
        }
    }
}
