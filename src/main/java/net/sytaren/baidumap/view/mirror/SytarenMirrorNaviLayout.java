/*
 * Mirror-navigation layout that forwards each lifecycle call to a
 * SytarenMirrorNaviLayoutPresenter. The constructor creates the presenter and posts a task that
 * shows the navigation view and passes the stored target offsets. Offsets set through
 * setTargetScreen reach the presenter only if they are set before that posted task runs.
 */
package net.sytaren.baidumap.view.mirror;

import android.content.Context;

import androidx.annotation.NonNull;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseMapView;
import net.sytaren.baidumap.presenter.SytarenMirrorNaviLayoutPresenter;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class SytarenMirrorNaviLayout extends BaseMapView {

    private final static String TAG = "SytarenMirrorNaviLayout";


    private SytarenMirrorNaviLayoutPresenter mNaviLayoutPresenter;

    public SytarenMirrorNaviLayout(@NonNull Context context) {
        super(context);

        L.d(TAG, "init isNavigation=" + SytarenBaiduMapSdk.isNavigation);

        mNaviLayoutPresenter = new SytarenMirrorNaviLayoutPresenter();
        // Posting defers the work until after construction returns, so a setTargetScreen call made
        // right after construction is already stored when this block reads the fields.
        post(()->{
            mNaviLayoutPresenter.showNaviView(SytarenMirrorNaviLayout.this);
            mNaviLayoutPresenter.setTargetScreen(xOffSet,yOffSet);
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mirror_navi_view_layout;
    }

    @Override
    protected void init() {

    }


    /**
     * -1 is what the presenter gets if setTargetScreen was never called before the posted task
     * ran.
     */
    private float xOffSet = -1f, yOffSet = -1f;


    /**
     * Only stores the values; after the posted task has run, new values are not sent to the
     * presenter.
     */
    public void setTargetScreen(float xOffSet,float yOffSet){
        this.xOffSet = xOffSet;
        this.yOffSet = yOffSet;
    }

    @Override
    public void onStart() {
        L.d(TAG, "onStart");
        if(mNaviLayoutPresenter!=null)mNaviLayoutPresenter.onStart();
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume");
        if(mNaviLayoutPresenter!=null)mNaviLayoutPresenter.onResume();
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause");
        if(mNaviLayoutPresenter!=null)mNaviLayoutPresenter.onPause();
    }

    @Override
    public void onStop() {
        L.d(TAG, "onStop");
        if(mNaviLayoutPresenter!=null)mNaviLayoutPresenter.onStop();
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy");
        if(mNaviLayoutPresenter!=null)mNaviLayoutPresenter.onDestroy();
    }



}
